/*
 * Drives the card-reading screen. It shows either the NFC or the USB waiting panel, depending on
 * whether the device has an enabled NFC adapter. The read button passes MainActivity's connected
 * IsoDep to StartRead. A full-screen tip popup opens when the user taps the NFC or USB top bar. It
 * also opens by itself 15 seconds after each resume through a one-shot Timer. When NFC is missing
 * or off at creation, the fragment polls the USB device list once a second until a device appears,
 * then asks for permission. onPause stops the timer and the polling, and onDestroy also closes the
 * reader.
 */
package com.torritro.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.usb.usbUtils;
import com.torritro.foundation.util.Util;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 读卡界面
 */
@SuppressLint("NewApi")
public class CardReaderFragment extends BaseFragment {

	private ImageView imageView_nfc;
	private ImageView imageView_usb;
	AnimationDrawable animationDrawable_nfc;
	AnimationDrawable animationDrawable_usb;
	private LinearLayout NfcLayoutTop;
	private LinearLayout usbLayoutTop;
	private RelativeLayout rlUsb;
	private RelativeLayout rlNfc;

	private Button btn_read;
	private View view;

	private UsbManager mManager;
	private Map<String, UsbDevice> deviceMap;
	/**
	 * Milliseconds between two USB device-list polls.
	 */
	private int delayed = 1000;
	private Handler mHandler = new Handler();
	private Runnable usbRunnable;

	private NfcAdapter nfc;

	private View popView;
	private PopupWindow mPopupWindow;
	/**
	 * A new Timer is created on every resume. It is cancelled in onPause and whenever a top bar is
	 * tapped, so the automatic tip fires at most once per visit.
	 */
	public Timer timer;
	/**
	 * Milliseconds before the tip opens by itself, here 15 seconds.
	 */
	private int nTipsDelay = 15000;

