/*
 * Shows an expandable list whose rows come from ExpandableListAdapter built on the fragment's
 * context. onCreateView inflates the layout and finds the list. onViewCreated, which the framework
 * calls afterwards, turns on fast scroll, removes the group arrow and attaches the adapter, so the
 * list field is set before it is used. On every resume the action bar title is set again and the
 * back button switches MainActivity to tab 1.
 */
package com.torritro.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.base.adapter.ExpandableListAdapter;

public class BarnchFragment extends BaseFragment {
    ExpandableListView expandListView;
    ExpandableListAdapter mExpandableListViewAdapter;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The adapter is created again each time the view is created, so any expand state is not
        // carried over.
        mExpandableListViewAdapter = new ExpandableListAdapter(mContext);
        // The layout is inflated with a null parent, so the container is never involved and the
        // root is not attached here; the framework adds the returned view itself.
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.fragment_barnch, null);
        expandListView = (ExpandableListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        expandListView.setFastScrollEnabled(true);
        // setFastScrollAlwaysVisible only exists from Honeycomb on, so the check keeps older
        // devices from calling a missing method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            expandListView.setFastScrollAlwaysVisible(false);
        }
        // A null indicator removes the default expand/collapse arrow from group rows.
        expandListView.setGroupIndicator(null);
        expandListView.setAdapter(mExpandableListViewAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.fragment_barnch_title));

        setBackLisener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).setTabSelection(1);
            }
        });
    }

}
