/*
 * Runs a card top-up flow across three pager pages: an entry page picked from the launch extras, a
 * card-write page and a completion page. After a successful UnionPay payment it polls the server,
 * then moves to the write page. There, a tag seen over NFC, or the USB path through the two
 * CardInfoCallback methods, is read for MAC1. The server returns MAC2 from /do/encrypt, the card
 * is written, and the TAC is saved to a preferences file named after the order id before
 * /do/confirm is sent. A later read of the same order therefore sees an unconfirmed write, and the
 * bound service is given the order id while that TAC remains. The shared bundle carries orderId,
 * AMOUNT and other extras through every step.
 */
package com.torritro.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.TouchViewPager;
import com.torritro.foundation.base.adapter.FragPagerAdapter;
import com.torritro.foundation.base.handler.HttpCallback;
import com.torritro.foundation.base.handler.HttpJsonHandler;
import com.torritro.foundation.base.handler.MapHandler;
import com.torritro.foundation.base.inter.CardInfoCallback;
import com.torritro.foundation.base.inter.NextClickListener;
import com.torritro.foundation.dialog.NiftyDialog;
import com.torritro.foundation.dialog.NiftyDownload;
import com.torritro.foundation.http.RestClient;
import com.torritro.foundation.nfc.pboc.StandardPboc;
import com.torritro.foundation.nfc.reader.IsoDepSingleton;
import com.torritro.foundation.nfc.reader.NfcManager;
import com.torritro.foundation.setting;
import com.torritro.foundation.task.Block;
import com.torritro.foundation.task.Task;
import com.torritro.foundation.usb.usbUtils;
import com.torritro.foundation.util.Util;
import com.torritro.fragment.CardWriteFragment;
import com.torritro.fragment.CompleteFragment;
import com.torritro.fragment.ConsumeRecordFragment;
import com.torritro.fragment.LastRechargeFragment;
import com.torritro.fragment.RechargeFragment;
import com.torritro.service.IMyService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FreeActivity extends FragmentActivity implements
		NextClickListener, CardInfoCallback {

	static {
		// The native library must be loaded before EncodeOrderId or DecodeOrderId is called, so it
		// is loaded once when the class is first initialised.
		System.loadLibrary("itsinfo");
	}

	private NfcManager nfc;
	private TouchViewPager pager;
	private FragmentManager fragmentManager;
	private LinearLayout loading;
	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_NEED_UPGRADE = 2;
	/**
	 * Seconds shown in the confirmation countdown; reset to 16 each time a payment succeeds and
	 * decremented once per tick by timer.
	 */
	private int waitTime = 16;
	private PopupWindow mPopupWindow;

	private CardWriteFragment cardWriteFragment;
	private CompleteFragment completeFragment;
	public LinearLayout llWriting;
	private ImageView imageView;
	AnimationDrawable animationDrawable;
	/**
	 * MAC1 from the last read whose /do/encrypt call succeeded; isNewMac1 compares a fresh read
	 * against it to see whether the card changed since then.
	 */
	private String strMac1 = null;
	/**
	 * Server apply time from that same encrypt response, reformatted as a date-time text and
	 * passed to checkTN by isNewMac1.
	 */
	private String strDate = null;

	/**
	 * Parses str as hex into bytes, runs them through the native EncodeOrderId, and returns the
	 * result as lowercase hex.
	 */
	@SuppressLint("DefaultLocale")
	public String encodeOrderId(String str) {
		byte[] bytes = Util.toByteArray(str);
		return Util.toHexString(EncodeOrderId(bytes)).toLowerCase();
	}

	private IsoDepSingleton isoDepSingleton = IsoDepSingleton.getInstance();
	public IMyService mService = null;
	/**
	 * Only stores the binder proxy; until onServiceConnected runs, mService stays null, and each
	 * setArgus call below is wrapped so that case is ignored.
	 */
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMyService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free);
		loading = (LinearLayout) findViewById(R.id.loading);
		bundle = getIntent().getExtras();
		llWriting = (LinearLayout) findViewById(R.id.writing);
		imageView = (ImageView) findViewById(R.id.writingImage);
		animationDrawable = (AnimationDrawable) imageView.getBackground();
		animationDrawable.start();

		if (bundle == null)
			bundle = new Bundle();

		fragmentManager = getSupportFragmentManager();
		pager = (TouchViewPager) findViewById(R.id.pager);
		// Page order matters: index 0 is the entry page, 1 the card-write page and 2 the complete
		// page, and ItemClick and onNewIntent rely on these indices.
		List<Fragment> fragmentList = new ArrayList<Fragment>();

		// The "type" value picks the first page: "0" uses readingType to choose recharge or
		// consume records, and "1" uses the last-recharge page. Any other value leaves firstFragment
		// unset.
		if ("0".equals(bundle.getString("type"))) {
			if (bundle.getInt("readingType") == 0) {
				firstFragment = RechargeFragment.newInstance(bundle);
			} else if (bundle.getInt("readingType") == 1) {
				firstFragment = ConsumeRecordFragment.createInstance(bundle);
			}
		} else if ("1".equals(bundle.getString("type"))) {
			firstFragment = LastRechargeFragment.createInstance(bundle);
		}

		cardWriteFragment = CardWriteFragment.createInstance(bundle);
		completeFragment = CompleteFragment.createInstance(bundle);
		fragmentList.add(firstFragment);
		fragmentList.add(cardWriteFragment);
		fragmentList.add(completeFragment);

		FragPagerAdapter adapter = new FragPagerAdapter(fragmentManager,
				fragmentList, null);
		pager.setAdapter(adapter);

		// The launch intent is passed through onNewIntent so a tag that started the activity is
		// connected and stored; the pager is still on page 0 here, so no write starts yet.
		nfc = new NfcManager(this);
		if (nfc != null) {
			onNewIntent(getIntent());
		}
		overridePendingTransition(R.anim.util_push_left_in,
				R.anim.util_push_left_out);
		// Starting the service as well as binding it keeps it running after unbindService in
		// onDestroy.
		Intent ItService = new Intent("com.torritro.service.MyService");
		startService(ItService);
		bindService(ItService, mConn, BIND_AUTO_CREATE);
		strMac1 = null;
		strDate = null;
	}

	/**
	 * Opens the payment plugin for the transaction number tn in the mode from setting.mMode; its
	 * result comes back through onActivityResult.
	 */
	public void doStartUnionPayPlugin(String tn) {
		UPPayAssistEx.startPayByJAR(FreeActivity.this, PayActivity.class, null, null, tn,
				setting.mMode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		/*************************************************
		 * 
		 * 手机控件返回结果
		 */
		if (data == null) {
			return;
		}
		String msg = "";
		/*
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		String str = data.getExtras().getString("pay_result");
		// On success a progress dialog counts down from 16 while runnable polls the server; both
		// start one second later, and the method returns early so no result dialog is shown.
		if (str.equalsIgnoreCase("success")) {
			waitTime = 16;
			progress = NiftyDownload.createDialog(FreeActivity.this);
			progress.setTitile("联网中");
			progress.setnfDownloadMessage("确认中：" + waitTime+ "秒");
			progress.setCancelable(true);
			progress.show();
			runCount = 0;
			handler.postDelayed(timer, 1000);
			handler.postDelayed(runnable, 1000);
			return;
		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}
		// The fail and cancel cases reach this dialog; any other result string leaves msg empty
		// and still shows it.
		final NiftyDialog dialogBuilder = NiftyDialog.getInstance(this);
		dialogBuilder.withTitle("支付结果通知").withMessage(msg)
				.withMessageColor("#b0b0b0").withButton1Text("确定")
				.setButton1Click(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogBuilder.dismiss();
					}
				}).show();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// Only tech-discovered NFC intents are handled; anything else just replaces the activity's
		// intent.
		if (intent == null || !NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
			return;
		IsoDep isoDep = IsoDep.get(intent.<Tag> getParcelableExtra(NfcAdapter.EXTRA_TAG));
		try {
			// A failed connect is only logged, and the IsoDep is still stored and may still be
			// used for writing.
			isoDep.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		isoDepSingleton.setIsoDep(isoDep);
		// A write starts only when the card-write page is showing; on other pages the tag is just
		// kept in the singleton for later use.
		if (pager.getCurrentItem() == 1)
			StartWrite(isoDep);
	}

	public IsoDep getIsoDep() {
		return isoDepSingleton.getIsoDep();
	}
	private NiftyDownload progress;

	/**
	 * Each attempt raises the fragment's write counter, which onPostExecute checks so that the
	 * eighth and later failures show the detailed help dialog instead of a toast.
	 */
	public void StartWrite(IsoDep isoDep) {
		llWriting.setVisibility(View.VISIBLE);
		cardWriteFragment.nWriteCount++;
		standardPboc = new StandardPboc(isoDep);
		task = new Task(readcard);
		task.execute();
	}

	/**
	 * Task runs call off the UI thread and then callback with its boolean result, so init_write
	 * runs in the background and getMac2 on the UI side.
	 */
	private Block readcard = new Block() {

		Map<String, Object> map = null;

		@Override
		public boolean call(String param) {
			// A failed read leaves map null, and getMac2 then reports the failure.
			map = null;
			try {
				// init_write is given the recharge amount from the bundle; a missing AMOUNT
				// throws, is caught, and leaves map null.
				map = standardPboc.init_write(bundle.get("AMOUNT").toString());
			} catch (IOException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A non-empty map or a null map reports true and reaches getMac2; only an empty map
			// stops the flow silently.
			return map == null || !map.isEmpty();
		}

		@Override
		public void callback(String param) {
			boolean result = (Boolean) task.getP_result();
			if (result)
				getMac2(map);
		}

	};

	private Bundle bundle;
	private StandardPboc standardPboc;
	private Task task;
	private BaseFragment firstFragment;

	/**
	 * Either finishes the order early, when a TAC is already stored or the card shows a completed
	 * write, or asks /do/encrypt for MAC2 and starts WriteAsyncTask with it.
	 */
	private void getMac2(Map<String, Object> map) {
		if (map == null || !map.containsKey("MAC1")) {
			showPopTip();
			return;
		}
		// 获取订单状态判断是否已完成

		if ((IsComplete(bundle.getString("orderId")) == 1)
				|| isNewMac1(map.get("MAC1").toString())) {
			
			ItemClick(2, null); // 已完成
			llWriting.setVisibility(View.GONE);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("orderId", bundle.getString("orderId"));
		params.put("ECardNo", map.get("ECardNo").toString());
		params.put("mac1", map.get("MAC1").toString());
		RestClient.get(RestClient.buildUrl("/do/encrypt"), params,
				new HttpJsonHandler<Map<String, String>>(getApplicationContext(),
						new HttpCallback<Map<String, String>>() {

							@Override
							public void onFinish() {
								llWriting.setVisibility(View.GONE);
							}

							@Override
							public void onSuccess(Map<String, String> x) {
								if (x.get("success").toString().equals("false")) {
									Toast.makeText(getApplicationContext(),
											x.get("data").toString(),
											Toast.LENGTH_LONG).show();
								} else {
									// MAC1 is kept only once the server has accepted it, so
									// isNewMac1 compares later reads against a MAC1 that MAC2 was
									// issued for.
									strMac1 = map.get("MAC1").toString();// 保存mac1
									// applyTime must have at least 14 characters; they are split
									// 4-2-2-2-2-2 and joined with "-", "-", " ", ":" and ":" into
									// a date-time text.
									strDate = x.get("applyTime").substring(0, 4)
											+ "-"
											+ x.get("applyTime")
													.substring(4, 6) + "-"
											+ x.get("applyTime")
													.substring(6, 8) + " "
											+ x.get("applyTime")
													.substring(8, 10) + ":"
											+ x.get("applyTime").substring(10, 12)
											+ ":"
											+ x.get("applyTime").substring(12, 14);
									// Arguments are applyTime, mac2 and incMoney in that order,
									// matching the date, mac2 and amount parameters of writeCard.
									new WriteAsyncTask().execute(
											x.get("applyTime"), x.get("mac2"),
											x.get("incMoney"));
								}
							}
						}, new MapHandler()));
	}

	/**
	 * Overridden with an empty body, so the base class handler is not run.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/**
	 * Moves the pager to index, first copying each entry of map into the shared bundle so later
	 * steps and fragments see the new values.
	 */
	@Override
	public void ItemClick(int index, Map<String, String> map) {
		if (null != map) {
			Set<Map.Entry<String, String>> entrySet = map.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
		}
		pager.setCurrentItem(index);
		if (index == 1) {
			cardWriteFragment.onShow();
			NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
			// The USB reader is used only when NFC is absent or off and a map was passed;
			// ItemClick(1, null) always chooses NFC.
			if ((nfc == null || !nfc.isEnabled()) && (map != null))
				cardWriteFragment.initUsb();
			else
				cardWriteFragment.initNfc();
		}
		if (index == 2) {
			setting.g_isShared = false;
			setting.g_redbag = 0;
			// Red-bag lookup runs when the bundle has no activityNo or activityNo is "1"; the
			// globals are reset first so getRedBag's totals start from zero.
			if (!bundle.containsKey("activityNo")
					|| bundle.containsKey("activityNo")
					&& bundle.getString("activityNo").equals("1"))
				getRedBag("1", false);
			completeFragment.onShow();
		}
	}

	public void showPopTip() {
		Toast.makeText(this, "写卡失败，请重试", Toast.LENGTH_SHORT).show();
		llWriting.setVisibility(View.GONE);
	}

	/**
	 * USB-path result of writing the card: a result of "9000" stores the TAC and confirms it in
	 * the same way as WriteAsyncTask; any other result shows the retry toast, and a null map does
	 * nothing.
	 */
	@Override
	public void onAccountReceived(Map<String, Object> map) {
		if (null != map) {
			if ("9000".equals(map.get("result"))) {
				RequestParams rparams = new RequestParams();
				rparams.put("orderId", map.get("orderId").toString());
				rparams.put("tac", map.get("tac").toString());
				final SharedPreferences perferences = getSharedPreferences(
						bundle.getString("orderId"), Context.MODE_MULTI_PROCESS);
				Editor edit = perferences.edit();
				edit.putString("TAC", map.get("tac").toString());
				edit.commit();
				RestClient.get(
						RestClient.buildUrl("/do/confirm"),
						rparams,
						new HttpJsonHandler<Map<String, String>>(this,
								new HttpCallback<Map<String, String>>() {

									@Override
									public void onFinish() {
										llWriting.setVisibility(View.GONE);
										String temp = perferences.getString("TAC", "");
										if (temp!= null && !temp.equals("")) {
											try {
												mService.setArgus(bundle.getString("orderId"));
											} catch (Exception e) {
											}
										}
									}

									@Override
									public void onSuccess(Map<String, String> x) {
										// Success, or the server saying the order status is
										// already wrong, is treated as done: the stored TAC is
										// cleared so IsComplete later returns 0, then the complete
										// page is shown.
										if ("true".equals(x.get("success"))
												|| x.get("data")
														.toString().equals("订单状态不正确。")) {
											perferences.edit().clear().commit();
											ItemClick(2, null);
										} else
											showPopTip();
									}

								}, new MapHandler()));
			} else {
				showPopTip();
			}
		}
	}

	/**
	 * USB-path counterpart of getMac2: reads the lowercase mac1 key and hands the encrypt response
	 * to usbUtils.writeCard4tac, which completes through onAccountReceived.
	 */
	@Override
	public void onReceived(Map<String, Object> map) {
		String orderid = bundle.getString("orderId");
		if (IsComplete(orderid) == 1) {
			ItemClick(2, null); // 已完成
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("orderId", orderid);
		params.put("ECardNo", map.get("ECardNo").toString());
		params.put("mac1", map.get("mac1").toString());
		RestClient.get(RestClient.buildUrl("/do/encrypt"), params,
				new HttpJsonHandler<Map<String, String>>(this,
						new HttpCallback<Map<String, String>>() {

							@Override
							public void onFinish() {
							}

							@Override
							public void onSuccess(Map<String, String> x) {
								if ("true".equals(x.get("success"))) {
									usbUtils.writeCard4tac(FreeActivity.this, x);
								} else {
									Toast.makeText(getApplicationContext(),
											x.get("data").toString(),
											Toast.LENGTH_LONG).show();
									llWriting.setVisibility(View.GONE);
								}
							}
						}, new MapHandler()));
	}

	/**
	 * Returns 1 whenever a TAC is stored under this order's preferences file, before the server
	 * has answered, and the caller opens the complete page. The /do/confirm call only runs
	 * asynchronously and clears the file on success. Returns 0 when no TAC is stored.
	 */
	private int IsComplete(String orderId) {
		int nComplete = 1; // 1:完成 0:未完成
		final SharedPreferences perferences = getSharedPreferences(orderId,
				Context.MODE_MULTI_PROCESS);
		String tac = perferences.getString("TAC", "");
		if (tac!=null && !tac.equals("")) {
			RequestParams params = new RequestParams();
			params.put("orderId", orderId);
			params.put("tac", tac);
			RestClient.get(RestClient.buildUrl("/do/confirm"), params,
					new HttpJsonHandler<Map<String, String>>(getBaseContext(),
							new HttpCallback<Map<String, String>>() {

								@Override
								public void onFinish() {
									// Runs after the request ends either way; a TAC still present
									// means confirmation did not clear it, so the order id is
									// passed to the bound service.
									String temp = perferences.getString("TAC", "");
									if (temp != null && !temp.equals("")) {
										try {
											mService.setArgus(bundle
													.getString("orderId"));
										} catch (Exception e) {
										}
									}
								}

								@Override
								public void onSuccess(Map<String, String> x) {
									if ("true".equals(x.get("success"))
											|| x.get("data")
													.toString().equals("订单状态不正确。")) {

										SharedPreferences.Editor edit = perferences
												.edit();
										edit.clear().commit();
									} 
								}

							}, new MapHandler()));
		} else
			nComplete = 0;
		return nComplete;
	}

	/**
	 * Runs the card write off the UI thread with the three encrypt values and handles the returned
	 * TAC on the UI thread.
	 */
	public class WriteAsyncTask extends
			AsyncTask<Object, Void, Map<String, Object>> {

		private Map<String, Object> writeCard(String date, String mac2,
				String amt2) {
			Map<String, Object> map = null;
			try {
				// Any exception becomes a null result, which onPostExecute handles as a failed
				// write.
				map = standardPboc.writeCard(date, mac2, amt2);
			} catch (Exception e) {
			}
			return map;
		}

		@Override
		protected Map<String, Object> doInBackground(Object... args) {
			return writeCard((String) args[0], (String) args[1],
					(String) args[2]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result!= null && result.containsKey("TAC")) {// 不为空
				RequestParams params = new RequestParams();
				params.put("orderId", bundle.getString("orderId"));
				params.put("tac", result.get("TAC").toString());
				// The TAC is saved before the network call so that, if confirmation never arrives,
				// IsComplete on the next read still finds it and retries /do/confirm.
				final SharedPreferences perferences = getSharedPreferences(
						bundle.getString("orderId"), Context.MODE_MULTI_PROCESS);
				Editor edit = perferences.edit();
				edit.putString("TAC", result.get("TAC").toString());
				edit.commit();
				RestClient.get(RestClient.buildUrl("/do/confirm"), params,
						new HttpJsonHandler<Map<String, String>>(getApplicationContext(),
								new HttpCallback<Map<String, String>>() {

									@Override
									public void onFinish() {
										llWriting.setVisibility(View.GONE);
										String temp = perferences.getString("TAC", "");
										if (temp!= null && !temp.equals("")) {
											try {
												mService.setArgus(bundle.getString("orderId"));
											} catch (Exception e) {
											}
										}
									}

									@Override
									public void onSuccess(Map<String, String> x) {
										if ("true".equals(x.get("success"))
												|| x.get("data")
														.toString().equals("订单状态不正确。")) {
											perferences.edit().clear().commit();
											ItemClick(2, null);
										} 
									}

								}, new MapHandler()));
			} else {
				// nWriteCount counts every StartWrite call for this fragment, so after eight
				// attempts a failure shows the help dialog with the option to leave.
				if (cardWriteFragment.nWriteCount >= 8)
					showError();
				else
					showPopTip();
			}
		}
	}

	/**
	 * Help dialog after repeated write failures; the first button dismisses and finishes the
	 * activity, the second only dismisses so another tap can retry.
	 */
	private void showError() {
		final NiftyDialog dialogBuilder = NiftyDialog.getInstance(this);
		dialogBuilder.withTitle("写卡异常")
		.withMessage("系统检测到您多次写卡都未成功，请尝试以下方法：\n"
						+ "1、可能是因为该机型NFC天线场强偏低(三星S4/Note系列等机型易发生该类问题)，请尽量使卡片贴近NFC区域(可以去除手机保护套后再次尝试)。\n"
						+ "2、有读卡器的情况下，在手机设置中关闭NFC功能，重新进入APP，使用读卡器操作\n"
						+ "3、有读卡器的情况下，在个人电脑上打开网页：\"recharge.example\"，使用空中充值网页版完成操作。\n"
						+ "4、返回app首页，重新刷卡，进入未完成订单页面，点击下方退款按钮即可一键退款。\n"
						+ "5、若上述方法都无效，请联系客服：000-12345进行退款，当天的订单退款可以即时到账，隔天的订单需要5-7个工作日(不同银行退款周期不同)。")
		.withMessageColor("#b0b0b0").withButton1Text("返回主页")
		.setButton1Click(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogBuilder.dismiss();
				finish();
			}
		}).withButton2Text("继续尝试")
				.setButton2Click(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialogBuilder.dismiss();
					}
				}).show();
	}

	public native byte[] EncodeOrderId(byte[] bytes);

	public native byte[] DecodeOrderId(byte[] bytes);

	@Override
	protected void onPause() {
		// The USB reader is closed and unregistered on every pause; errors there, such as the
		// reader never having been opened, are ignored.
		super.onPause();
		if (nfc != null)
			nfc.onPause();
		try {
			usbUtils.closeReader();
			usbUtils.unReg(this);
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending timer and poll callbacks are removed so neither runs or touches the dialog after
		// the activity is gone.
		handler.removeCallbacks(timer);
		handler.removeCallbacks(runnable);
		try {
			usbUtils.closeReader();
			usbUtils.unReg(this);
		} catch (Exception e) {
		}
		unbindService(mConn);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (nfc != null)
			nfc.onResume();
	}

	private final Handler handler = new Handler();
	/**
	 * Number of /do/confirmPayResult requests that got the retry code; runnable stops once it
	 * reaches 5.
	 */
	private int runCount = 0;
	/**
	 * Ticks once a second: with waitTime at 16 it lowers the count to 0 over sixteen ticks and
	 * dismisses the dialog on the seventeenth, about seventeen seconds after the payment returned.
	 */
	private Runnable timer = new Runnable() {
		@Override
		public void run() {
			if (progress != null) {
				if (waitTime <= 0) {
					handler.removeCallbacks(timer);
					progress.dismiss();
				} else {
					waitTime--;
					handler.postDelayed(timer, 1000);
					progress.setnfDownloadMessage("确认中：" + waitTime + "秒");
				}
			}
		}
	};

	/**
	 * Polls payment confirmation, sending repeat as runCount + 1, so the requests go out as 1 to
	 * 5.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// After five retry-code answers the sixth run gives up with a toast and stops both
			// callbacks.
			if (runCount >= 5) {
				if (progress != null)
					progress.dismiss();
				Toast.makeText(getApplicationContext(), "后台确认失败，请稍后再试", Toast.LENGTH_LONG)
						.show();
				handler.removeCallbacks(runnable);
				handler.removeCallbacks(timer);
				return;
			}
			RequestParams params = new RequestParams();
			// 设置好参数
			params.put("orderId", bundle.getString("orderId"));
			params.put("frontSuccess", String.valueOf(true));
			params.put("repeat", String.valueOf(runCount + 1));
			// 调用自己定义的HttpHandler
			RestClient.get(
					RestClient.buildUrl("/do/confirmPayResult"),
					params,
					new HttpJsonHandler<Map<String, String>>(FreeActivity.this,
							new HttpCallback<Map<String, String>>() {

								@Override
								public void onFinish() {

								}

								@Override
								public void onSuccess(
										Map<String, String> x) {
									// "110" stops polling and opens the write page with an empty,
									// non-null map, which lets ItemClick pick the USB reader when
									// NFC is off.
									if ("110".equals(x.get("respCode"))) {
										if (progress != null) {
											progress.dismiss();
										}
										handler.removeCallbacks(runnable);
										handler.removeCallbacks(timer);
										ItemClick(1, new HashMap<String, String>());
									}else if("111".equals(x.get("respCode"))){
										// "111" schedules another poll three seconds later; any
										// other code sets runCount to 5 and schedules nothing.
										handler.postDelayed(runnable, 3000);
										runCount++;
									}else {
										runCount = 5;
									}
								}
							}, new MapHandler()));
		}
	};

	/**
	 * Asks /do/active/getRedBag for this order and adds the returned data value to
	 * setting.g_redbag, then updates the complete page by the isShare mode.
	 */
	public void getRedBag(String strType, final boolean isShare) {
		RequestParams params = new RequestParams();
		params.put("orderId", bundle.getString("orderId"));
		params.put("type", strType);
		RestClient.get(RestClient.buildUrl("/do/active/getRedBag"), params,
				new HttpJsonHandler<Map<String, String>>(getBaseContext(),
						new HttpCallback<Map<String, String>>() {

							@Override
							public void onFinish() {

							}

							@Override
							public void onSuccess(Map<String, String> x) {
								if (isShare) {
									if ("true".equals(x.get("success"))) {
										setting.g_redbag += Integer
												.parseInt(x.get("data"));
										completeFragment.showFinal();
									}
								} else {
									if ("true".equals(x.get("success"))) {
										setting.g_redbag += Integer
												.parseInt(x.get("data"));
										// Without sharing, a zero amount shows the share prompt
										// and any other amount shows the red-bag view; with
										// isShare, success always shows the final view.
										if (Integer.parseInt(x.get("data")) == 0)
											completeFragment.showShare();
										else
											completeFragment.showRedBag();

									}
								}
							}

						}, new MapHandler(), false));
	}

	/**
	 * Returns true when the counter field of a fresh MAC1 (hex characters 8 to 12) differs from
	 * the saved strMac1, so getMac2 skips writing again; false when nothing is saved yet.
	 */
	private boolean isNewMac1(String newMac1) {
		boolean isNew = false;
		if (null != strMac1) {
			int old_balance, old_TN;//定义余额和TN号
			// Hex characters 0 to 8 hold the balance and 8 to 12 the counter. Example: the old
			// balance is 1000, the counter is 5 and AMOUNT is 10. The write is then recognised if
			// the new balance is 1000 + 10 * 100 = 2000 and the counter is 6.
			if (!newMac1.substring(8, 12).equals(strMac1.substring(8, 12))) {
				old_balance = Util.toInt(Util.toByteArray(strMac1
						.substring(0, 8)));		//获取前一次余额
				old_TN = Util.toInt(Util.toByteArray(strMac1.substring(8, 12))); //获取前一次的TN

				int new_balance = Util.toInt(Util.toByteArray(newMac1.substring(0, 8)));
				//获取此次余额
				int new_TN = Util.toInt(Util.toByteArray(newMac1.substring(8,12))); //获取此次TN
				int amount = Integer.parseInt(bundle.get("AMOUNT").toString());//获取充值金额
				isNew = true;
				// Only an exact match of balance and counter increment leads to checkTN; a changed
				// counter with any other balance still returns true without confirming.
				if ((new_balance == amount * 100 + old_balance) && new_TN == old_TN + 1) {
					try {
						// When checkTN returns 1, a fixed TAC is stored and confirmed the same way
						// as a real one, so the order can be closed without writing the card
						// again.
						if (standardPboc.checkTN(old_TN + 1, strDate) == 1) {
							final SharedPreferences perferences = getSharedPreferences(
											bundle.getString("orderId"),
											Context.MODE_MULTI_PROCESS);
							Editor edit = perferences.edit();
							edit.putString("TAC", "FFFFFFFD");
							edit.commit();
							RequestParams params = new RequestParams();
							params.put("orderId", bundle.getString("orderId"));
							params.put("tac", "FFFFFFFD");
							RestClient.get(
									RestClient.buildUrl("/do/confirm"),
									params,
									new HttpJsonHandler<Map<String, String>>(getBaseContext(),
											new HttpCallback<Map<String, String>>() {

												@Override
												public void onFinish() {
													String temp = perferences.getString("TAC", "");
													if (temp != null && !temp.equals("")) {
														try {
															mService.setArgus(bundle.getString("orderId"));
														} catch (Exception e) {
														}
													}
												}

												@Override
												public void onSuccess(Map<String, String> x) {
													if ("true".equals(x.get("success"))
															|| x.get("data")
																	.toString().equals("订单状态不正确。"))
														perferences.edit().clear().commit();
												}

											}, new MapHandler()));
						}
					} catch (Exception e) {
						// A failure in checkTN or the request only shows a toast; isNew is already
						// true, so getMac2 still opens the complete page.
						Toast.makeText(getApplicationContext(),"读取失败, 请重新贴卡", Toast.LENGTH_SHORT).show();
					}					
				}
			}
		}
		return isNew;
	}
		   
}
