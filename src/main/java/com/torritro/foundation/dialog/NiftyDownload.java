/*
 * Builds a centered download dialog from a layout and keeps the newest instance and its views in
 * static fields. createDialog must run first: it creates the instance, inflates the layout, caches
 * the cancel area, cancel button, message text and a disabled ok button, and stores the dialog.
 * The other methods act on that static state rather than on the object they are called on, so they
 * affect the dialog created last. Their return values allow chaining.
 */
package com.torritro.foundation.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torritro.f.R;

public class NiftyDownload extends Dialog {
	private static NiftyDownload niftyDownload = null;
	private static LinearLayout ll_cancel;
	private static Button Button_cancel;
	private static TextView nfdownlaod_Message;
	private static Button button;
	private Context context = null;

	public NiftyDownload(Context context) {
		super(context);
		this.context = context;
	}

	public NiftyDownload(Context context, int theme) {
		super(context, theme);
	}

	@SuppressLint("InflateParams")
	public static NiftyDownload createDialog(Context context) {
		// Each call replaces the static instance and view references, so setters no longer reach
		// an earlier dialog.
		niftyDownload = new NiftyDownload(context, R.style.dialog_untran);
		View view = LayoutInflater.from(context).inflate(
				R.layout.util_nifiy_download_dialog, null);
		niftyDownload.setContentView(view);

		ll_cancel = (LinearLayout) view.findViewById(R.id.cancel_customprogress);
		Button_cancel = (Button) view.findViewById(R.id.download_cancel);
		nfdownlaod_Message = (TextView) view.findViewById(R.id.downloadMessage);
		button = (Button) view.findViewById(R.id.ok);
		button.setEnabled(false);

		niftyDownload.getWindow().getAttributes().gravity = Gravity.CENTER;
		return niftyDownload;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Does nothing until createDialog has stored an instance.
		if (niftyDownload == null) {
			return;
		}

		// Runs on both gaining and losing focus and restarts the loading image's frame animation;
		// the image background must be an AnimationDrawable for the cast to succeed.
		ImageView imageView = (ImageView) niftyDownload
				.findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	public NiftyDownload setTitile(String strTitle) {

		TextView customProgressTitleTextView = (TextView) niftyDownload
				.findViewById(R.id.title);
		if (customProgressTitleTextView != null) {
			customProgressTitleTextView.setText(strTitle);
		}

		return niftyDownload;
	}

	public NiftyDownload isCancelale(boolean cancel) {

		niftyDownload.setCancelable(cancel);

		return niftyDownload;
	}

	public void imageGone() {
		ImageView imageView = (ImageView) niftyDownload
				.findViewById(R.id.loadingImageView);
		imageView.setVisibility(View.GONE);
	}

	public NiftyDownload setnfDownloadMessage(String strMessage) {
		nfdownlaod_Message.setText(strMessage);
		return niftyDownload;
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

	public NiftyDownload setButton_cancelClick(android.view.View.OnClickListener click) {
		Button_cancel.setOnClickListener(click);
		// Returns this rather than the static instance, unlike the other chaining setters.
		return this;
	}

	public void setCancelButton() {
		ll_cancel.setVisibility(View.GONE);
	}

}
