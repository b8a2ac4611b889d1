/*
 * Shows the result of a card recharge: the amount paid, the new total (amount plus previous
 * balance), a frame animation, and one full-screen popup that is reused for a red-bag message, a
 * share prompt and a final summary. showRedBag and showShare post delayed runnables through the
 * shared handler. Each runnable fills the popup text, shows the popup over the action bar and sets
 * setting.bShowShare. Every onResume schedules timer01, which asks the hosting FreeActivity for a
 * red bag once both setting.g_isShared and setting.bShowShare are true. showFinal shows the
 * cumulative total and clears g_isShared. The popup is dismissed on pause, by the back key or by
 * its close image.
 */
package com.torritro.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.loopj.android.http.RequestParams;
import com.torritro.activity.FreeActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.handler.HttpCallback;
import com.torritro.foundation.base.handler.HttpJsonHandler;
import com.torritro.foundation.base.handler.MapHandler;
import com.torritro.foundation.http.RestClient;
import com.torritro.foundation.setting;
import com.torritro.foundation.util.Util;

import java.util.Map;

public class CompleteFragment extends BaseFragment {
	private TextView tvMoney,tvALLMoney,tv_line0,tv_line1;
	private Button bt_share;
	private PopupWindow mPopupWindow;
	private View popView;
	/**
	 * Single handler for every delayed runnable here, so onDestroy can drop all pending ones with
	 * one call.
	 */
	private final Handler handler = new Handler();
	private AnimationDrawable animationDrawable;
	private ImageView image_complete,img_btn_close,img_btn_back;
	RelativeLayout TipsContainer;
	/**
	 * The fragment's arguments, captured in onCreate. onShow reads AMOUNT and BALANCE from it, and
	 * the popup's back image writes fresh order fields into this same object.
	 */
	private Bundle bundle;
	
	public static BaseFragment newInstance(Bundle bundle) {
		return createInstance(bundle);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_complete, container,
				false);
		
		this.image_complete = (ImageView)view.findViewById(R.id.image_complete);
		this.tvMoney = (TextView)view.findViewById(R.id.tv_result_paymoney);
		this.tvALLMoney = (TextView)view.findViewById(R.id.tv_result_countmoney);
		this.bt_share = (Button)view.findViewById(R.id.bt_share);
		
