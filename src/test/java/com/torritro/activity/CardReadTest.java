package com.torritro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.torritro.f.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.card.EtcCard;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class CardReadTest {
	private static final byte[] ID = { 0x04, 0x11, 0x22, 0x33 };
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.nfc(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private Intent read(int item, EtcCard card) throws Exception {
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		Host.waitFor(() -> grid.getChildCount() == 6, 5000);
		grid.getChildAt(item).performClick();
		controller.newIntent(Host.tap(ID, card));
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aTappedCardOpensTheRechargePage() throws Exception {
		Intent free = read(0, EtcCard.sample());
		assertEquals(FreeActivity.class.getName(), free.getComponent().getClassName());
		assertEquals("0", free.getStringExtra("type"));
		assertEquals("34010001201600001234", free.getStringExtra("ECardNo"));
		assertEquals("123.45", free.getStringExtra("BALANCE"));
		assertEquals("皖A12345", free.getStringExtra("LICENCE"));
		assertEquals("张三", free.getStringExtra("OWNER"));
	}
}
