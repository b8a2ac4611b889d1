/*
 * Base fragment that ties each subclass to its host activity and gives it shared helpers. onAttach
 * stores the host activity as context, activity and platform action bar. onActivityCreated then
 * looks up an optional R.id.layout banner and registers a NetChangeReceiver for connectivity
 * broadcasts, and onDestroy unregisters it. The receiver slides that banner in or out depending on
 * whether Wi-Fi or mobile data is connected, and tapping the banner opens the wireless settings
 * screen. Subclasses also get fragment replacement with back-stack support, a slide-in
 * notification, and a custom action bar whose buttons are created by setActionbar and armed by the
 * listener setters.
 */
package com.torritro.foundation.base;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gitonway.lee.niftynotification.lib.Configuration;
import com.gitonway.lee.niftynotification.lib.Effects;
import com.gitonway.lee.niftynotification.lib.NiftyNotificationView;
import com.torritro.f.R;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Fragment的基类
 *
 */
public class BaseFragment extends Fragment {
	private RadioGroup radioGroup;
	/**
	 * Defaults to the runtime subclass's simple name, so each subclass gets its own label without
	 * overriding anything.
	 */
	public String tag = getClass().getSimpleName();
	
	// 连网状态的布局
	protected LinearLayout layout;

	/**
	 * Created lazily in onActivityCreated and reused on later calls, then unregistered in
	 * onDestroy.
	 */
	protected NetChangeReceiver StateReceiver;

				
	private boolean mHasLoadedOnce=false;
	
	//ActionBar栏的元素定义
	public TextView actionBarTitle;
	/**
	 * Both stay null until setActionbar inflates the custom bar, which is why the listener setters
	 * check for null.
	 */
	public Button bt_back,bt_settings;
	
	// 上下文
	protected Context mContext;
	protected ActionBar mActionBar;
	// 焦点Activity
	protected FragmentActivity mActivity;
	
	protected Map<String, String>[] mMaps;
	
	private static long lastClickTime;
	
	// 响应的初始化动作
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mContext and mActivity hold the same object, the host activity returned by
		// getActivity().
		mContext = getActivity();
		mActivity = getActivity();
		// The platform getActionBar() returns null when the activity's theme has no action bar;
		// resetActionBar assumes a bar is present.
		mActionBar=getActivity().getActionBar();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//如果有连网状态的布局，就启动监听广播的动作
		try {
			// If getView() is null or the view is not a LinearLayout, the exception is swallowed
			// and no receiver is registered. If the layout merely lacks R.id.layout, layout
			// becomes null but the receiver is still registered, and it tolerates a null banner.
			layout= (LinearLayout)getView().findViewById(R.id.layout);
			//注册监听广播,监听手机网络状态
			IntentFilter filter = new IntentFilter();
			if(StateReceiver==null){
				StateReceiver = new NetChangeReceiver();
			}
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// Registered on the activity, and the matching unregister on the same activity is in
			// onDestroy.
			mActivity.registerReceiver(StateReceiver, filter);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 重置ActionBar
	 */
	public void resetActionBar(){
		// Drops tabs and custom-view mode, so the shared activity action bar returns to plain
		// standard navigation before another fragment configures it.
		mActionBar.removeAllTabs();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setDisplayShowCustomEnabled(false);
		mActionBar.show();
	}
	
	/**
	 *布局切换
	 * @param layid
	 * @param fragment
	 */
	protected void startFragment(int layid ,BaseFragment fragment, Bundle bundle) {
		// Replaces the contents of container layid with the fragment and records the transaction
		// on the back stack. Back then reverses it using the last two animation ids, which
		// setCustomAnimations uses as the pop animations.
		FragmentTransaction transaction = this.getFragmentManager()
				.beginTransaction();
		// 设置动画
		transaction.setCustomAnimations(R.anim.util_push_left_in,
				R.anim.util_push_left_out, R.anim.util_push_right_in,
				R.anim.util_push_right_out);
		// A null bundle leaves any arguments already on the fragment untouched.
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		transaction.replace(layid, fragment);
		//加入FragmentManage管理，可以用于退回到上一个栈
		transaction.addToBackStack(null);
		// commit() runs asynchronously and throws IllegalStateException if the host has already
		// saved its state.
		transaction.commit();
	}

	/**
	 * Returns a plain BaseFragment; being static, it is not overridden, so subclasses need their
	 * own factory to get their own type.
	 */
	public static BaseFragment newInstance(Bundle bundle) {
		BaseFragment fragment = new BaseFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	
	/**
	 * 弹出提示
	 * @param msg
	 */
	protected void showToast(String msg) {

		// Shows msg as a slide-in notification inside the host activity's R.id.toast_layout
		// container, with a display duration of 2000 and a view height of 70.
		Effects effect = Effects.slideIn;
		Configuration cfg = new Configuration.Builder()
				.setBackgroundColor(getString(R.color.white))
				.setTextColor(getString(R.color.amount_font))
				.setDispalyDuration(2000)
				.setViewHeight(70)
				.build();

		NiftyNotificationView.build(getActivity(), msg, effect,
				R.id.toast_layout,cfg).show();
	}
	
	/**
	 * 从后台到前台刷新页面
	 */
	public void onShow(){
		
	}

	/**
	 * 自定义的ActionBar
	 * @param name
	 */
	@SuppressLint("InflateParams")
	public void setActionbar(String name) {
		// The custom view fills the bar and is centred.
		ActionBar.LayoutParams layout=new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,Gravity.CENTER);
		
		// The view is inflated with no parent, so the MATCH_PARENT params above are what size it
		// once it is set as the custom view.
		View view=LayoutInflater.from(mContext).inflate(R.layout.util_action_bar, null);
		actionBarTitle = ((TextView)view.findViewById(R.id.title));
		bt_back = ((Button)view.findViewById(R.id.button_back));
		bt_settings = ((Button)view.findViewById(R.id.button_settings));
		
		mActivity.getActionBar().setCustomView(view,layout);
        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears every other display flag, which
        // hides the default title, home icon and up arrow.
        mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);  
        mActivity.getActionBar().setDisplayShowCustomEnabled(true);

        // Each call creates new buttons, so listeners set before a later setActionbar call are
        // lost; call the listener setters after this.
        actionBarTitle.setText(name);
	}
	
