/*
 * Adapts a list of strings to an ExpandableListView as one fixed group. The group's title comes
 * from a string resource, and its children are the list entries in order. Group and child rows are
 * inflated once, then reused with only their text reset.
 */
package com.torritro.foundation.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.torritro.f.R;

import java.util.ArrayList;

/**
 * 实时路况：一个分组，其下每条路况一行
 */
public class RoadInfoAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private ArrayList<String> list;

	public RoadInfoAdapter(Context mContext, ArrayList<String> list) {
		this.mContext = mContext;
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		// There is always exactly one group, so groupPosition is ignored everywhere below.
		return 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mContext.getString(R.string.fragment_roadinfo_title);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so an entry's id changes when entries before it are added or removed.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.roadinfo_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_title)).setText(getGroup(groupPosition).toString());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.roadinfo_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_roadinfo)).setText(list.get(childPosition));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are display-only: no child can be selected.
		return false;
	}
}
