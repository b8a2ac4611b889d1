package com.torritro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;
import android.widget.TextView;

import com.torritro.f.R;
import com.torritro.foundation.view.MyAdGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnTheHomeScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.title);
		assertEquals(activity.getString(R.string.fragment_homepage_title), title.getText().toString());
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		assertEquals(6, grid.getAdapter().getCount());
		MyAdGallery ad = (MyAdGallery) activity.findViewById(R.id.adgallery);
		assertNotNull(ad.getAdapter());
	}
}
