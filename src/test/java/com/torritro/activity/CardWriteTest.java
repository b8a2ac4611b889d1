package com.torritro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.content.IntentSender;
import android.support.v4.view.ViewPager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torritro.f.R;
import com.torritro.foundation.base.adapter.FragPagerAdapter;
import com.torritro.fragment.CompleteFragment;
import com.unionpay.uppay.PayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import standin.card.EtcCard;
import standin.host.Host;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CardWriteTest {
	private static final byte[] ID = { 0x04, 0x11, 0x22, 0x33 };
	private final EtcCard card = EtcCard.sample();
	private ActivityController<FreeActivity> controller;
	private FreeActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.nfc(true);
		Bundle b = new Bundle();
		b.putString("type", "0");
		b.putInt("readingType", 0);
		b.putString("ECardNo", card.getCardNo());
		b.putString("ECardId", "04112233");
		b.putBoolean("useNFC", true);
		b.putString("LICENCE", "皖A12345");
		b.putString("BALANCE", "123.45");
		b.putString("OWNER", "张三");
		b.putString("DATE", "2016.01.01 - 2036.01.01");
		controller = Robolectric.buildActivity(FreeActivity.class, new Intent().putExtras(b)).setup();
		activity = controller.get();
	}

	/** Pays 100 with the plug-in; paid says whether the test's own call marks the tn paid. */
	private void pay(boolean paid) throws Exception {
		activity.findViewById(R.id.bt_pay_btn2).performClick();
		activity.findViewById(R.id.bt_pay).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (paid) {
			PayActivity.setPaid(request.intent.getStringExtra("tn"));
		}
		PayActivity plugIn = Robolectric.buildActivity(PayActivity.class, request.intent).create().get();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(plugIn).getResultIntent());
	}

	private ViewPager payAndWrite() throws Exception {
		pay(true);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.waitFor(() -> pager.getCurrentItem() == 1, 10000);
		controller.newIntent(Host.tap(ID, card));
		Host.waitFor(() -> pager.getCurrentItem() == 2, 10000);
		return pager;
	}

	@Test
	public void aPaidOrderIsWrittenOntoTheCard() throws Exception {
		payAndWrite();
		assertEquals(12345 + 10000, card.getBalance());
		StandInServer.Order order = StandInServer.orders.values().iterator().next();
		assertTrue(order.written);
		assertEquals("100.00", ((TextView) activity.findViewById(R.id.tv_result_paymoney)).getText().toString());
		assertEquals("223.45", ((TextView) activity.findViewById(R.id.tv_result_countmoney)).getText().toString());
	}

	@Test
	public void theCompletePageGivesTheRedBagOfTheRechargeThenOfTheShare() throws Exception {
		payAndWrite();
		CompleteFragment complete = (CompleteFragment) ((FragPagerAdapter) ((ViewPager) activity
				.findViewById(R.id.pager)).getAdapter()).getItem(2);
		PopupWindow popup = ReflectionHelpers.getField(complete, "mPopupWindow");
		Host.waitFor(() -> popup.isShowing(), 10000);
		TextView line0 = (TextView) popup.getContentView().findViewById(R.id.line_0);
		assertEquals("您已获得5元红包", line0.getText().toString());

		activity.findViewById(R.id.bt_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
		chosen.sendIntent(activity, 0, new Intent(), null, null);
		controller.pause().resume();
		Host.waitFor(() -> line0.getText().toString().startsWith("恭喜"), 10000);
		assertEquals("恭喜您累计获得\n8元红包", line0.getText().toString());
	}
}
