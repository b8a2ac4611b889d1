/*
 * Presents branch records from a Barnch object as a two-level list. Each group is one entry of
 * barnch.area, and its children are the rows stored under that value in barnch.info. Each row is
 * read by index: 1 name, 2 address, 3 time text, 4 phone, and 5 and 6 as the two location
 * coordinates. Child views show these fields; tapping the phone calls AppUtils.Call, and tapping
 * the row opens a NiftyDialog that can launch a map marker URL built from the coordinates and
 * name. Group views pick their background from position parity and expansion state.
 */
package com.torritro.foundation.base.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.torritro.f.R;
import com.torritro.foundation.data.Barnch;
import com.torritro.foundation.dialog.NiftyDialog;
import com.torritro.foundation.util.AppUtils;

/**
 * 营业网点信息的ExpandableListView适配器
 *
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context; 
	private LayoutInflater mInflater;
	/**
	 * Scratch fields overwritten on each getChildView call, so they only ever hold the last bound
	 * row.
	 */
	private String ipName;
	private String ipAddress;
	private String ipPhone;
	private String city;
	private String ipTime;

	private Barnch barnch;
	public ExpandableListAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		// All group and child lookups go through this instance: area gives the group order, and
		// info maps each area value to its rows.
		barnch = new Barnch(context);
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the whole row for the child, not a single field.
		return barnch.info.get(barnch.area.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are child positions within their group, so the same id appears in every group.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return barnch.info.get(barnch.area.get(groupPosition)).size();
		
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			mInflater = LayoutInflater.from(context);
			convertView = mInflater.inflate(R.layout.item_layout, null);

			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.phone = (TextView) convertView.findViewById(R.id.phone);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		city = barnch.area.get(groupPosition);
		// Reads the row by index (2 address, 4 phone, 1 name, 3 time); a row with fewer than 5
		// elements throws IndexOutOfBoundsException.
		ipAddress = barnch.info.get(barnch.area.get(groupPosition)).get(childPosition).get(2).toString();
		ipPhone = barnch.info.get(barnch.area.get(groupPosition)).get(childPosition).get(4).toString();
		ipName = barnch.info.get(barnch.area.get(groupPosition)).get(childPosition).get(1).toString();
		ipTime = barnch.info.get(barnch.area.get(groupPosition)).get(childPosition).get(3).toString();
		holder.name.setText(ipName);
		holder.address.setText(ipAddress);
		holder.phone.setText(ipPhone);
		holder.time.setText(ipTime);
		// Listeners are set again on every bind because convertView is recycled across positions;
		// the captured final positions make each click act on the row currently shown.
		holder.phone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//拨打电话
				AppUtils.Call(context, barnch.info.get(barnch.area.get(groupPosition)).get(childPosition).get(4).toString());
			}
		});
		
		//导航到营业厅
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Button 1 opens the map and dismisses the dialog; button 2 only dismisses it.
				final  NiftyDialog dialogBuilder=NiftyDialog.getInstance(context);
				dialogBuilder
				.withTitle("导航提醒")
				.withMessage("是否导航至 "+barnch.info.get(barnch.area.get(groupPosition)).get(childPosition).get(1).toString()+"?")
				.withButton1Text("导航")                                   
				.setButton1Click(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Row values 30.1 at index 5 and 120.2 at index 6 give
						// location=30.1,120.2, with the index-1 name as the title. ACTION_VIEW
						// then needs an app that handles http URIs, or startActivity throws
						// ActivityNotFoundException.
						Uri uri = Uri.parse("http://api.map.baidu.com/marker?location="+barnch.info.get(barnch.area.get(groupPosition)).get(childPosition).get(5).toString()
								+","+barnch.info.get(barnch.area.get(groupPosition)).get(childPosition).get(6).toString()+"&title="+ barnch.info.get(barnch.area.get(groupPosition)).get(childPosition).get(1).toString()+"&output=html");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(it);
						dialogBuilder.dismiss();
					}
				})
				.withButton2Text("取消")                                 
				.setButton2Click(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogBuilder.dismiss();
					}
				})
				.show();
			   }
		});
		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return barnch.area.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return barnch.area.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("InflateParams") @Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Group views are inflated fresh on every call, and convertView is not reused.
		View view = mInflater.inflate(R.layout.util_expandablelistview_group,
				null);
		TextView groupNameTextView = (TextView) view
				.findViewById(R.id.area_name);
		groupNameTextView.setText(getGroup(groupPosition).toString());

		TextView groupCount = (TextView) view.findViewById(R.id.count);
		
		//    获取每个城市的营业网点的数量
		groupCount.setText("共"+getChildrenCount(groupPosition)+"个营业厅");
		
		//默认状态
		if (groupPosition % 2 == 0) {
			// Even groups get the blue open background; odd groups keep the layout's own
			// background while expanded.
			groupNameTextView.setBackgroundResource(R.drawable.util_expandablelistview_group_blue_open);
		}
		
		// When collapsed, even groups get blue close and odd groups get green close. For example,
		// group 3 collapsed gets green close, and group 2 expanded keeps blue open.
		if (!isExpanded) {
			//   设置部分ExpandableListView的展开与闭合的背景
			if (groupPosition % 2 == 0) {
				groupNameTextView.setBackgroundResource(R.drawable.util_expandablelistview_group_blue_close);
			}else {
				groupNameTextView.setBackgroundResource(R.drawable.util_expandablelistview_group_green_close);
			}
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Stable ids here are positions, so they hold only while barnch's lists keep their order.
		return true;
	}
	/**
	 * Caches the four text views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView name;
		TextView address;
		TextView phone;
		TextView time;

	}

}