	/**
	 * The request and result codes are ignored; any returned result only refreshes which panel is
	 * visible.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		loadDefaultPage();
	}

	/**
	 * Both panels are hidden first and then exactly one is shown. The nfc field stored here is
	 * also read by the timer in showTipsTask to pick which tip to open.
	 */
	private void loadDefaultPage() {
		rlUsb.setVisibility(View.GONE);
		rlNfc.setVisibility(View.GONE);
		nfc = NfcAdapter.getDefaultAdapter(mActivity);
		if (nfc != null && nfc.isEnabled()) {
			rlNfc.setVisibility(View.VISIBLE);
		} else {
			rlUsb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local variable hides the nfc field, which stays unset until loadDefaultPage runs.
		// USB polling starts only if NFC is absent or disabled when the fragment is created.
		final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(mActivity);
		if (nfc == null || !nfc.isEnabled()) {
			usb();
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_cradreader, container, false);

		rlUsb = (RelativeLayout) view.findViewById(R.id.usb_nocard);
		rlNfc = (RelativeLayout) view.findViewById(R.id.nfc_nocard);
		NfcLayoutTop = (LinearLayout) view.findViewById(R.id.nfc_top);
		NfcLayoutTop.setOnClickListener(listener);
		usbLayoutTop = (LinearLayout) view.findViewById(R.id.usb_top);
		usbLayoutTop.setOnClickListener(listener);

		imageView_nfc = (ImageView) view.findViewById(R.id.image_round_nfc);
		imageView_usb = (ImageView) view.findViewById(R.id.image_round_usb);
		animationDrawable_nfc = (AnimationDrawable) imageView_nfc
				.getBackground();
		animationDrawable_usb = (AnimationDrawable) imageView_usb
				.getBackground();
		btn_read = (Button) view.findViewById(R.id.btn_read);
		btn_read.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Util.isFastDoubleClick()) {

					// Reading needs an IsoDep that exists and is connected; otherwise only an
					// error toast is shown.
					if (((MainActivity) mContext).getIsoDep() == null
							|| !((MainActivity) mContext).getIsoDep()
									.isConnected()) {
						Toast.makeText(mContext,
								getString(R.string.fragment_cardread_error_message),
								Toast.LENGTH_SHORT).show();
					} else {
						((MainActivity) mContext)
								.StartRead(((MainActivity) mContext)
										.getIsoDep());
					}
				}
			}
		});

		popView = inflater.inflate(R.layout.util_pop_tip_window, null);
		// The popup fills the screen and is focusable, so it receives the back key. The
		// transparent background drawable lets it take outside touches while still showing the tip
		// layout.
		mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setAnimationStyle(R.style.pop_window_animation);
		LinearLayout TipsContainer = (LinearLayout) popView
				.findViewById(R.id.parent);
		TipsContainer.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back dismisses the tip, and returning false still lets the key event propagate.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_BACK)) {
					mPopupWindow.dismiss();
				}
				return false;
			}
		});
		// A tap anywhere on the tip closes it.
		TipsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
			}
		});

		return view;
	}

	/**
	 * Both top bars share this listener. It cancels the pending automatic tip, picks the USB or
	 * NFC text by comparing the clicked view with usbLayoutTop, and opens the popup only if it is
	 * not already showing.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@SuppressLint("InflateParams")
		@Override
		public void onClick(View view) {
			if (!Util.isFastDoubleClick()) {
				CardReaderFragment.this.timer.cancel();
				if (!mPopupWindow.isShowing()) {
					TextView tv_title = (TextView) popView
							.findViewById(R.id.tv_title);
					TextView tv_detail = (TextView) popView
							.findViewById(R.id.tv_detail);
					if (view == usbLayoutTop) {
						tv_title.setText(getResources().getString(
								R.string.fragment_cardread_tips_usb_title));
						tv_detail
								.setText(getResources()
										.getString(
												R.string.fragment_cardread_tips_usb_detail));
					} else {
						tv_title.setText(getResources().getString(
								R.string.fragment_cardread_tips_nfc_title));
						tv_detail
								.setText(getResources()
										.getString(
												R.string.fragment_cardread_tips_nfc_detail));
					}
					// showAsDropDown puts the popup below the action bar's custom view, and the
					// negative y offset moves it up by the action bar's height.
					mPopupWindow.showAsDropDown(mActionBar.getCustomView(), 0,
							-mActionBar.getHeight());
					mPopupWindow.update();
				}
			}

		}
	};

	/**
	 * The permission request gets MainActivity's readingType plus one, for example readingType 0
	 * gives type 1. If initUsb returns no devices, the runnable runs at once and then reposts
	 * itself every second until getDeviceList is non-empty. At that point it requests permission
	 * and stops reposting.
	 */
	public void usb() {
		mManager = usbUtils.getUsbManager(mContext);
		deviceMap = usbUtils.initUsb(mContext, null);
		final int nType = ((MainActivity) mActivity).readingType + 1;
		if (deviceMap.size() <= 0) {
			usbRunnable = new Runnable() {
				@Override
				public void run() {
					deviceMap = mManager.getDeviceList();
					int count = deviceMap.size();
					if (count > 0) {
						usbUtils.usbReqPermission(deviceMap, nType);
						if (usbRunnable != null)
							mHandler.removeCallbacks(usbRunnable);
					} else {
						mHandler.postDelayed(usbRunnable, delayed);
					}
				}
			};
			mHandler.postDelayed(usbRunnable, 0);
		} else {
			usbUtils.usbReqPermission(deviceMap, nType);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The animations start on resume, not in onCreateView.
		animationDrawable_nfc.start();
		animationDrawable_usb.start();
		loadDefaultPage();
		// A tip left open from before is closed before the new countdown starts.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		showTipsTask(nTipsDelay);

		setActionbar(getString(R.string.fragment_cardread_title));
		setBackLisener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) mContext).setTabSelection(1);
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here stops the tip from firing while the fragment is off screen, and removing
		// the callback ends any USB polling in progress.
		if (timer != null) {
			timer.cancel();
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(usbRunnable);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(usbRunnable);
		}
		// Any exception from closing the reader or unregistering is ignored, so teardown never
		// fails.
		try {
			usbUtils.closeReader();
			usbUtils.unReg(mContext);
		} catch (Exception e) {

		}
	}

	/**
	 * TimerTask runs on the timer's own thread, so view.post moves the work to the UI thread
	 * before it touches views. It then simulates a click on the top bar that matches the NFC
	 * state. That click goes through the shared listener, including its double-click check.
	 */
	public void showTipsTask(int nDelay) {
		timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				view.post(new Runnable() {
					@Override
					public void run() {
						if (!mPopupWindow.isShowing()) {
							if (nfc != null && nfc.isEnabled()) {
								NfcLayoutTop.performClick();
							} else {
								usbLayoutTop.performClick();
							}
						}
					}
				});
			}
		};
		timer.schedule(task, nDelay);
	}
}