	/*
	 * 设置返回按钮事件
	 */
	public void setBackLisener(OnClickListener listener){
		// The button is made visible only when a listener is given; before setActionbar runs it is
		// null and the call does nothing.
		if(bt_back != null){
			bt_back.setVisibility(View.VISIBLE);
			bt_back.setOnClickListener(listener);
		}
	}
	/*
	 * 设置设置按钮事件
	 */
	public void setSettingsLisener(OnClickListener listener){
		if(bt_settings != null){
			bt_settings.setVisibility(View.VISIBLE);
			bt_settings.setOnClickListener(listener);
		}
	}
	
	
	//通过反射清除子FragmentManager的引用
	@Override
	public void onDetach() {
		super.onDetach();
		// Uses reflection to null the support Fragment's private mChildFragmentManager, so the
		// next attach starts without the previous child manager. If the field is not found or not
		// accessible, the catch blocks let detach complete normally.
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			new RuntimeException(e);
		} catch (IllegalAccessException e) {
			new RuntimeException(e);
		}
	}
	
	/**
	 * 返回输入项，默认为null
	 * @return
	 */
	public Map<String, String> commit(){
		// This default is for fragments without input; subclasses that collect input override it
		// to return their entries as a string map.
		return null;
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters on the same activity that onActivityCreated registered with.
		if (StateReceiver != null) {
			mActivity.unregisterReceiver(StateReceiver);
		}
	}
	
	/*
	 * 网络状态监听
	 */
	public class NetChangeReceiver extends BroadcastReceiver {
		private boolean state;
		/**
		 * Copied from the fragment's layout on every broadcast, so a banner that becomes available
		 * later is picked up.
		 */
		private LinearLayout net_layout;
		@Override
		public void onReceive(final Context context, Intent intent) {
			boolean Wifi = false;
			boolean Mobile = false;
			
			//监听改变时更改的部件
			net_layout = layout;
			if(net_layout != null){
				// The click listener is attached again on every broadcast, replacing the previous
				// one.
				net_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent();
							//判断手机系统的版本  2.3.3为10 或 2.3
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
								// Above API 10 the public ACTION_WIRELESS_SETTINGS action is used;
								// on 10 and below the settings component is named directly.
								intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
							} else {
								intent = new Intent();
								ComponentName comp = new ComponentName(
										"com.android.settings",
										"com.android.settings.WirelessSettings");
								intent.setComponent(comp);
								intent.setAction("android.intent.action.VIEW");
							}
							// Any failure to start settings, such as no matching activity, is
							// swallowed.
							context.startActivity(intent);
						} catch (Exception e) {
						}
					}
				});
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			State state = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).getState(); // 获取网络连接状态
			// Wi-Fi counts only in the CONNECTED state; CONNECTING or SUSPENDED count as offline.
			if (NetworkInfo.State.CONNECTED == state) { // 判断是否正在使用WIFI网络
				Wifi = true;
			}
			// A device without a mobile radio has no mobile network info; it counts as not connected.
			NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			state = mobile == null ? null : mobile.getState(); // 获取网络连接状态
			if (NetworkInfo.State.CONNECTED != state) { // 判断是否正在使用GPRS网络
				Mobile = false;
			} else if (NetworkInfo.State.CONNECTED == state) { // 判断是否正在使用GPRS网络
				Mobile = true;
			}
			// Example: Wi-Fi DISCONNECTED and mobile CONNECTED give Wifi false and Mobile true, so
			// the else branch hides the banner.
			if (!Wifi && !Mobile) {
				// 用于从顶端弹出或者隐藏提示部件的动画

				TranslateAnimation mShowAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				// Moves from one own-height above (-1.0) down to rest over 500 ms, so the banner
				// drops in from the top.
				mShowAction.setDuration(500);
				if(net_layout != null){
					net_layout.setAnimation(mShowAction);
					net_layout.setVisibility(View.VISIBLE);
				}
			} else {
				TranslateAnimation mHiddenAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
				// Mirrors the show animation, going from rest up to -1.0 of its own height before
				// the view is set GONE.
				mHiddenAction.setDuration(500);
				if(net_layout != null){
					net_layout.setAnimation(mHiddenAction);
					net_layout.setVisibility(View.GONE);
				}
			}
		}
	}
	
}
