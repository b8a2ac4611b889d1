/*
 * The card-writing screen hosted by FreeActivity. It receives its arguments through createInstance
 * and keeps them from onCreate. Its screen setup runs in onShow, not onResume: title, back button
 * that finishes the activity, the amount with ".00" appended, animations, and the NFC or USB
 * panel. The write button passes FreeActivity's connected IsoDep to StartWrite. initUsb polls for
 * USB devices the same way the reader screen does, using type 3. Both onPause and onDestroy stop
 * the polling and close the reader.
 */
package com.torritro.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torritro.activity.FreeActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.usb.UsbTransmit;
import com.torritro.foundation.usb.usbUtils;
import com.torritro.foundation.util.Util;

import java.util.Map;

/**
 * 写卡界面
 */
@SuppressLint("NewApi")
public class CardWriteFragment extends BaseFragment {

	private ImageView imageView_nfc;
	private ImageView imageView_usb;
	private ImageView imageView_progress;
	AnimationDrawable animationDrawable_nfc;
	AnimationDrawable animationDrawable_usb;
	private TextView tvAmount;
	private RelativeLayout rlUsb;
	private RelativeLayout rlNfc;
	private Button btn_write;
	private View view;
	private UsbManager mManager;
	private Map<String, UsbDevice> deviceMap;
	private Handler mHandler = new Handler();
	private Runnable usbRunnable;
	public UsbTransmit out;
	public Bundle bundle;
	public Map<String, Object> usbMap;
	private String mac1;
	public static boolean flag = false;
	public int nWriteCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getArguments();
		// The write counter starts at zero for each new fragment instance.
		nWriteCount = 0;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_cardwrite, container, false);
		tvAmount = (TextView) view.findViewById(R.id.tv_amount);
		rlUsb = (RelativeLayout) view.findViewById(R.id.usb_nocard);
		rlNfc = (RelativeLayout) view.findViewById(R.id.nfc_nocard);
		imageView_progress = (ImageView) view.findViewById(R.id.writingImage);
		imageView_nfc = (ImageView) view.findViewById(R.id.image_round_nfc);
		imageView_usb = (ImageView) view.findViewById(R.id.image_round_usb);
		animationDrawable_nfc = (AnimationDrawable) imageView_nfc
				.getBackground();
		animationDrawable_usb = (AnimationDrawable) imageView_usb
				.getBackground();
		btn_write = (Button) view.findViewById(R.id.btn_write);
		btn_write.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Util.isFastDoubleClick()) {
					CardWriteFragment.this.initNfc();
				}

			}
		});
		return view;
	}

	/**
	 * Writing needs an IsoDep that exists and is connected; otherwise only an error toast is
	 * shown.
	 */
	public void initNfc() {
		if (((FreeActivity) mContext).getIsoDep() == null
				|| !((FreeActivity) mContext).getIsoDep().isConnected()) {
			Toast.makeText(mContext, getString(R.string.fragment_cardwrite_error_message), Toast.LENGTH_SHORT)
					.show();
		} else {
			((FreeActivity) mContext).StartWrite(((FreeActivity) mContext)
					.getIsoDep());
		}
	}

	/**
	 * Same as createInstance, but the return type is BaseFragment.
	 */
	public static BaseFragment newInstance(Bundle bundle) {
		return createInstance(bundle);
	}

	public static CardWriteFragment createInstance(Bundle bundle) {
		CardWriteFragment f = new CardWriteFragment();
		// Arguments are set before the fragment is attached, so getArguments in onCreate returns
		// this bundle.
		f.setArguments(bundle);
		return f;
	}

	/**
	 * The bundle is passed to initUsb, and permission is always requested with type 3. With no
	 * devices at first, the list is checked at once and then every 1000 ms until one appears.
	 */
	public void initUsb() {
		mManager = usbUtils.getUsbManager(mContext);
		deviceMap = usbUtils.initUsb(mContext, bundle);
		if (deviceMap.size() <= 0) {
			usbRunnable = new Runnable() {
				@Override
				public void run() {
					deviceMap = mManager.getDeviceList();
					int count = deviceMap.size();
					if (count > 0) {
						usbUtils.usbReqPermission(deviceMap, 3);
						if (usbRunnable != null)
							mHandler.removeCallbacks(usbRunnable);
					} else {
						mHandler.postDelayed(usbRunnable, 1000);
					}
				}
			};
			mHandler.postDelayed(usbRunnable, 0);
		} else {
			usbUtils.usbReqPermission(deviceMap, 3);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onShow() {
		setActionbar(getString(R.string.fragment_cardwrite_title));
		setBackLisener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FreeActivity) mActivity).finish();
			}
		});
		// onShow needs arguments to have been set, because bundle comes from getArguments. An
		// AMOUNT of "50" is shown as "50.00".
		if (bundle.getString("AMOUNT") != null) {
			tvAmount.setText(bundle.getString("AMOUNT") + ".00");
		}
		animationDrawable_nfc.start();
		animationDrawable_usb.start();
		// Both panels are hidden first so that exactly one, NFC if it is enabled and USB
		// otherwise, ends up visible.
		rlUsb.setVisibility(View.GONE);
		rlNfc.setVisibility(View.GONE);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(mActivity);
		if (nfc != null && nfc.isEnabled()) {
			rlNfc.setVisibility(View.VISIBLE);
		} else {
			rlUsb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mHandler != null) {
			mHandler.removeCallbacks(usbRunnable);
		}
		// This teardown runs again in onDestroy. Exceptions are swallowed, so a repeated close or
		// unregister cannot break the lifecycle.
		try {
			usbUtils.closeReader();
			usbUtils.unReg(mContext);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(usbRunnable);
		}
		try {
			usbUtils.closeReader();
			usbUtils.unReg(mContext);
		} catch (Exception e) {
		}
	}

}
