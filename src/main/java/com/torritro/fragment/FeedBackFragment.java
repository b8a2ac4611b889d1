/*
 * Collects user feedback (content, name, phone, email) and sends it to the server. A text watcher
 * shows how many of 200 characters remain. Commit first checks for an active network, then
 * validates the fields in order and marks only the first failing one. When every field passes, it
 * shows a non-cancelable progress dialog and sends the four values as a GET request. Success shows
 * a confirmation dialog and clears the form. The dialog's button and the action-bar back both
 * switch MainActivity to tab 2.
 */
package com.torritro.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.handler.HttpCallback;
import com.torritro.foundation.base.handler.HttpJsonHandler;
import com.torritro.foundation.base.handler.MapHandler;
import com.torritro.foundation.dialog.NiftyDialog;
import com.torritro.foundation.dialog.NiftyDownload;
import com.torritro.foundation.http.RestClient;
import com.torritro.foundation.util.Util;

import java.util.Map;

public class FeedBackFragment extends BaseFragment{
	private EditText edt_content,edt_name,edt_phone,edt_mail;
	private Button bt_commit;
	private TextView edt_content_size;
	/**
	 * Snapshots of the field texts taken at commit time, then sent as the request parameters.
	 */
	private String content,name,phoneNum,mailAddress;
	private int size;
	/**
	 * Shared with messageId: both are set just before each confirmDialog call to pick its string
	 * resources.
	 */
	private int titleId;
	private int messageId;
	private NiftyDownload progressDialog = null;
	NiftyDialog dialogBuilder=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		View view = inflater.inflate(R.layout.fragment_feedback, container,false);
		init(view);		
		this.edt_content.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the latest text so afterTextChanged can compute the remaining count.
				temp = s;		
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Remaining is 200 minus the length, so 150 characters show "50". Past 200 the
				// result is negative and the label keeps its last non-negative value.
				size = 200 - (temp.length());
				if(size>=0){
					edt_content_size.setText(""+(200 - (temp.length())));
				}
			}
		});
		
		this.bt_commit.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// With no active network, only a notice dialog appears and no request is made.
				if(!isNetworkConnected(mContext)){
					dialogBuilder=NiftyDialog.getInstance(mContext);
					 titleId = R.string.feedback_title_netState;
					 messageId = R.string.feedback_message_netState;
					confirmDialog(dialogBuilder,titleId,messageId);
				}else{
					content = edt_content.getText().toString();
					name = edt_name.getText().toString();
					phoneNum = edt_phone.getText().toString();
					mailAddress = edt_mail.getText().toString();
					// Order is content, name, phone, email presence, then email format; only the
					// first failing field gets an error.
					if(content.trim().equals("") || content==null){
						edt_content.setError(getString(R.string.fragment_feedback_no_input));
					}else if(name.trim().equals("") || name==null){
						edt_name.setError(getString(R.string.fragment_feedback_no_name));
					}else if(phoneNum.trim().equals("") || phoneNum==null){
						edt_phone.setError(getString(R.string.fragment_feedback_no_phone));
					}else if(mailAddress.trim().equals("") || mailAddress==null){
						edt_mail.setError(getString(R.string.fragment_feedback_no_mail));
					}else if(!Util.isMailAddress(mailAddress.trim())){
						edt_mail.setError(getString(R.string.fragment_feedback_wrong_mail));
					}else{
						progressDialog=NiftyDownload.createDialog(mContext);
						// Non-cancelable, so the user cannot dismiss it while the request runs.
						// onFinish cancels it, whether the request succeeded or failed.
						progressDialog.setCancelable(false);
						progressDialog.setTitile("提交");
						progressDialog.show();
						
						RequestParams param = new RequestParams();
						param.put("adContent", content);
						param.put("contacts", name);
						param.put("contactWay", phoneNum);
						param.put("contactEmail", mailAddress);
						
						String URL = "/do/payext/addPayExtAdvice/";
						RestClient.get(RestClient.buildUrl(URL), param, new HttpJsonHandler<Map<String, String>>(mActivity,new HttpCallback<Map<String, String>>() {
							@Override
							public void onSuccess(Map<String, String> data) {
								progressDialog.cancel();
								dialogBuilder=NiftyDialog.getInstance(mContext);
								titleId = R.string.feedback_title_dialog;
								messageId = R.string.feedback_content_dialog;
								confirmDialog(dialogBuilder,titleId,messageId);
								// The form is cleared only on success, so a failed request leaves
								// the input in place for another try.
								edt_content.setText(null);
								edt_name.setText(null);
								edt_phone.setText(null);
								edt_mail.setText(null);
							}
							
							@Override
							public void onFinish() {
								progressDialog.cancel();
							}
						},new MapHandler()));							 					
					}
				}
			}
		});		
		return view;		
	}
		
	//初始化输入视图
	private void init(View v){
		this.edt_content = (EditText)v.findViewById(R.id.et_content_feedback);//反馈内容
		this.edt_name = (EditText)v.findViewById(R.id.et_name_feedback);//姓名
		this.edt_phone = (EditText)v.findViewById(R.id.et_number_feedback);//电话
		this.edt_mail = (EditText)v.findViewById(R.id.et_mail_feedback);//邮箱
		this.bt_commit = (Button)v.findViewById(R.id.bt_commit_feedback);//提交反馈
		this.edt_content_size = (TextView)v.findViewById(R.id.tv_feedback_textsize);//可输入字数提示tv
	}
	
	//提示确认框
	private void confirmDialog(final NiftyDialog dialogBuilder,int title,int content){
		// One-button dialog. Confirming dismisses it and requires mContext to be a MainActivity
		// for the tab switch.
		dialogBuilder.withTitle(getString(title)).withMessage(getString(content)).withButton1Text("确认")
		.withMessageColor("#b0b0b0").setButton1Click(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				dialogBuilder.dismiss();
				((MainActivity)mContext).setTabSelection(2);	//切换到“我的”界面
			}
		}).show();
	}
	
	//检查当前是否有可用网络
	private boolean isNetworkConnected(Context context) {
	   	// Any non-null active network info counts as connected; a null context yields false.
	   	boolean isConnectivity = false;
		if (context != null) 
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null)
				isConnectivity = true;
		}
		return isConnectivity;
	}	
	
	@Override
	public void onResume() {
		super.onResume();		
		setActionbar(getResources().getString(R.string.fragment_feedback_title));
		setBackLisener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)mContext).setTabSelection(2);//跳转到“我的”tab
				// peekDecorView returns null if the window has no decor yet, and then the keyboard
				// is left as it is.
				View view = mActivity.getWindow().peekDecorView();
			    if (view != null)
			    {
			        InputMethodManager inputmanger = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			    }
			}	
		});
	}
		
	
	/**
	 * Only calls super; the progress and notice dialogs are not closed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
