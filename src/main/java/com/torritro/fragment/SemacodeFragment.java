/*
 * Shows a fixed layout and, on every resume, sets the action bar title and a back action that
 * switches MainActivity to tab 2.
 */
package com.torritro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;

/*
 * 二维码：扫码下载本应用
 * */
public class SemacodeFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_semacode, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionbar(getString(R.string.fragment_semacode_title));
		// This runs on every resume and replaces whatever back action was set before. mContext
		// must be a MainActivity, or the click throws ClassCastException.
		setBackLisener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) mContext).setTabSelection(2);
			}
		});
	}
}
