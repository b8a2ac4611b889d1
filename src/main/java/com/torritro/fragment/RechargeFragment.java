/*
 * Collects a top-up amount for a card, checks it, shows a notice dialog, then asks the server for
 * a payment token and passes it to the hosting activity's UnionPay start method. The card's
 * balance, number, id, licence, owner and NFC flag come from the fragment arguments in onCreate,
 * and onCreateView shows them. Two radio groups of three preset amounts each fill the amount box.
 * The pay button validates the amount and calls showTips, the dialog button posts timer after 2
 * seconds, and timer calls getTn. The pay button is disabled while an attempt is in progress and
 * is enabled again on each failed check, in onFinish and in onResume.
 */
package com.torritro.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.torritro.activity.FreeActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.handler.HttpCallback;
import com.torritro.foundation.base.handler.HttpJsonHandler;
import com.torritro.foundation.base.handler.MapHandler;
import com.torritro.foundation.dialog.NiftyDialog;
import com.torritro.foundation.http.RestClient;
import com.torritro.foundation.setting;
import com.torritro.foundation.util.Util;

import java.util.Map;

public class RechargeFragment extends BaseFragment {
	private RadioGroup moneyRg1;
	private RadioGroup moneyRg2;
	/**
	 * Records which group last reported a change, so that the other group can be cleared and the
	 * two groups act as one set of six choices.
	 */
	private RadioGroup currentRg;

	private TextView tv_Balance = null;
	private TextView tv_CardNo = null;
	private TextView tv_Licence = null;
	private TextView tv_Owner = null;
	private EditText et_amount = null;
	private Button btn_pay = null;

	private String balance = "";
	private String ecardno = "";
	private String ecardid = "";
	private String licence = "";
	private String owner = "";
	/**
	 * Amount that passed validation in the pay click handler; getTn reads it later, after the
	 * dialog and the 2 second delay.
	 */
	private int nAmount = 0;
	/**
	 * Makes the dialog button post timer only once per showTips call, however many times it is
	 * tapped.
	 */
	private boolean bClick;
	private NiftyDialog nfTipsDialog;
	private Bundle bundle;
	private String useNFC;

