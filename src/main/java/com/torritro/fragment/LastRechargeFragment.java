/*
 * Shows the details of the most recent top-up, taken from the fragment's arguments, and offers two
 * actions. The write-card button hands control back to the host activity through NextClickListener
 * with code 1 and an empty map. The refund-cancel button, shown only when the arguments'
 * activityNo is "1", sends the encoded order id to /do/bankCancle and, when the reply carries a
 * success flag, shows a dialog whose button finishes the activity. Arguments are read in onCreate,
 * so onCreateView relies on them being set through createInstance or newInstance.
 */
package com.torritro.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.torritro.activity.FreeActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.handler.HttpCallback;
import com.torritro.foundation.base.handler.HttpJsonHandler;
import com.torritro.foundation.base.handler.MapHandler;
import com.torritro.foundation.base.inter.NextClickListener;
import com.torritro.foundation.dialog.NiftyDialog;
import com.torritro.foundation.http.RestClient;
import com.torritro.foundation.util.Util;

import java.util.HashMap;
import java.util.Map;

/*
 * 最近一次充值信息
 * */
public class LastRechargeFragment extends BaseFragment {
	private TextView tv_balance;
	private TextView tv_cardno;
	private TextView tv_licence;
	private TextView tv_owner;
	private TextView tv_time;
	private Button bt_writecard;
	private Button bt_bankCancel;
	/**
	 * Arguments captured in onCreate; they must hold BALANCE, ECardNo, LICENCE, OWNER, AMOUNT and
	 * APPLYTIME, since each is read with toString() and a missing key throws NullPointerException.
	 */
	private Bundle bundle;
	private TextView tv_amount;

	public static BaseFragment newInstance(Bundle bundle) {
		return createInstance(bundle);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_last_recharge,
				container, false);
		
		findViews(view);
		tv_balance.setText(bundle.get("BALANCE").toString());
		tv_cardno.setText(bundle.get("ECardNo").toString());
		tv_licence.setText(bundle.get("LICENCE").toString());
		tv_owner.setText(bundle.get("OWNER").toString());
		// A fixed ".00" suffix is appended, so the amount is expected as a whole number; an AMOUNT
		// of 150 displays as 150.00.
		tv_amount.setText(bundle.get("AMOUNT").toString() + ".00");
		tv_time.setText(bundle.get("APPLYTIME").toString());
		
		bt_writecard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isFastDoubleClick filters rapid repeat taps, so the host activity is not told
				// twice.
				if (!Util.isFastDoubleClick()) {
					bt_bankCancel.setBackgroundColor(Color.GRAY);
					// The host activity must implement NextClickListener; otherwise this cast
					// throws ClassCastException.
					NextClickListener activity = (NextClickListener) mActivity;
					activity.ItemClick(1, new HashMap<String, String>());
				}
			}
		});
		
		bt_bankCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Util.isFastDoubleClick()){
					// Greyed at once as feedback; the request's onFinish callback in bankCancel
					// puts the normal background back.
					bt_bankCancel.setBackgroundColor(Color.GRAY);
					bankCancel();
				}
			}
		});
		// A missing or different activityNo hides both the spacer and the cancel button; calling
		// equals on the literal avoids a null check.
		if(!"1".equals(bundle.get("activityNo"))){
			view.findViewById(R.id.bt_space).setVisibility(View.GONE);
			bt_bankCancel.setVisibility(View.GONE);
		}
		return view;
	}

	void findViews(View view) {
		tv_balance = (TextView) view.findViewById(R.id.tv_balance);
		tv_cardno = (TextView) view.findViewById(R.id.tv_cardno);
		tv_licence = (TextView) view.findViewById(R.id.tv_licence);
		tv_owner = (TextView) view.findViewById(R.id.tv_owner);
		tv_amount = (TextView) view.findViewById(R.id.tv_amount);
		tv_time = (TextView) view.findViewById(R.id.tv_time);
		bt_writecard = (Button) view.findViewById(R.id.bt_writecard);
		bt_bankCancel = (Button) view.findViewById(R.id.bt_bankCancle);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, before onCreateView runs, so the views can be filled from it.
		bundle = this.getArguments();
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionbar(getString(R.string.fragment_lastrecharge_title));
		setBackLisener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((FreeActivity) mContext).onBackPressed();
			}
		});
	}

	public static LastRechargeFragment createInstance(Bundle bundle) {
		LastRechargeFragment fragment = new LastRechargeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	private void bankCancel(){
		// The order id is encoded by FreeActivity before sending, so this call only works when the
		// fragment is hosted in a FreeActivity.
		String strOrderId = ((FreeActivity)mActivity).encodeOrderId(bundle.getString("orderId"));
		RequestParams params = new RequestParams();
		params.put("orderId", strOrderId);

		RestClient.get(RestClient.buildUrl("/do/bankCancle"), params, new HttpJsonHandler<Map<String,String>>(mContext,new HttpCallback<Map<String,String>>(){
			public void onSuccess(Map<String, String> x) {
				// MapHandler turns the reply into a string map; only the string "true" under
				// success counts, and anything else leaves the screen unchanged.
				if("true".equals(x.get("success"))){
					showResult();
				}
			}
			public void onFinish() {
				//请求结束后恢复按钮背景
				bt_bankCancel.setBackgroundResource(0);
				bt_bankCancel.setBackgroundResource(R.drawable.button04);
			}
		},new MapHandler()));
	}
	
	private void showResult() {
		final NiftyDialog dialogBuilder = NiftyDialog.getInstance(mContext);
		dialogBuilder.withTitle("提交成功")
				.withMessage(
						"退款申请已提交，充值金额将在7个工作日之内退还到消费账户中。")
				.withMessageColor("#b0b0b0").withButton1Text("返回主页")
				.setButton1Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogBuilder.dismiss();
						// Closing the dialog also finishes the host activity, ending the whole
						// flow rather than returning to a previous fragment.
						mActivity.finish();
					}
		}).show();
	}
}
