/*
 * Robolectric tests that drive MainActivity through card reads and check what it starts or shows.
 * Host.install runs before each test. start chooses whether NFC is on and builds the activity,
 * item clicks a home grid cell, and controller.newIntent delivers a card tap built by Host.tap.
 * Most tests then wait for FreeActivity to start and check its extras; others count toasts and
 * server requests. Waits poll up to a time limit instead of assuming the work is done when a call
 * returns.
 */
package com.torritro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.torritro.f.R;
import com.torritro.foundation.usb.usbUtils;
import com.torritro.fragment.CardReaderFragment;
import com.unionpay.uppay.PayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import standin.card.EtcCard;
import standin.host.Host;
import standin.host.ShadowCardIsoDep;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CardReadTest {
	/**
	 * Every tap uses this tag id, and it comes back as the ECardId extra "04112233", its bytes as
	 * upper-case hex.
	 */
	private static final byte[] ID = { 0x04, 0x11, 0x22, 0x33 };
	/**
	 * Each test gets a fresh sample card; tests that change its PIN or log do so before the tap.
	 */
	private final EtcCard card = EtcCard.sample();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.install();
	}

	private void start(boolean nfc) {
		Host.nfc(nfc);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Home item 0 (recharge) or 1 (balance query) opens the card reader tab. */
	private void item(int item) throws Exception {
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		// All six cells must be laid out before one can be clicked; the wait allows up to 5000 ms.
		Host.waitFor(() -> grid.getChildCount() == 6, 5000);
		grid.getChildAt(item).performClick();
		// Runs whatever the click posted to the main looper before the caller goes on.
		ShadowLooper.idleMainLooper();
	}

	private Intent read(int item, EtcCard card) throws Exception {
		start(true);
		item(item);
		// The card arrives as a new intent, the same path that foreground dispatch uses for a tag.
		controller.newIntent(Host.tap(ID, card));
		return freeActivity();
	}

	private Intent freeActivity() throws Exception {
		// peek leaves the intent in place while waiting. get then removes it, so a later check
		// sees only newer starts.
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 15000);
		Intent free = shadowOf(activity).getNextStartedActivity();
		assertEquals(FreeActivity.class.getName(), free.getComponent().getClassName());
		return free;
	}

	private StandInServer.Order paidOrder() throws Exception {
		// An order of 50 for this card, registered with StandInServer and marked paid through
		// PayActivity.setPaid with its tn.
		StandInServer.Order order = StandInServer.apply(card.getCardNo(), 50);
		PayActivity.setPaid(order.tn);
		return order;
	}

	@Test
	public void aTappedCardOpensTheRechargePageWithItsData() throws Exception {
		// Item 0 is expected to give type "0" and readingType 0. ECardId is the tag id in hex,
		// while the other extras come from the card's data.
		Intent free = read(0, card);
		assertEquals("0", free.getStringExtra("type"));
		assertEquals(0, free.getIntExtra("readingType", -1));
		assertEquals("34010001201600001234", free.getStringExtra("ECardNo"));
		assertEquals("04112233", free.getStringExtra("ECardId"));
		assertEquals("123.45", free.getStringExtra("BALANCE"));
		assertEquals("皖A12345", free.getStringExtra("LICENCE"));
		assertEquals("张三", free.getStringExtra("OWNER"));
		assertEquals("2016.01.01 - 2036.01.01", free.getStringExtra("DATE"));
	}

	@Test
	public void theReadButtonOpensTheRecordsOfTheCardOnThePhone() throws Exception {
		start(true);
		// Here the tap comes before the tab is opened, and the btn_read click starts the read.
		controller.newIntent(Host.tap(ID, card));
		item(1);
		activity.findViewById(R.id.btn_read).performClick();
		Intent free = freeActivity();
		assertEquals(1, free.getIntExtra("readingType", -1));
		assertArrayEquals(new String[] { "2026-11-01 09:30:00&+100.00" }, free.getStringArrayExtra("RECHARGELOG"));

		FreeActivity records = Robolectric.buildActivity(FreeActivity.class, free).setup().get();
		ListView list = (ListView) records.findViewById(android.R.id.list);
		// The page opens with one record; after bt_count_deal there are two, and row 0 shows
		// -12.00 with its passway text.
		assertEquals("123.45", ((TextView) records.findViewById(R.id.tv_count_countmoney)).getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		records.findViewById(R.id.bt_count_deal).performClick();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("-12.00", ((TextView) row.findViewById(R.id.tv_deal_money)).getText().toString());
		assertEquals("过路费", ((TextView) row.findViewById(R.id.tv_deal_passway)).getText().toString());
	}

	@Test
	public void aCardThatCannotBeRechargedIsRefusedWithItsToast() throws Exception {
		// A card with a different number prefix, a card with a locked PIN and a card with a
		// blocked purse each get their own toast, and none leads further.
		EtcCard other = new EtcCard("3201", "0001201600005678", "苏A00001", "李四", "20160101", "20360101", 100);
		EtcCard locked = EtcCard.sample();
		locked.lockPin();
		EtcCard blocked = EtcCard.sample();
		blocked.blockPurse();
		start(true);
		item(0);
		Object[][] cases = { { other, "卡片类型不正确" }, { locked, "卡片处于被锁定状态，无法充值和读取交易记录，请就近前往ETC客服网点检测卡片状态" },
				{ blocked, "读取失败, 请重新贴卡" } };
		for (Object[] c : cases) {
			// Counting toasts before each tap makes the wait catch only the toast caused by that
			// tap.
			int toasts = ShadowToast.shownToastCount();
			controller.newIntent(Host.tap(ID, (EtcCard) c[0]));
			Host.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		// No refused card may lead to a /do/queryUnCompleted request.
		assertTrue(StandInServer.requests.stream().noneMatch(p -> p.equals("/do/queryUnCompleted")));
	}

	@Test
	public void theRecordsReadSpendsOneTryOfAPinThatFails() throws Exception {
		// The card is given a PIN that the read does not match; the read still finishes, and the
		// assertion expects 2 tries left.
		card.setPin("123456");
		start(true);
		controller.newIntent(Host.tap(ID, card));
		item(1);
		activity.findViewById(R.id.btn_read).performClick();
		freeActivity();
		assertEquals(2, card.getPinTries());
	}

	@Test
	public void aCardTakenAwayDuringTheReadIsAskedForAgainNotTakenForTheLastOne() throws Exception {
		read(0, card);
		for (int item : new int[] { 0, 1 }) {
			// Advances the main looper clock by one second before each round.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			item(item);
			// The card drops out at instruction byte 0x5C, the INS that getBalance sends, so each
			// read fails partway through.
			ShadowCardIsoDep.lose(0x5C, false);
			int toasts = ShadowToast.shownToastCount();
			controller.newIntent(Host.tap(ID, card));
			Host.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
			assertEquals("读取失败, 请重新贴卡", ShadowToast.getTextOfLatestToast());
			// Going back to tab 1 before the next round lets item() open the reader again.
			activity.setTabSelection(1);
			ShadowLooper.idleMainLooper();
		}
		// Neither failed read may start FreeActivity with data from the first, complete read.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aRefusedStoredTacIsSentByOneTimerUntilTheAppCloses() throws Exception {
		StandInServer.Order order = paidOrder();
		order.tranNo = 1;
		start(true);
		// The TAC is stored, before any read, in a preferences file named after the order id.
		activity.getSharedPreferences(order.orderId, Context.MODE_MULTI_PROCESS).edit().putString("TAC", "12345678").commit();
		for (int i = 0; i < 2; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			item(0);
			controller.newIntent(Host.tap(ID, card));
			freeActivity();
		}
		// After the activity is destroyed, a 500 ms idle lets work in progress settle; the next
		// 3500 ms must add no /do/confirm requests.
		controller.pause().stop().destroy();
		Host.idle(500);
		int confirms = StandInServer.count("/do/confirm");
		Host.idle(3500);
		assertEquals(confirms, StandInServer.count("/do/confirm"));
	}

	@Test
	public void aPaidOrderNotYetWrittenOpensTheLastRechargePage() throws Exception {
		StandInServer.Order order = paidOrder();
		// The paid order's id, amount and apply time come back in the extras, together with type
		// "1".
		Intent free = read(0, card);
		assertEquals("1", free.getStringExtra("type"));
		assertEquals(order.orderId, free.getStringExtra("orderId"));
		assertEquals("50", free.getStringExtra("AMOUNT"));
		assertEquals(order.applyTime, free.getStringExtra("APPLYTIME"));
	}

	@Test
	public void aStoredTacIsSentAgainAndTheOrderCountsAsDone() throws Exception {
		StandInServer.Order order = paidOrder();
		order.tranNo = 1;
		start(true);
		// After the read the order must be marked written, and the preferences file for the order
		// must end up empty.
		activity.getSharedPreferences(order.orderId, Context.MODE_MULTI_PROCESS).edit().putString("TAC", "FFFFFFFE").commit();
		item(0);
		controller.newIntent(Host.tap(ID, card));
		assertEquals("0", freeActivity().getStringExtra("type"));
		Host.waitFor(() -> order.written, 10000);
		Host.waitFor(() -> activity.getSharedPreferences(order.orderId, Context.MODE_MULTI_PROCESS).getAll().isEmpty(), 10000);
	}

	@Test
	public void aLoadAlreadyOnTheCardConfirmsTheOrder() throws Exception {
		StandInServer.Order order = paidOrder();
		order.tranNo = 1;
		order.applyTime = "2026-12-16 10:10:10";
		// The load entry's terminal field "1234567890FF" is Iso7816.TERMINAL in hex, and its
		// timestamp is applyTime written as digits only.
		card.addLog(EtcCard.LOAD, 5000, "1234567890FF", "20261216101010");
		Intent free = read(0, card);
		assertEquals("0", free.getStringExtra("type"));
		Host.waitFor(() -> order.written, 10000);
	}

	@Test
	public void withNfcOffTheUsbReaderReadsTheCard() throws Exception {
		// The card is placed in a USB reader with NFC off; the USB prompt must show, the NFC
		// prompt must be hidden, and useNFC must be false.
		Host.plugReader(card);
		start(false);
		item(0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.usb_nocard).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.nfc_nocard).getVisibility());
		Intent free = freeActivity();
		assertEquals("0", free.getStringExtra("type"));
		assertFalse(free.getBooleanExtra("useNFC", true));
		assertEquals("34010001201600001234", free.getStringExtra("ECardNo"));
		assertEquals("123.45", free.getStringExtra("BALANCE"));
		assertEquals("张三", free.getStringExtra("OWNER"));
		usbUtils.unReg(activity);
	}

	@Test
	public void aSlowCardInTheUsbReaderLeavesTheScreenFree() throws Exception {
		// With Reader.slow(40) set, the loop idles the main looper in 20 ms slices and records the
		// longest slice, which must stay under 1000 ms.
		Reader.slow(40);
		Host.plugReader(card);
		start(false);
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		Host.waitFor(() -> grid.getChildCount() == 6, 5000);
		grid.getChildAt(0).performClick();
		// end stops the loop after 20 seconds, so a read that never finishes fails at freeActivity
		// instead of looping forever.
		long longest = 0, end = System.currentTimeMillis() + 20000;
		while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			long t = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			longest = Math.max(longest, System.currentTimeMillis() - t);
			Thread.sleep(20);
		}
		freeActivity();
		assertTrue("main thread held for " + longest + " ms", longest < 1000);
	}

	@Test
	public void theTipShowsOnATapOfTheHeaderAndByItselfAfter15Seconds() throws Exception {
		start(true);
		item(0);
		// The reader fragment is found by its tag "0", and its popup is read by reflection.
		CardReaderFragment reader = (CardReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("0");
		PopupWindow tip = ReflectionHelpers.getField(reader, "mPopupWindow");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		activity.findViewById(R.id.nfc_top).performClick();
		assertTrue(tip.isShowing());
		assertEquals(activity.getString(R.string.fragment_cardread_tips_nfc_title),
				((TextView) tip.getContentView().findViewById(R.id.tv_title)).getText().toString());
		tip.dismiss();
		// Pausing and resuming restarts the automatic tip. After 14 s of sleep plus 1 s of looper
		// time it must still be hidden, and it must then show within 5 s.
		reader.onPause();
		reader.onResume();
		Thread.sleep(14000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(tip.isShowing());
		Host.waitFor(() -> tip.isShowing(), 5000);
	}
}