		// Inflated once with no parent and shared by every prompt, so each show path overwrites
		// both text lines before displaying.
		this.popView = inflater.inflate(R.layout.fragment_complete_redbag, null);
		// Fills the screen, and the focusable flag lets the popup receive key events such as the
		// back key handled below.
		this.mPopupWindow = new PopupWindow(this.popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		this.mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.mPopupWindow.setFocusable(true);
		this.mPopupWindow.setOutsideTouchable(true);
		this.mPopupWindow.setTouchable(true);
		this.mPopupWindow.setAnimationStyle(R.style.pop_window_animation);
		
		this.tv_line0=(TextView) popView.findViewById(R.id.line_0);
		this.tv_line1=(TextView) popView.findViewById(R.id.line_1);
		this.img_btn_back=(ImageView) popView.findViewById(R.id.img_button_back);
		this.img_btn_close=(ImageView) popView.findViewById(R.id.button_close);
		
		TipsContainer = (RelativeLayout) popView.findViewById(R.id.parent);
		// Back key-down dismisses the popup. Returning false leaves the event unconsumed so other
		// handlers still see it.
		TipsContainer.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						mPopupWindow.dismiss();						
					}					
				}
				return false;
			}
		});
		
		this.bt_share.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("SdCardPath")
			public void onClick(View v) {
				// The share sheet is built only when Util.isFastDoubleClick reports this is not a
				// rapid repeat tap.
				if(!Util.isFastDoubleClick())
				{
					// ShareSDK is initialised on every tap, before the OnekeyShare dialog is
					// configured and shown.
					ShareSDK.initSDK(mContext);
					OnekeyShare oks = new OnekeyShare();
					oks.disableSSOWhenAuthorize();
					oks.setDialogMode();
					oks.setTitle("徽通卡可以空中充值啦~");
					oks.setTitleUrl("https://pay.example");
					oks.setText("我刚刚用\"ETC空中充值\"APP对我的安徽交通卡(ETC卡)进行了一笔充值，快来试一试~");
					oks.setImagePath("/sdcard/util_semacode.png");
					oks.setUrl("http://mp.weixin.qq.com/s?__biz=YOUR_BIZ_ID&mid=209510894&idx=1&sn=33d0c5732a2956b14b9c9935416cc40c&key=YOUR_KEY&ascene=7&uin=YOUR_UIN&devicetype=android-19&version=26020436&nettype=WIFI&pass_ticket=YOUR_PASS_TICKET");
					oks.setComment("空中平台已经上线：https://pay.example");
					oks.setSite("点击下载");
					oks.setSiteUrl("https://pay.example/download.jsp");
					oks.show(mContext);
				}
			}
		});
			
		this.img_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires the arguments to hold ECardNo; a missing key makes toString throw.
				RequestParams param = new RequestParams();
				param.put("ECardNo", bundle.get("ECardNo").toString());
				
				String url = RestClient.buildUrl("/do/queryUnCompleted");
				RestClient.get(url, param,new HttpJsonHandler<Map<String, String>>(mActivity,new HttpCallback<Map<String, String>>() {
					@Override
					public void onSuccess(Map<String, String> data) {
						// Server fields are stored under the keys onShow reads, so the next onShow
						// displays the returned incMoney as AMOUNT.
						bundle.putString("APPLYTIME", data.get("applyTime"));
						bundle.putString("AMOUNT", data.get("incMoney"));
						bundle.putString("orderId", data.get("orderId"));
						bundle.putString("activityNo", data.get("activityNo"));
						
						if ("110".equals(data.get("respCode"))) {

						}
					}
					@Override
					public void onFinish() {
						
					}
				},new MapHandler()));
			}
		});
		
		this.img_btn_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
	
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.bundle = getArguments();
	}
	
	/**
	 * Arguments are set before the fragment is attached, so onCreate can read them with
	 * getArguments.
	 */
	public static CompleteFragment createInstance(Bundle b) {
        CompleteFragment fragment = new CompleteFragment();
        fragment.setArguments(b);
        return fragment;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Closes the popup when the fragment pauses so the popup window does not remain on screen
		// while the fragment is paused.
		if(this.mPopupWindow.isShowing())
		{
			this.mPopupWindow.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A red-bag or share prompt still waiting for its second is not shown on a closed screen.
		this.handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including a return from the share screen, so timer01 re-checks the
		// share flags 500 ms later.
		this.handler.postDelayed(this.timer01, 500);
	}

	@Override
	public void onShow() {
		setActionbar(getString(R.string.fragment_complete_title));
		setBackLisener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		
		// Appends ".00" to the raw string, so "50" shows as "50.00"; a value that already has
		// decimals would show two fraction parts.
		this.tvMoney.setText(this.bundle.getString("AMOUNT") + ".00");
		// Sums both strings as doubles: AMOUNT "50" and BALANCE "12.5" give "62.5". A missing or
		// non-numeric value throws.
		this.tvALLMoney.setText(String.valueOf(Double.valueOf(this.bundle.getString("AMOUNT")) + Double.valueOf(this.bundle.getString("BALANCE"))));
		
		// The image's background must be an AnimationDrawable, otherwise the cast throws.
		this.animationDrawable = (AnimationDrawable) this.image_complete.getBackground();  
		this.animationDrawable.start(); 
	}
	
	public void showFinal()
	{
		// With setting.g_redbag at 5, the first line reads "恭喜您累计获得" followed by a newline and
		// "5元红包".
		this.tv_line0.setText(String.format("恭喜您累计获得\n%d元红包", setting.g_redbag));
		this.tv_line1.setText("");
		this.bt_share.setVisibility(View.GONE);
		this.img_btn_back.setVisibility(View.VISIBLE);
		// Anchored to the action bar's custom view and shifted up by the bar's height, so the
		// popup starts at the bar's top edge.
		this.mPopupWindow.showAsDropDown(mActionBar.getCustomView(), 0, -mActionBar.getHeight());
		this.mPopupWindow.update();
		// Clearing the flag stops timer01 from requesting another red bag on later resumes.
		setting.g_isShared = false;
	}
	
	public void showRedBag()
	{
		// Shows the red-bag popup one second later via timer_redbag; onDestroy cancels it if the
		// fragment goes first.
		this.handler.postDelayed(this.timer_redbag, 1000);
	}
	
	public void showShare()
	{
		this.handler.postDelayed(this.timer_share, 1000);
	}
	
	private Runnable timer_redbag = new Runnable() {
		
		@Override
		public void run() {
			tv_line0.setText(String.format("您已获得%d元红包", setting.g_redbag));
			tv_line1.setText("");
			mPopupWindow.showAsDropDown(mActionBar.getCustomView(), 0, -mActionBar.getHeight());
			mPopupWindow.update();
			// Marks that a prompt was shown. Once setting.g_isShared is also true, the next
			// timer01 run requests the red bag.
			setting.bShowShare = true;
		}
	};
	  
	private Runnable timer_share = new Runnable() {
		
		@Override
		public void run() {
			tv_line0.setText("充值完成");
			tv_line1.setText("首次分享可得红包");
			mPopupWindow.showAsDropDown(mActionBar.getCustomView(), 0, -mActionBar.getHeight());
			mPopupWindow.update();
			setting.bShowShare = true;
		}
	};
	
	private Runnable timer01 = new Runnable() {
		
		@Override
		public void run() 
		{			
			// Both flags must be true. The cast requires the hosting activity to be a
			// FreeActivity.
			if(setting.g_isShared && setting.bShowShare)
			{
				((FreeActivity)mActivity).getRedBag("2", true);	
			}
		}
	};
}
