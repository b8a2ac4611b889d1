/*
 * Shows a fixed list of question-and-answer pairs read from string resources. onCreateView
 * inflates the layout and calls findViews, which loads the ten question and answer strings, pairs
 * them row by row and fills the shared data list with one map per pair. Only after that is the
 * SimpleAdapter built over data and attached to the ListView. onResume then sets the action bar
 * title and makes the back button select tab index 2 of MainActivity.
 */
package com.torritro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 常见问题
 * */
public class HelpFragment extends BaseFragment{
	private SimpleAdapter simpleadapter;
	private ListView list;
	/**
	 * Scratch map that findViews reassigns for each row; each row added to data keeps its own map,
	 * so reusing this field never overwrites earlier rows.
	 */
	Map<String,Object> map = new HashMap<String,Object>();
	/**
	 * Rows backing the adapter; each map holds the keys "question" and "answer", which must match
	 * the from array given to SimpleAdapter.
	 */
	List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
	/**
	 * findViews replaces this with one row per question, each row holding the question at index 0
	 * and the answer at index 1.
	 */
	String[][] text = new String[9][2];

	private String answer0;
	private String answer1;
	private String answer2;
	private String answer3;
	private String answer4;
	private String answer5;
	private String answer6;
	private String answer7;
	private String answer8;
	private String answer9;
	private String question0;
	private String question1;
	private String question2;
	private String question3;
	private String question4;
	private String question5;
	private String question6;
	private String question7;
	private String question8;
	private String question9;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mview = inflater.inflate(R.layout.fragment_help, container, false);
		
		findViews(mview);
	    
	    // The from keys map position by position onto the to view ids, so "question" fills
	    // tv_question_help and "answer" fills tv_answer_help; data must already be filled, which
	    // is why findViews runs first.
	    simpleadapter = new SimpleAdapter(mContext,data,R.layout.fragment_help_adapter,
	    		new String[]{"question", "answer"}, new int[]{R.id.tv_question_help, R.id.tv_answer_help});
		list.setAdapter(simpleadapter);
		return mview;
	}


	/**
	 * Besides finding the list view, this loads all the strings and rebuilds data, so it must run
	 * before the adapter is created.
	 */
	void findViews(View view){
		answer0 =  getResources().getString(R.string.fragment_help_a0);
		answer1 =  getResources().getString(R.string.fragment_help_a1);
		answer2 =  getResources().getString(R.string.fragment_help_a2);
		answer3 =  getResources().getString(R.string.fragment_help_a3);
		answer4 =  getResources().getString(R.string.fragment_help_a4);
		answer5 =  getResources().getString(R.string.fragment_help_a5);
		answer6 =  getResources().getString(R.string.fragment_help_a6);
		answer7 =  getResources().getString(R.string.fragment_help_a7);
		answer8 =  getResources().getString(R.string.fragment_help_a8);
		answer9 =  getResources().getString(R.string.fragment_help_a9);
		
		question0 =  getResources().getString(R.string.fragment_help_q0);
		question1 =  getResources().getString(R.string.fragment_help_q1);
		question2 =  getResources().getString(R.string.fragment_help_q2);
		question3 =  getResources().getString(R.string.fragment_help_q3);
		question4 =  getResources().getString(R.string.fragment_help_q4);
		question5 =  getResources().getString(R.string.fragment_help_q5);
		question6 =  getResources().getString(R.string.fragment_help_q6);
		question7 =  getResources().getString(R.string.fragment_help_q7);
		question8 =  getResources().getString(R.string.fragment_help_q8);
		question9 =  getResources().getString(R.string.fragment_help_q9);
		
		text = new String[][] { { question0, answer0 },
				{ question1, answer1 }, { question2, answer2 },
				{ question3, answer3 }, { question4, answer4 },
				{ question5, answer5 }, { question6, answer6 },
				{ question7, answer7 }, { question8, answer8 },
				{ question9, answer9 } };

		list = (ListView) view.findViewById(R.id.list_help);

		// Clearing first keeps the list at ten rows when the view is created again for the same
		// fragment instance; without it each recreation would append another ten.
		data.clear();
		for (int i = 0; i < text.length; i++) {
			map = new HashMap<String, Object>();
			map.put("question", text[i][0]);
			map.put("answer", text[i][1]);
			data.add(map);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	    // Set on each resume, so the title and back action are restored whenever this screen
	    // returns to the foreground.
	    setActionbar(getResources().getString(R.string.fragment_help_title));
	    setBackLisener(new View.OnClickListener() {
			// The cast assumes the host is MainActivity; any other host throws ClassCastException
			// when back is tapped.
			public void onClick(View arg0) {
				((MainActivity)mContext).setTabSelection(2);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