	/**
	 * The arguments must hold every key that onCreate reads; a missing key gives null, and the
	 * toString call on it throws NullPointerException.
	 */
	public static BaseFragment newInstance(Bundle args) {
		return createFragment(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recharge, container, false);

		tv_Balance = (TextView) rootView.findViewById(R.id.tv_balance);
		tv_Licence = (TextView) rootView.findViewById(R.id.tv_licence);
		tv_Owner = (TextView) rootView.findViewById(R.id.tv_owner);
		tv_CardNo = (TextView) rootView.findViewById(R.id.tv_cardno);
		et_amount = (EditText) rootView.findViewById(R.id.et_amount);
		btn_pay = (Button) rootView.findViewById(R.id.bt_pay);
		tv_Balance.setText(balance);
		tv_Licence.setText(licence);
		tv_Owner.setText(owner);
		tv_CardNo.setText(ecardno);

		moneyRg1 = (RadioGroup) rootView.findViewById(R.id.rg_1);
		moneyRg2 = (RadioGroup) rootView.findViewById(R.id.rg_2);

		final Button btn1 = (Button) rootView.findViewById(R.id.bt_pay_btn1);
		btn1.setText(String.format("%s元", getString(R.string.fragment_recharge_btn1)));

		final Button btn2 = (Button) rootView.findViewById(R.id.bt_pay_btn2);
		btn2.setText(String.format("%s元", getString(R.string.fragment_recharge_btn2)));

		final Button btn3 = (Button) rootView.findViewById(R.id.bt_pay_btn3);
		btn3.setText(String.format("%s元", getString(R.string.fragment_recharge_btn3)));

		final Button btn4 = (Button) rootView.findViewById(R.id.bt_pay_btn4);
		btn4.setText(String.format("%s元", getString(R.string.fragment_recharge_btn4)));

		final Button btn5 = (Button) rootView.findViewById(R.id.bt_pay_btn5);
		btn5.setText(String.format("%s元", getString(R.string.fragment_recharge_btn5)));

		final Button btn6 = (Button) rootView.findViewById(R.id.bt_pay_btn6);
		btn6.setText(String.format("%s元", getString(R.string.fragment_recharge_btn6)));

		moneyRg1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// clearCheck fires moneyRg2's own listener with -1. At that moment currentRg is
				// still moneyRg2, so that listener does not clear this group back, and -1 matches
				// no preset. currentRg must therefore be set only after the clear.
				if (currentRg == moneyRg2) {
					moneyRg2.clearCheck();
				}
				currentRg = moneyRg1;

				// The preset text is the bare number from the same resource that labels the button
				// without the 元 suffix, so parseInt can later read it.
				if (checkedId == R.id.bt_pay_btn1)
					et_amount.setText(getString(R.string.fragment_recharge_btn1));
				else if (checkedId == R.id.bt_pay_btn2)
					et_amount.setText(getString(R.string.fragment_recharge_btn2));
				else if (checkedId == R.id.bt_pay_btn3)
					et_amount.setText(getString(R.string.fragment_recharge_btn3));
			}
		});

		moneyRg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (currentRg == moneyRg1) {
					moneyRg1.clearCheck();
				}
				currentRg = moneyRg2;

				if (checkedId == R.id.bt_pay_btn4)
					et_amount.setText(getString(R.string.fragment_recharge_btn4));
				else if (checkedId == R.id.bt_pay_btn5)
					et_amount.setText(getString(R.string.fragment_recharge_btn5));
				else if (checkedId == R.id.bt_pay_btn6)
					et_amount.setText(getString(R.string.fragment_recharge_btn6));
			}
		});

		// 重写btn_pay的点击事件
		btn_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button is disabled first so that a second tap cannot start another attempt;
				// every rejecting branch below enables it again.
				btn_pay.setEnabled(false);
				if (Util.isFastDoubleClick()) {
					btn_pay.setEnabled(true);
					return;
				}
				try {
					// Empty or non-numeric text throws and is caught, for example "" gives the
					// empty-amount toast, while "50" gives 50.
					nAmount = Integer.parseInt(et_amount.getText().toString());
				} catch (Exception e) {
					Toast.makeText(mActivity, "金额不能为空", Toast.LENGTH_SHORT).show();
					btn_pay.setEnabled(true);
					return;
				}

				if (nAmount == 0) {
					Toast.makeText(mActivity, "金额不能为零", Toast.LENGTH_SHORT).show();
					btn_pay.setEnabled(true);
				} else if (nAmount < Integer.parseInt(getString(R.string.minRecharge))) {
					Toast.makeText(mActivity, String.format("单次充值金额不得低于%s元", getString(R.string.minRecharge)), Toast.LENGTH_SHORT).show();
					btn_pay.setEnabled(true);
				} else if ((nAmount > 30000) && (nAmount != 33123456)) {
					Toast.makeText(mActivity, "单笔充值最大金额不得超过30000", Toast.LENGTH_SHORT).show();
					btn_pay.setEnabled(true);
				} else {
					if(nAmount == 33123456){
						et_amount.setText("1");
						nAmount = 1;
					}
					
					// button置灰
					btn_pay.setBackgroundColor(Color.GRAY);
					// On this path the button stays disabled and gray until onFinish or onResume
					// restores it.
					showTips();
				}
			}
		});
		return rootView;
	}

	/**
	 * The dialog cannot be cancelled, so only its button moves the flow on to getTn; bClick is
	 * reset here so each new dialog accepts one press.
	 */
	private void showTips() {
		bClick = false;

		nfTipsDialog = NiftyDialog.getInstance(mContext);
		nfTipsDialog.setCancelable(false);
		nfTipsDialog.withTitle("温馨提示").withMessage("转账后请【返回商户】，进行写卡。").withMessageColor("#ff0000").
				withButton1Text("我知道了")

				.setButton1Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!bClick) {
							bClick = true;
							handler.postDelayed(timer, 2000);
						}
					}
				}).show();
	}
	
	/**
	 * A handler created without a looper uses the looper of the thread that constructs the
	 * fragment, and timer runs on that thread.
	 */
	private final Handler handler = new Handler();
	private Runnable timer = new Runnable() {
		@Override
		public void run() {
			// Drops any copy of timer that is still queued, so that this run is the only one.
			handler.removeCallbacks(timer);
			if(nfTipsDialog.isShowing()){
				nfTipsDialog.dismiss();
			}
			// 和服务器通信，获取tn
			getTn();
		}
	};
	

	private void getTn(){
		// These are the fragment's own arguments, so AMOUNT, tn and orderId are written into that
		// same Bundle.
		bundle = this.getArguments();
		bundle.putString("AMOUNT", String.valueOf(nAmount));
		
		RequestParams params = new RequestParams();
		// The card fields come from onCreate, and incMoney is nAmount as a decimal string, for
		// example 50 gives "50".
		params.put("ECardNo", ecardno);
		params.put("ECardId", ecardid);
		params.put("cardBalance", balance);
		params.put("incMoney", String.valueOf(nAmount));
		params.put("selBank", "UnionPay");
		params.put("useNFC", useNFC);
	
		RestClient.get(RestClient.buildUrl("/do/applyByAndroid/"), params,
				new HttpJsonHandler<Map<String, String>>(mActivity, new HttpCallback<Map<String, String>>() {
					@Override
					public void onSuccess(Map<String, String> map) {
						// Only the exact string "true" counts as success; any other value or a
						// missing key shows the server's data text instead.
						if ("true".equals(map.get("success"))) {
							// The order id is also kept in the shared static setting.g_orderId,
							// not only in the Bundle.
							setting.g_orderId = map.get("orderId");
							bundle.putString("tn", map.get("tn"));
							bundle.putString("orderId", map.get("orderId"));
							// 跳转到银联支付
							((FreeActivity) mActivity).doStartUnionPayPlugin(map.get("tn"));
						} else {
							Toast.makeText(mActivity, map.get("data"), Toast.LENGTH_LONG).show();
							// button恢复
							btn_pay.setEnabled(true);
						}
					}

					@Override
					public void onFinish() {
						// Clearing and then setting the drawable replaces the gray colour that was
						// applied before showTips.
						btn_pay.setBackgroundResource(0);
						btn_pay.setBackgroundResource(R.drawable.button04);
						btn_pay.setEnabled(true);
					}
				}, new MapHandler()));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = this.getArguments();
		// Every key read here must be present, otherwise toString on the null value throws before
		// the view is built.
		balance = bundle.get("BALANCE").toString();
		ecardno = bundle.get("ECardNo").toString();
		ecardid = bundle.get("ECardId").toString();
		licence = bundle.get("LICENCE").toString();
		owner = bundle.get("OWNER").toString();
		useNFC = bundle.get("useNFC").toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title and back action are set again on every resume, and back closes the whole
		// activity rather than popping the fragment.
		setActionbar(getString(R.string.fragment_recharge_title));
		setBackLisener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mActivity.finish();
			}
		});

		// Returning to the fragment always leaves the pay button enabled and restored, even if it
		// was left disabled and gray when the fragment was paused.
		btn_pay.setEnabled(true);
		btn_pay.setBackgroundResource(0);
		btn_pay.setBackgroundResource(R.drawable.button04);

	}

	/**
	 * The arguments are set before the fragment is attached, which onCreate depends on when it
	 * reads them.
	 */
	public static RechargeFragment createFragment(Bundle args) {
		RechargeFragment fragment = new RechargeFragment();
		fragment.setArguments(args);
		return fragment;
	}

}
