/*
 * Shows road information loaded from the server in an expandable list. onCreateView finds the list
 * view. onViewCreated shows a cancelable progress dialog, resets the entry list and calls
 * getContentList, which adds each record's "lk" value to the list. Its onFinish then builds the
 * adapter, expands group 0 and dismisses the dialog, and onResume sets the title and a back action
 * that switches the main activity to tab 1.
 */
package com.torritro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.adapter.RoadInfoAdapter;
import com.torritro.foundation.base.handler.HttpCallback;
import com.torritro.foundation.base.handler.HttpJsonHandler;
import com.torritro.foundation.base.handler.ListMapHandler;
import com.torritro.foundation.dialog.NiftyDownload;
import com.torritro.foundation.http.RestClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoadInfoFragment extends BaseFragment {
	/**
	 * Text entries for the adapter; onSuccess appends to the list, and each time the view is
	 * created it is replaced by an empty one.
	 */
	private ArrayList<String> list;
	private RoadInfoAdapter riAdapter;
	private ExpandableListView listview;
	private NiftyDownload roadInfoProgress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_roadinfo, container, false);
		listview = (ExpandableListView) rootView.findViewById(R.id.list_raodinfo);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		roadInfoProgress = NiftyDownload.createDialog(mContext);
		roadInfoProgress.setCancelable(true);
		roadInfoProgress.setCancelButton();
		roadInfoProgress.show();
		
		// The list must exist before the request starts, because the success callback appends to
		// it.
		list = new ArrayList<String>();
		getContentList();
	}
	
	public void getContentList() {
		// No query parameters are sent with this request.
		RestClient.get(RestClient.buildUrl("/do/queryRoadInfo/"), null,
				new HttpJsonHandler<List<Map<String, String>>>(mActivity, new HttpCallback<List<Map<String, String>>>() {
					@Override
					public void onSuccess(List<Map<String, String>> lst) {
						// Appends one entry per record, in server order; a record without "lk"
						// adds null.
						for (int i = 0; i < lst.size(); i++) {
							// 插入数据
							list.add(lst.get(i).get("lk"));
						}
					}
					
					@Override
					public void onFinish() {
						// The adapter is built in onFinish rather than in onSuccess, so the list
						// view receives it even when onSuccess added nothing.
						riAdapter = new RoadInfoAdapter(mContext, list);
						listview.setAdapter(riAdapter);
						listview.expandGroup(0);
						// Guards the dismiss call, because the dialog may not have been created.
						if (roadInfoProgress != null) {
							roadInfoProgress.dismiss();
						}
					}
				}, new ListMapHandler()));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setActionbar(getString(R.string.fragment_roadinfo_title));
		// The back action casts mContext to MainActivity, so the host must be that activity, and
		// it selects tab 1 there.
		setBackLisener(new View.OnClickListener() {
			@Override 
			public void onClick(View arg0) {
				((MainActivity) mContext).setTabSelection(1);
			}
		});
	}
}
