/*
 * Lists four products in a ListView, each with an image, a name and a description taken from three
 * parallel arrays. onCreateView only inflates the layout and finds the list. onViewCreated sets
 * the title, makes back select tab index 1 of MainActivity, and then init builds the Product
 * objects and attaches a ProductAdapter.
 */
package com.torritro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.adapter.ProductAdapter;
import com.torritro.foundation.bean.Product;

import java.util.ArrayList;

public class ProductIntroFragment extends BaseFragment {
	private 
	
	ArrayList<Product> list;
	private View view;
	private ListView listview;
	
	/**
	 * rids, name and introd are parallel: entry i of each describes the same product, so all three
	 * must keep the same length and order.
	 */
	private int[] rids = new int[]{R.drawable.fragment_product_obu,R.drawable.fragment_product_card_type1,R.drawable.fragment_product_card_type2,R.drawable.fragment_product_reader_usb};
	private String[] name = new String[]{"电子标签","储值卡","记账卡","接触式读卡器"};
	private String[] introd = new String[]{"电子标签（简称OBU）是示例路网服务集团面向社会发行的，记载车辆信息并和车道上安装的专用设备进行微波通讯的车载设备。电子标签须与示例交通卡配合使用，可免停车通过ETC车道，实现不停车缴纳通行费。","示例路网服务集团发行的储值卡是记录车辆和资金信息的双界面CPU卡。用户须在卡内预存通行费，车辆通过高速公路收费站时刷卡，即可支付当次通行费。","记账卡是示例路网服务集团面向集团用户发行的高速公路电子支付卡。用户需预存保证金，一个账户对应多张卡片，单位车辆通过高速公路收费站时刷卡，即可支付当次通行费。","“慧宝”读卡器是一款轻型的便携式智能卡读写器。它的外形只有普通U盘大小，只需轻轻旋转外壳，即可变为一个读写全尺寸接触式智能卡的读写器。"};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_product, container, false);
		listview = (ListView) view.findViewById(R.id.listview);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setActionbar(getString(R.string.fragment_product_title));
		setBackLisener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((MainActivity)mContext).setTabSelection(1);
			}
		});
		init();
	}
	
	private void init() {
		list = new ArrayList<Product>();
		// The loop runs to name.length, so a shorter rids or introd array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0, count = name.length; i < count; i++) {
			Product p = new Product();
			p.setRid(rids[i]);
			p.setName(name[i]);
			p.setIntro(introd[i]);
			
			list.add(p);
		}
		
		ProductAdapter adapter = new ProductAdapter(mContext, list);
		listview.setAdapter(adapter);
	}
}
