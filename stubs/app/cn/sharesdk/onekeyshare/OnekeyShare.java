/*
 * Stand-in for ShareSDK's OnekeyShare: collects what is to be shared and hands it to Android's
 * share chooser (ACTION_SEND) in place of ShareSDK's own platform list. The share is complete when
 * the user has chosen the app to share with; that is reported to the app as ShareSDK's completion
 * callback does, by setting.g_isShared.
 */
package cn.sharesdk.onekeyshare;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.torritro.foundation.setting;

import java.io.File;

public class OnekeyShare {
	private static final String SHARED = "cn.sharesdk.onekeyshare.SHARED";
	private String title;
	private String titleUrl;
	private String text;
	private String imagePath;
	private String url;
	private String comment;
	private String site;
	private String siteUrl;

	/** Single sign-on belongs to ShareSDK's platforms; the system chooser has none. */
	public void disableSSOWhenAuthorize() {
	}

	/** The chooser is always shown as a dialog. */
	public void setDialogMode() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	/**
	 * The text carries the text, the comment and the links; the image goes along when its file
	 * exists. The chooser tells the app chosen through the pending intent.
	 */
	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		StringBuilder body = new StringBuilder(text);
		for (String part : new String[] { comment, titleUrl, url, site == null ? null : site + " " + siteUrl }) {
			if (part != null) {
				body.append('\n').append(part);
			}
		}
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		if (imagePath != null && new File(imagePath).exists()) {
			send.setType("image/png");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			send.setType("text/plain");
		}
		// The receiver removes itself on its first broadcast, so a later show registers a new one;
		// it sits on the application context so it stays registered after the calling activity
		// goes.
		context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				ctx.unregisterReceiver(this);
				setting.g_isShared = true;
			}
		}, new IntentFilter(SHARED));
		PendingIntent chosen = PendingIntent.getBroadcast(context, 0,
				new Intent(SHARED).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
		context.startActivity(Intent.createChooser(send, title, chosen.getIntentSender()));
	}
}
