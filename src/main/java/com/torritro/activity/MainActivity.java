/*
 * Hosts the app's tab fragments in one content frame and turns NFC card taps into server-checked
 * top-up or log flows. setTabSelection swaps the fragment for a tab index. onNewIntent stores each
 * tapped IsoDep in a shared singleton and, on the card-reader tab, StartRead runs a Task that
 * reads the card through StandardPboc. onAccountReceived validates the fields read, asks the
 * server for an uncompleted order, and IsComplete decides whether to resend a TAC and which
 * FreeActivity mode to start. postTac repeats its request on the timer field until it is accepted,
 * and onDestroy stops it.
 */
package com.torritro.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.handler.HttpCallback;
import com.torritro.foundation.base.handler.HttpJsonHandler;
import com.torritro.foundation.base.handler.ListMapHandler;
import com.torritro.foundation.base.handler.MapHandler;
import com.torritro.foundation.base.inter.CardInfoCallback;
import com.torritro.foundation.data.Fragments;
import com.torritro.foundation.http.RestClient;
import com.torritro.foundation.nfc.pboc.StandardPboc;
import com.torritro.foundation.nfc.reader.IsoDepSingleton;
import com.torritro.foundation.nfc.reader.NfcManager;
import com.torritro.foundation.setting;
import com.torritro.foundation.task.Task;
import com.torritro.foundation.upgrade.UpgradeManager;
import com.torritro.foundation.util.Util;
import com.torritro.fragment.BarnchFragment;
import com.torritro.fragment.CardReaderFragment;
import com.torritro.fragment.HomepageFragment;
import com.torritro.fragment.ProductIntroFragment;
import com.torritro.fragment.ReceiptFragment;
import com.torritro.fragment.RoadInfoFragment;
import com.torritro.fragment.SettingFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class MainActivity extends FragmentActivity implements CardInfoCallback {
	
	/**
	 * These four start non-null, so setTabSelection skips its instantiate branch for tabs 0 to 3
	 * and reuses these instances.
	 */
	private CardReaderFragment cardReaderFragment = new CardReaderFragment();
	private ProductIntroFragment productIntroFragment = new ProductIntroFragment();
	private HomepageFragment homepageFragment = new HomepageFragment();
	private SettingFragment settingFragment = new SettingFragment();
	/**
	 * Created by setTabSelection through Fragment.instantiate the first time tab 4, 5 or 6 is
	 * chosen.
	 */
	private BarnchFragment reserviceFragment;
	private RoadInfoFragment roadinfoFragment;
	private ReceiptFragment receiptFragment;
	
	private TextView actionBarTitle;
	
	private FragmentManager fragmentManager;
	private FrameLayout frameLayout;
	private NfcManager nfc;
	public Bundle usbBundle;
	/**
	 * Holds the resend timer made by the latest postTac; each new postTac cancels the previous
	 * one, and onDestroy cancels the current one.
	 */
	private Timer timer;
	/**
	 * Gives fragments the IsoDep that onNewIntent last stored in the shared singleton.
	 */
	public IsoDep getIsoDep(){
		return isoDepSingleton.getIsoDep();
	}
	
	
	/**
	 * Spinner added to the content frame while the uncompleted-order query runs; onFinish and
	 * onResume remove it.
	 */
	private View progress;
	
	/**
	 * Rebuilt around the new IsoDep on every StartRead; IsComplete later calls checkTN on it.
	 */
	private StandardPboc standardPboc;
	
	private IsoDepSingleton isoDepSingleton = IsoDepSingleton.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		 
		frameLayout = (FrameLayout) findViewById(R.id.content);
		progress = new ProgressBar(this);

		fragmentManager = getSupportFragmentManager();

	
		// NfcManager is set up before the launch intent is replayed, so a tag that started the
		// activity is connected and stored. currentFragment is still null at that point, so no
		// read starts.
		nfc = new NfcManager(this);
		nfc.OnCreate();
		this.onNewIntent(this.getIntent());

		
		// Tab 1, the homepage, is the starting tab.
		setTabSelection(1);
		overridePendingTransition(R.anim.util_push_left_in, R.anim.util_push_left_out);
		// Clears the global order id so no order from an earlier session is carried into this one.
		setting.g_orderId=null;
	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (nfc != null) {
			nfc.onPause();
		}
		
	}
	
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * exits.
	 */
	private long exitTime = 0;
	/**
	 * Ensures the upgrade check is posted only on the first resume.
	 */
	private boolean isFirst = true;
	/**
	 * 0 makes StartRead run readcard and any other value, including the default -1, runs readLog;
	 * 2 also lets onAccountReceived accept a map without the ReadComplate key.
	 */
	public int readingType = -1;
	@Override
	protected void onResume() {
		super.onResume();
		if (isFirst && handler!=null) {
			// Runs upGrade one second after the first resume.
			handler.postDelayed(upGrade, 1000);
			isFirst = false;
		}
		if (nfc != null) {
			nfc.onResume();
		}
		
		frameLayout.removeView(progress);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Tag id from the last discovered intent, as a string; when set, it takes precedence over the
	 * map's ECardId in the FreeActivity bundle.
	 */
	private String ECardId;
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		if (intent != null && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			ECardId = Util.BytesToString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
			IsoDep isoDep = IsoDep.get(intent.<Tag> getParcelableExtra(NfcAdapter.EXTRA_TAG));
			try {
				// A connect failure is only logged; the IsoDep is still stored and may still be
				// read below.
				isoDep.connect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			isoDepSingleton.setIsoDep(isoDep);
			
			// Reading starts only when the card-reader tab is showing and nothing is on the back
			// stack; otherwise the tag is only kept for getIsoDep.
			if(currentFragment == cardReaderFragment && fragmentManager.getBackStackEntryCount()==0)
				StartRead(isoDep);
		}
	}
	
	/**
	 * Builds a new StandardPboc for this tag, then picks readcard when readingType is 0 and
	 * readLog otherwise. The chosen task replaces the task field, which both callbacks read for
	 * their result.
	 */
	public void StartRead(IsoDep isoDep){
		if(cardReaderFragment == null)
			setTabSelection(0);
		standardPboc =new StandardPboc(isoDep);
		if (isoDep != null) {
			if(readingType == 0)
				task = new Task(readcard);
			else
				task = new Task(readLog);
			task.execute();
		}
	}
	
	private BaseFragment currentFragment;
	private BaseFragment lastFragment;
	/**
	 * Clears the back stack, then shows the fragment for index under the tag
	 * String.valueOf(index). Example: going from the homepage to tab 0 finds no fragment tagged
	 * "0", which differs from lastFragment, so cardReaderFragment replaces the content under tag
	 * "0" and the homepage is hidden.
	 */
	public void setTabSelection(int index) {
		// n is read once, so exactly the entries present at the start are popped; popping
		// immediately makes the tag lookup below see the result.
		for (int i = 0, n = fragmentManager.getBackStackEntryCount(); i < n; i++) {
			fragmentManager.popBackStackImmediate();
		}
		currentFragment = (BaseFragment) fragmentManager.findFragmentByTag(String.valueOf(index));
		// When the tagged fragment is already the last one shown, no transaction is made.
		if (currentFragment == lastFragment && lastFragment != null) {

		} else {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			switch (index) {
				case 0:
					if (cardReaderFragment == null) {
						cardReaderFragment = (CardReaderFragment) Fragment.instantiate(MainActivity.this, Fragments.ZERO.getFragment());
						currentFragment = cardReaderFragment;
					} else {
						currentFragment = cardReaderFragment;
					}
					break;
				case 1:
					if (homepageFragment == null) {
						homepageFragment = (HomepageFragment) Fragment.instantiate(MainActivity.this, Fragments.ONE.getFragment());
						currentFragment = homepageFragment;
					} else {
						currentFragment = homepageFragment;
					}
					break;
				case 2:
					if (settingFragment == null) {
						settingFragment = (SettingFragment) Fragment.instantiate(MainActivity.this, Fragments.TWO.getFragment());
						currentFragment = settingFragment;
					} else {
						currentFragment = settingFragment;
					}
					break;
				case 3:
					if (productIntroFragment == null) {
						productIntroFragment = (ProductIntroFragment) Fragment.instantiate(MainActivity.this, Fragments.THREE.getFragment());
						currentFragment = productIntroFragment;
					} else {
						currentFragment = productIntroFragment;
					}
					break;
				case 4:
					if (reserviceFragment == null) {
						reserviceFragment = (BarnchFragment) Fragment.instantiate(MainActivity.this, Fragments.FOUR.getFragment());
						currentFragment = reserviceFragment;
					} else {
						currentFragment = reserviceFragment;
					}
					break;
				case 5:
					if (roadinfoFragment == null) {
						roadinfoFragment = (RoadInfoFragment) Fragment.instantiate(MainActivity.this, Fragments.FIVE.getFragment());
						currentFragment = roadinfoFragment;
					} else {
						currentFragment = roadinfoFragment;
					}
					break;
				case 6:
					if (receiptFragment == null) {
						receiptFragment = (ReceiptFragment) Fragment.instantiate(MainActivity.this, Fragments.SIX.getFragment());
						currentFragment = receiptFragment;
					} else {
						currentFragment = receiptFragment;
					}
					break;
			}

			transaction.replace(R.id.content, currentFragment, String.valueOf(index));
			if (lastFragment != null) {
				transaction.hide(lastFragment);
			}
			// A detached fragment must be reattached before show takes effect.
			if (currentFragment.isDetached()) {
				transaction.attach(currentFragment);
			}
			transaction.show(currentFragment);
			lastFragment = currentFragment;
			// Allowing state loss lets a tab switch made after the activity's state was saved
			// still go through.
			transaction.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Back key: pops fragments first, then returns to the homepage, and only on the homepage
	 * counts presses toward exiting.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			fragmentManager = getSupportFragmentManager();
			int count = fragmentManager.getBackStackEntryCount();
			// The first non-null fragment's class name decides whether the homepage is the one
			// showing.
			List<Fragment> fragments = fragmentManager.getFragments();
			String classname = null;
			for (Fragment fragment : fragments) {
				if (fragment != null) {
					classname = fragment.getClass().getSimpleName();
					break;
				}
			}
			if (count == 0 && !"HomepageFragment".equals(classname)) {
				setTabSelection(1);
				return true;
			}
			if (count > 0) {
				onBackPressed();
				return true;
			} else {
				// The first press shows a toast asking for another press to exit the app; a second
				// press within 2000 ms ends the process with System.exit(0).
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), String.format("再按一次退出%s", getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					System.exit(0);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onReceived(Map<String, Object> map) {
		
	}

	/**
	 * Accepts a card read and routes it through the server's uncompleted-order check to
	 * FreeActivity.
	 */
	@Override
	public void onAccountReceived(final Map<String, Object> map) {
		if(map == null || map.isEmpty()) return;
		// Stops the card-reader fragment's timer; any exception from this is ignored.
		try {cardReaderFragment.timer.cancel();} catch (Exception e) {}
		// All four fields must be present, plus ReadComplate or readingType 2, and the balance
		// must not be the value "-9999.99"; otherwise it falls through to the retap toast at the
		// end.
		if (map.containsKey("BALANCE") && map.containsKey("LICENCE") && map.containsKey("ECardNo") && map.containsKey("OWNER") && (map.containsKey("ReadComplate") || readingType == 2)&&!map.get("BALANCE").equals("-9999.99")) {
			// The card number must begin with "3401" or the read is rejected with a
			// wrong-card-type toast.
			if(!map.get("ECardNo").toString().substring(0, 4).equals("3401")){
				Toast.makeText(this, "卡片类型不正确", Toast.LENGTH_SHORT).show();
				return;
			}
			// A card marked "locked" stops here with a long toast saying top-up and log reading
			// are unavailable.
			if(map.get("isLocked").toString().equals("locked")){
				Toast.makeText(this, "卡片处于被锁定状态，无法充值和读取交易记录，请就近前往ETC客服网点检测卡片状态", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// Adding a view that already has a parent throws IllegalStateException, so a
				// spinner left from an earlier query is tolerated here.
				frameLayout.addView(progress);
			} catch (Exception e) {}
			RequestParams params = new RequestParams();
			params.put("ECardNo", map.get("ECardNo").toString());
			// Looks up any uncompleted order for this card number; MapHandler turns the reply into
			// a string map.
			RestClient.get(RestClient.buildUrl("/do/queryUnCompleted"), params,
					new HttpJsonHandler<Map<String, String>>(null,
							new HttpCallback<Map<String, String>>() {
								@Override
								public void onSuccess(Map<String, String> result) {
									// Stores the order id globally before the decision below.
									setting.g_orderId = result.get("orderId");
									int nResult = IsComplete(result.get("orderId").toString(),result.get("applyTime").toString(),result.get("tranNo"), (String[]) map.get("TN"));
									// Respcode "110" with state 0 starts FreeActivity in type "1",
									// passing the order's apply time, amount, order id and
									// activity number.
									if ("110".equals(result.get("respCode")) && nResult == 0) {
										Intent it = new Intent(MainActivity.this, FreeActivity.class);
										Bundle bundle = new Bundle();
										if (ECardId == null) {
											bundle.putString("ECardId", map.get("ECardId").toString());
										} else {
											bundle.putString("ECardId", ECardId);
										}
										bundle.putBoolean("useNFC",(Boolean)map.get("useNFC"));
										bundle.putString("LICENCE", map.get("LICENCE").toString());
										bundle.putString("BALANCE", map.get("BALANCE").toString());
										bundle.putString("ECardNo", map.get("ECardNo").toString());
										bundle.putString("DATE", map.get("DATE").toString());
										bundle.putString("OWNER", map.get("OWNER").toString());
										bundle.putString("APPLYTIME", result.get("applyTime"));
										bundle.putString("AMOUNT", result.get("incMoney"));
										bundle.putString("orderId", result.get("orderId"));
										bundle.putString("activityNo", result.get("activityNo"));
										bundle.putString("type", "1");
										bundle.putInt("readingType", readingType);
										it.putExtras(bundle);
										startActivity(it);
										// The homepage is selected behind the started activity.
										setTabSelection(1);
									} else if (nResult == 1) {
										Intent it = new Intent(MainActivity.this, FreeActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("ECardNo", map.get("ECardNo").toString());
										if (ECardId == null) {
											bundle.putString("ECardId",map.get("ECardId").toString());
										} else {
											bundle.putString("ECardId", ECardId);
										}
										bundle.putBoolean("useNFC",(Boolean)map.get("useNFC"));
										bundle.putString("LICENCE", map.get("LICENCE").toString());
										bundle.putString("DATE", map.get("DATE").toString());
										bundle.putString("BALANCE", map.get("BALANCE").toString());
										bundle.putString("OWNER", map.get("OWNER").toString());
										bundle.putStringArray("RECHARGELOG", (String[]) map.get("RECHARGELOG"));
										bundle.putStringArray("CONSUMELOG",(String[]) map.get("CONSUMELOG"));
										bundle.putString("type", "0");
										bundle.putInt("readingType", readingType);
										it.putExtras(bundle);
										startActivity(it);
										setTabSelection(1);
									} else {
										Toast.makeText(getApplicationContext(),
												"读取失败, 请重新读取卡", Toast.LENGTH_SHORT).show();
									}

								}

								@Override
								public void onFinish() {
									try {
										frameLayout.removeView(progress);
									} catch (Exception e) {
									}

								}
							},
							new MapHandler()));
			
			return;
		}
		Toast.makeText(this, "读取失败, 请重新贴卡", Toast.LENGTH_SHORT).show();
	}

	
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/**
	 * Returns 1 when there is no order or a TAC has been stored and sent, 0 when tranNo is "-1" or
	 * no matching TN is found offline, and otherwise -1 or checkTN's state. Example offline:
	 * tranNo "5" and applyTime "A" look for the entry "6&A" with setting.g_localTN at least 6.
	 */
	@SuppressLint("DefaultLocale")
	private int IsComplete(final String orderId, String applyTime,String tranNo, String []tnArray) {
		// An orderId of the text "null" means there is no order to complete.
		if (orderId.equals("null")) {
			return 1;
		}
		if (tranNo.equals("-1")) {
			return 0;
		}
		// A preferences file named after the order keeps its TAC across restarts until a resend
		// with mode true succeeds.
		SharedPreferences perferences = getSharedPreferences(orderId,Context.MODE_MULTI_PROCESS);
		String temp = perferences.getString("TAC", "");
		// 判断有本地保存的TAC密钥，如果存在，则继续上送一次
		if (temp != null && !temp.equals("")) {
			postTac("/do/confirm", orderId, temp, true);
			return 1;
		} else { // 密钥不存在时
			// With no NFC adapter or with NFC off, the card is not queried and the tnArray passed
			// in is searched instead.
			if (NfcAdapter.getDefaultAdapter(this) == null|| !NfcAdapter.getDefaultAdapter(this).isEnabled()){
				if (tnArray == null || tnArray.length == 0)
					return -1;
				// The loop stops one short of the end, so the last tnArray entry is never
				// compared.
				for (int i = 0; i < tnArray.length - 1; i++) {
					String tempTran = String.format("%d", (Integer.parseInt(tranNo) + 1));
					if ((tempTran + "&" + applyTime).equals(tnArray[i])&& setting.g_localTN >= (Integer.parseInt(tranNo)+ 1)) {
						SharedPreferences.Editor editor = perferences.edit();
						// The value is stored before posting, so the next call for this order
						// takes the resend branch above.
						editor.putString("TAC", "FFFFFFFE");
						editor.commit();
						// mode is false here, so success leaves the stored value in place; the
						// next read resends it with mode true, which clears the file.
						postTac("/do/confirm", orderId, "FFFFFFFE", false);
						return 1;
					}
				}
				return 0;

			} else {
				int nState = -1;
				// 流水号TN+1
				try {
					// Any exception, including one from a StandardPboc never built by a read,
					// yields state -1.
					nState = standardPboc.checkTN(Integer.parseInt(tranNo)+ 1, applyTime);
				} catch (Exception e) {
					nState = -1;

				}
				if (nState == 1) {
					SharedPreferences.Editor editor = perferences.edit();
					editor.putString("TAC", "FFFFFFFD");
					editor.commit();
					
					postTac("/do/confirm", orderId, "FFFFFFFD", false);
					return 1;
				}
				// States other than 1 are returned unchanged; the caller acts only on 0 and 1.
				return nState;
			}
		}
	}
	
	/**
	 * The Task from the latest StartRead; the readcard and readLog callbacks read their result
	 * from it.
	 */
	private Task task; 

	
	/**
	 * Handed to Task as its target; call reads the card and callback acts on the result, with the
	 * map field carrying the data between them.
	 */
	private Object readcard = new Object() {
		Map<String, Object> map = null;

		public boolean call(String parameter) {
			// A failed read leaves map null instead of the last card's data.
			map = null;
			try {
				map = standardPboc.readCard();
				// useNFC is put into the FreeActivity bundle later.
				map.put("useNFC",true);
			} catch (IOException e1) {
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Returns false when the read failed or yielded no fields, and callback then skips
			// onAccountReceived; a failed read is told with a toast.
			if (map == null || map.isEmpty())
				return false;
			else
				return true;
		}

		public void callback(String parameter) {
			boolean bResult = (Boolean)task.getP_result();
			// When call returned false for an empty but non-null map, no toast is shown.
			if(bResult)
				MainActivity.this.onAccountReceived(map);
			else if (map == null)
				Toast.makeText(MainActivity.this, "读取失败, 请重新贴卡", Toast.LENGTH_SHORT).show();
		}

	};
	
	/**
	 * Same flow as readcard but reads logs; onAccountReceived accepts such a map without
	 * ReadComplate only when readingType is 2.
	 */
	private Object readLog = new Object() {
		Map<String, Object> map = null;

		public boolean call(String parameter) {
			// A failed read leaves map null instead of the last card's data.
			map = null;
			try {
				map = standardPboc.readLog();
				map.put("useNFC",true);
			} catch (IOException e1) {
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (map == null || map.isEmpty())
				return false;
			else
				return true;
		}

		public void callback(String parameter) {
			boolean bResult = (Boolean)task.getP_result();
			if(bResult)
				MainActivity.this.onAccountReceived(map);
			else if (map == null)
				Toast.makeText(MainActivity.this, "读取失败, 请重新贴卡", Toast.LENGTH_SHORT).show();
		}

	};
	
	
	/**
	 * Sends the TAC right away and then every 3000 ms until the server reports success or replies
	 * "订单状态不正确。", or the activity is destroyed. Only when mode is true, meaning a stored TAC
	 * is being re-sent, is the order's preferences file cleared on success.
	 */
	private void postTac(String url, final String orderId, String tac,final boolean mode){
		// The same per-order file IsComplete reads, so a cleared file stops later resends for this
		// order.
		final SharedPreferences perferences = getSharedPreferences(orderId,Context.MODE_MULTI_PROCESS);
		final RequestParams params = new RequestParams();
		params.put("orderId", orderId);
		params.put("tac", tac);
		// One resend at a time: a newer one replaces the last, whose TAC stays stored for the next
		// read.
		if (this.timer != null)
			this.timer.cancel();
		// The task keeps this local reference, so it can still cancel its own timer after a later
		// postTac has replaced the field.
		final Timer timer = this.timer = new Timer();
		final String requestUrl = url;
		// Resend every 3 seconds until the server accepts the TAC
		TimerTask task = new TimerTask() {
            @Override
            public void run() {
            	
            	// Each tick sends a fresh request whether or not earlier ones have answered.
            	RestClient.get(RestClient.buildUrl(requestUrl), params,new HttpJsonHandler<Map<String, String>>(getBaseContext(),new HttpCallback<Map<String, String>>() {
				@Override
				public void onSuccess(Map<String, String> x) {
					if( "true".equals(x.get("success"))||x.get("data").toString().equals("订单状态不正确。")){
						if(mode){
							SharedPreferences.Editor editor = perferences.edit();
							editor.clear().commit();
						}
						timer.cancel();
					}
				}

				@Override
				public void onFinish() {
				}
			},new MapHandler()));

		}};
		// First send runs at once, then repeats every 3000 ms.
		timer.schedule(task,0,3000);
	}



	/**
	 * Returns the live image list right away; when it is empty, it starts a fetch whose results
	 * are appended later, so the caller's list fills in after the reply.
	 */
	public List<String> getAdlist() {
		if(tempArrList.isEmpty()){
			RequestParams params = new RequestParams();
			params.put("clientType", "1");
			RestClient.get(RestClient.buildUrl("/do/admin/apk/getActiveImages"), params,
					new HttpJsonHandler<List<Map<String,String>>>(getBaseContext(),new HttpCallback<List<Map<String,String>>>() {
			
						@Override
						public void onSuccess(List<Map<String,String>> x) {
							// urlArrList grows in step with tempArrList, so index i of both lists
							// describes the same entry.
							for (int i = 0; i < x.size(); i++) {
								tempArrList.add(x.get(i).get("imageUrl"));
								urlArrList.add(x.get(i).get("activeUrl"));
							}
							if(x.size()!=0){
								// Redraws only when the homepage is the current tab.
								if(currentFragment==homepageFragment)
									homepageFragment.reDrow();
							}
						}
			
						@Override
						public void onFinish() {
						}
					},new ListMapHandler(), false));
		}
		return tempArrList;
	}
	
	private Handler handler=new Handler();
	@SuppressLint("DefaultLocale")
	Runnable upGrade = new Runnable() {
		@Override
		public void run() {
			UpgradeManager.checkVersion(MainActivity.this, true);
			handler.removeCallbacks(upGrade);

		}
	};
	
	float serverVersion = 0;
	private List<String> tempArrList = new ArrayList<String>();
	public List<String> urlArrList = new ArrayList<String>();
	private class DownloadImageThread extends Thread{
		private String url;
		DownloadImageThread(String url){
			this.url = url;
		}
		@Override
		public void run() {
			try{
				// Works only when external storage is mounted; it creates the download directory
				// if missing and closes the opened stream.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					URL sanUrl = new URL(url);
					HttpURLConnection httpConnection = (HttpURLConnection)sanUrl.openConnection();
					httpConnection.connect();
					InputStream is = httpConnection.getInputStream();
					File file    = new File(Environment.getExternalStorageDirectory()+"/download");
					if(!file.exists())
						file.mkdir();
					is.close();
				}
			}catch(MalformedURLException e){
					e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		}
	}


}
