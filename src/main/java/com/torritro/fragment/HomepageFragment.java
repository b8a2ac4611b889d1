/*
 * Builds the home screen: an auto-advancing banner at the top and a grid of shortcut icons below.
 * onCreateView wires the banner to the ad list held by MainActivity and opens a browser for a
 * tapped banner whose URL is not blank. onActivityCreated then builds the grid items, and each
 * item's click listener switches MainActivity to another tab. reDrow restarts the banner with
 * whatever ad list MainActivity holds at that moment, so calling it picks up a changed list.
 */
package com.torritro.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.adapter.GridAdapter;
import com.torritro.foundation.bean.Item_Bean;
import com.torritro.foundation.view.MyAdGallery;

import java.util.ArrayList;

/*
 * 首页
 * */
public class HomepageFragment extends BaseFragment{
	private GridView gridview;
	private MyAdGallery ad;/*定义广告栏对象*/
	private LinearLayout ovalLayout;/*定义焦点布局对象*/
	
	int[] imageResIds = new int[] {R.drawable.util_ad};/*定义图片素材*/
	private ArrayList<Item_Bean> itemList;
	private FragmentManager fragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_homepage, container, false);
		fragmentManager = mActivity
				.getSupportFragmentManager();
		/*初始化控件信息*/
		gridview = (GridView) view.findViewById(R.id.grid);
		ad = (MyAdGallery) view.findViewById(R.id.adgallery);
		ovalLayout =  (LinearLayout) view.findViewById(R.id.ovalLayout);
		/*调用封装好的滑动广告栏对象的start方法*/
		ad.start(mContext, ((MainActivity)mContext).getAdlist(), imageResIds, 3000, ovalLayout, R.drawable.util_focused, R.drawable.util_normal);
		//自定义短按监听事件
		ad.setMyOnItemClickListener(new MyAdGallery.MyOnItemClickListener() {
			@Override
			public void onItemClick(int curIndex) {
				//如果链接不为空则调系统程序发起浏览器请求
				if(((MainActivity)mActivity).urlArrList.isEmpty())return;
				// curIndex indexes urlArrList directly, so banner positions must line up with that
				// list; an index past its end throws IndexOutOfBoundsException.
				String urisString = ((MainActivity)mActivity).urlArrList.get(curIndex);
				// A null, empty or whitespace-only entry does nothing, so a banner without a link
				// simply ignores the tap.
				if(urisString!=null && !urisString.trim().equals("")){
					Uri uri = Uri.parse(urisString);
					// ACTION_VIEW lets the system pick the app that handles the URI, usually a
					// browser for http links.
					Intent it = new Intent(Intent.ACTION_VIEW,uri);
					mContext.startActivity(it);
				}
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so gridview is already set when the adapter is attached.
		initItems();
	    gridview.setAdapter(new GridAdapter(mContext, itemList));
	}
	
	/**
	 * Adds six items in a fixed order; every listener casts mContext to MainActivity and switches
	 * its tab.
	 */
	private void initItems() {
		itemList = new ArrayList<Item_Bean>();
		Item_Bean kpcz = new Item_Bean();
		kpcz.setIcon_Rid(R.drawable.fragment_homepage_recharge_1);
		// The first two items both open tab index 0 and differ only in the readingType they set, 0
		// here and 1 for the next item.
		kpcz.setListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//开票充值判定为充值类
				((MainActivity)mContext).setTabSelection(0);
				((MainActivity)mContext).readingType = 0;
	    	}
		});
		itemList.add(kpcz);
		
		Item_Bean yecx = new Item_Bean();
		yecx.setIcon_Rid(R.drawable.fragment_homepage_recharge_2);
		yecx.setListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//余额查询

				((MainActivity)mContext).setTabSelection(0);
				((MainActivity)mContext).readingType = 1;
				//判定为非充值类
	    	}
		});
		itemList.add(yecx);
		
		// The remaining four items each select one fixed tab index: 3, 4, 5 and 2 in turn, without
		// touching readingType.
		Item_Bean cpjs = new Item_Bean();
		cpjs.setIcon_Rid(R.drawable.fragment_homepage_product);
		cpjs.setListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((MainActivity)mContext).setTabSelection(3);
  	    	}
		});
		itemList.add(cpjs);
		
		Item_Bean fwwd = new Item_Bean();
		fwwd.setIcon_Rid(R.drawable.fragment_homepage_outlets);
		fwwd.setListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((MainActivity)mContext).setTabSelection(4);
			}
		});
		itemList.add(fwwd);
		
		Item_Bean sslk = new Item_Bean();
		sslk.setIcon_Rid(R.drawable.fragment_homepage_roadinfo);
		sslk.setListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((MainActivity)mContext).setTabSelection(5);
	    	}
		});
		itemList.add(sslk);
		
		Item_Bean item_service = new Item_Bean();
		item_service.setIcon_Rid(R.drawable.fragment_homepage_service);
		item_service.setListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((MainActivity)mContext).setTabSelection(2);
	    	}
		});
		itemList.add(item_service);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // The title and settings listener are set on each resume, as the home tab is shown again
	    // after the other tabs.
	    setActionbar(getString(R.string.fragment_homepage_title));
	    setSettingsLisener(new View.OnClickListener() {
	    	public void onClick(View arg0) {
	    		((MainActivity)mContext).setTabSelection(2);
	    	}
		});
	}
	
	/**
	 * Calls start with the same arguments as onCreateView but reads getAdlist afresh; it needs
	 * onCreateView to have run first, since ad is null until then.
	 */
	public void reDrow(){
		ad.start(mContext, ((MainActivity)mContext).getAdlist(), imageResIds, 3000, ovalLayout, R.drawable.util_focused, R.drawable.util_normal);
	}
}
