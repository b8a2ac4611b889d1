/*
 * Shows a static receipt-check screen whose only logic is its action bar. onCreateView sets the
 * title and a back action that hides the keyboard before switching tabs, then inflates the layout.
 */
package com.torritro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;

/*
 * 发票查验
 * */
public class ReceiptFragment extends BaseFragment{
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container,  savedInstanceState);
		setActionbar(getString(R.string.fragment_receipt_title));
		setBackLisener(new View.OnClickListener() {
	    	public void onClick(View arg0) {
	    		//强行隐藏输入键盘
	    		View v = mActivity.getWindow().peekDecorView();
	    		if (v != null){
	    		    InputMethodManager inputmanger = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    		    inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    		}
				((MainActivity)mContext).setTabSelection(1);
			}
		});
		View view = inflater.inflate(R.layout.fragment_receipt, container, false);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
