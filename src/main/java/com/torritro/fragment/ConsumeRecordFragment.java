/*
 * Lists the card's recharge and toll-consumption records, with a radio group switching between the
 * two. onCreate parses the RECHARGELOG and CONSUMELOG string arrays from the arguments into two
 * lists before any view exists. onCreateView starts on the recharge list, and each tab change
 * binds a new SimpleAdapter over the chosen list. onResume sets the title and back action and
 * shows the BALANCE string.
 */
package com.torritro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torritro.activity.FreeActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充值消费记录  
 */
public class ConsumeRecordFragment extends BaseFragment  {
	private ListView listView;
	private RadioGroup rg;
	private TextView tv_balance;
	private Bundle bundle;
	/**
	 * Each list holds maps keyed "date", "amount" and "type", matching the adapter's from-keys.
	 * Both lists are filled once, in onCreate.
	 */
	private List consumeList = new ArrayList();
	private List rechargeList = new ArrayList();
	
	/**
	 * Selector passed to setListItems; any value other than Type_recharge files entries into the
	 * consume list.
	 */
	protected static final int Type_recharge = 0x01;
	protected static final int Type_consume = 0x02;
	
	public static BaseFragment newInstance(Bundle bundle) {
		return createInstance(bundle);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		View view = inflater.inflate(R.layout.fragment_consume_record, container,false);
		tv_balance = (TextView)view.findViewById(R.id.tv_count_countmoney);
		listView = (ListView)view.findViewById(android.R.id.list);
		rg = (RadioGroup)view.findViewById(R.id.rg_play_tabs);
		
		// The recharge list is shown first, whatever the radio group's initial checked state.
		SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, rechargeList,R.layout.fragment_consume_record_item,
				new String[] {"date","amount","type"},
				new int[] {R.id.tv_deal_time,R.id.tv_deal_money,R.id.tv_deal_passway});
		listView.setAdapter(simpleAdapter);
		

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// Only bt_count_deal selects the consume list; any other checked id shows the
				// recharge list.
				if(checkId == R.id.bt_count_deal){
					SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, consumeList,R.layout.fragment_consume_record_item,
							new String[] {"date","amount","type"},
							new int[] {R.id.tv_deal_time,R.id.tv_deal_money,R.id.tv_deal_passway});
					listView.setAdapter(simpleAdapter);
				}else{
					SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, rechargeList,R.layout.fragment_consume_record_item,
							new String[] {"date","amount","type"},
							new int[] {R.id.tv_deal_time,R.id.tv_deal_money,R.id.tv_deal_passway});
					listView.setAdapter(simpleAdapter);
				}
			}			
		});
		return view;
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bundle = getArguments();
        
        // Parse errors are swallowed, so records added before the failure stay and the rest are
        // dropped.
        try
        {
    		if(bundle!= null)
    		{
    			setListItems(Type_recharge, this.bundle.getStringArray("RECHARGELOG"));
    			setListItems(Type_consume, this.bundle.getStringArray("CONSUMELOG"));
    		}
        }
		catch(Exception e)
		{
		}
    }
	
	
	 public static ConsumeRecordFragment createInstance(Bundle b) {
	    	ConsumeRecordFragment fragment = new ConsumeRecordFragment();
	    	fragment.setArguments(b);
	    	return fragment;
		}
	
	 
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ) {
		// Clears the menu so no items from the host remain while this screen is shown.
		menu.clear();
		
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public void onResume() {
		super.onResume();
		setActionbar(getString(R.string.fragment_consume_recode_title));
		setBackLisener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FreeActivity)mContext).onBackPressed();
			}			
		});
		
		try
		{
    		if(bundle!= null)
    		{
	    		// A missing BALANCE throws inside the try, so the balance view keeps its layout
	    		// text.
	    		tv_balance.setText(this.bundle.getString("BALANCE").toString());
    		}
		}
		catch(Exception e)
		{
		}
	}
	
	private void setListItems(int nType, String[] strArray) 
	{		
		if (strArray != null) 
		{
			for (int i = 0; i < strArray.length; i++) 
			{
			
				Map<String, String> map = new HashMap<String, String>();
					// An entry "x&50" gives date "x" and amount "50". Entries that do not split
					// into exactly two parts, such as "a&b&c", "abc" or "a&" (the trailing empty
					// part is dropped), are skipped.
					String[] temp = strArray[i].split("&");
					if(temp.length == 2)
					{
						map.put("date", temp[0]);
						map.put("amount", temp[1]);
						if(nType == Type_recharge)
						{
							map.put("type","充值");
							rechargeList.add(map);
						}
						else
						{
							map.put("type", "过路费");
							consumeList.add(map);
						}
					}
			}
		}
	}
}
