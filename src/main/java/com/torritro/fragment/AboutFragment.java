/*
 * Shows the about screen, whose button calls the phone number read from the string resources
 * through AppUtils.Call. Each time the fragment resumes it sets the action bar title again and
 * installs a back handler that switches MainActivity to tab 2.
 */
package com.torritro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.util.AppUtils;

public class AboutFragment extends BaseFragment {
    private String phoneNumber;
    private Button bt_call;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // 获取电话号码
        phoneNumber = getString(R.string.fragment_call_number);

        bt_call = (Button) view.findViewById(R.id.bt_about_call);
        // The listener is attached only to this button, so the switch always takes the call branch
        // and the default branch is never reached from here.
        bt_call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bt_about_call:
                        AppUtils.Call(mContext, phoneNumber);
                        break;

                    default:
                        break;
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getResources().getString(R.string.fragment_about_title));
        // The back handler is replaced on every resume, so whichever fragment resumed last decides
        // which tab the back button opens.
        setBackLisener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).setTabSelection(2);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
