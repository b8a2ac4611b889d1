/*
 * Drives the recharge screen under Robolectric from choosing an amount, through the payment
 * plug-in and server confirmation, to writing the card and the completion page. Assertions read
 * views, toasts, dialogs and the requests and orders that StandInServer records. Before each test,
 * Host installs its environment with NFC on. The helpers build on one another: open creates the
 * activity, ask100 submits 100 through the tip dialog, applyFor100 waits for the plug-in request,
 * pay returns the plug-in's answer, and payAndTap waits for page 1 and then taps the card. Server
 * state such as orders and failing is static, and order() reads the first order.
 */
package com.torritro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torritro.f.R;
import com.torritro.foundation.base.adapter.FragPagerAdapter;
import com.torritro.foundation.nfc.pboc.StandardPboc;
import com.torritro.foundation.setting;
import com.torritro.fragment.CompleteFragment;
import com.torritro.service.IMyService;
import com.torritro.service.MyService;
import com.unionpay.uppay.PayActivity;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.card.EtcCard;
import standin.host.Host;
import standin.host.ShadowCardIsoDep;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FreeActivityTest {
	/**
	 * Tag id used for every tap; open sends the same four bytes as the hex text in ECardId.
	 */
	private static final byte[] ID = { 0x04, 0x11, 0x22, 0x33 };
	/**
	 * The card's balance is read in cents: the 123.45 in BALANCE is 12345, so crediting 100 gives
	 * 12345 + 10000, which the page shows as 223.45.
	 */
	private final EtcCard card = EtcCard.sample();
	/**
	 * Kept so tests can deliver further taps through newIntent and drive lifecycle steps.
	 */
	private ActivityController<FreeActivity> controller;
	private FreeActivity activity;
	/**
	 * Page 0 takes the amount, page 1 waits for the card after payment, and page 2 holds the
	 * CompleteFragment.
	 */
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts with NFC available unless it turns it off.
		Host.install();
		Host.nfc(true);
	}

	/** FreeActivity as MainActivity opens it after reading the sample card, with extra on top. */
	private void open(String type, Bundle extra) {
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putInt("readingType", 0);
		b.putString("ECardNo", card.getCardNo());
		b.putString("ECardId", "04112233");
		b.putBoolean("useNFC", true);
		b.putString("LICENCE", "皖A12345");
		b.putString("BALANCE", "123.45");
		b.putString("OWNER", "张三");
		b.putString("DATE", "2016.01.01 - 2036.01.01");
		// Applied after the defaults, so any key in extra replaces the default of the same name;
		// the type "1" test uses this to add order extras.
		b.putAll(extra);
		// setup() takes the activity through create, start and resume, so the views can be looked
		// up at once.
		controller = Robolectric.buildActivity(FreeActivity.class, new Intent().putExtras(b)).setup();
		activity = controller.get();
		pager = (ViewPager) activity.findViewById(R.id.pager);
	}

	private void click(int id) {
		// Advances the main looper by one second before clicking, so posted work runs and
		// consecutive clicks are spaced apart.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		activity.findViewById(id).performClick();
	}

	/** Asks to pay 100 through the tip dialog. */
	private void ask100() {
		open("0", new Bundle());
		// The second preset yields 100; the credit of 10000 cents in
		// aPaidOrderIsWrittenOntoTheCard confirms this.
		click(R.id.bt_pay_btn2);
		click(R.id.bt_pay);
		// Confirms the tip dialog, then idles two seconds of looper time so the order request can
		// go out.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** Pays 100 through the tip dialog; returns the plug-in's request. */
	private IntentForResult applyFor100() throws Exception {
		ask100();
		// Polls for up to 10 s for the plug-in launch, then takes it off the queue so later peeks
		// only see newer starts.
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The plug-in answers; paid says whether the test's own call marked the tn paid first. */
	private void pay(boolean paid) throws Exception {
		IntentForResult request = applyFor100();
		if (paid) {
			// Marks the tn paid before PayActivity is created, so its result reports success.
			// Without this, the plug-in answers with a cancel, as
			// aCancelledPaymentShowsTheResultDialog shows.
			PayActivity.setPaid(request.intent.getStringExtra("tn"));
		}
		PayActivity plugIn = Robolectric.buildActivity(PayActivity.class, request.intent).create().get();
		// Hands the plug-in's own result intent back to the activity as the answer to its request.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(plugIn).getResultIntent());
	}

	private void payAndTap() throws Exception {
		pay(true);
		// The card is tapped only after the pager reaches page 1; a tap arrives as a new intent
		// carrying the tag.
		Host.waitFor(() -> pager.getCurrentItem() == 1, 10000);
		controller.newIntent(Host.tap(ID, card));
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}


	private String title() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
	}

	private StandInServer.Order order() {
		// Returns whichever order the map yields first, so it is only meaningful when the test has
		// made one order.
		return StandInServer.orders.values().iterator().next();
	}

	private String tac(String orderId) {
		// The TAC is kept in a SharedPreferences file named after the order id. An empty string
		// means none is stored, or it was removed after the confirm succeeded.
		return activity.getSharedPreferences(orderId, Context.MODE_MULTI_PROCESS).getString("TAC", "");
	}

	@Test
	public void presetAmountsAreOneChoiceAndAGoodAmountOpensThePlugInWithTheOrder() throws Exception {
		open("0", new Bundle());
		assertEquals("123.45", ((TextView) activity.findViewById(R.id.tv_balance)).getText().toString());
		assertEquals("张三", ((TextView) activity.findViewById(R.id.tv_owner)).getText().toString());
		click(R.id.bt_pay_btn1);
		click(R.id.bt_pay_btn5);
		// After btn5 follows btn1, rg_1 has nothing checked and the amount is 500, so presets in
		// different groups act as one choice and the last one wins.
		assertEquals(-1, ((android.widget.RadioGroup) activity.findViewById(R.id.rg_1)).getCheckedRadioButtonId());
		assertEquals("500", ((EditText) activity.findViewById(R.id.et_amount)).getText().toString());
		click(R.id.bt_pay);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
		Intent plugIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PayActivity.class.getName(), plugIn.getComponent().getClassName());
		assertEquals(order().tn, plugIn.getStringExtra("tn"));
		assertEquals(500, order().amount);
	}

	@Test
	public void anAmountOutsideTheRulesIsRefusedWithItsToast() {
		open("0", new Bundle());
		EditText amount = (EditText) activity.findViewById(R.id.et_amount);
		// Each pair is the input and the toast it must raise: empty, zero, below 10 and above
		// 30000.
		String[][] cases = { { "", "金额不能为空" }, { "0", "金额不能为零" }, { "5", "单次充值金额不得低于10元" },
				{ "30001", "单笔充值最大金额不得超过30000" } };
		for (String[] c : cases) {
			amount.setText(c[0]);
			click(R.id.bt_pay);
			assertEquals(c[1], toast());
			// A refused amount leaves the pay button enabled, and no order reaches the server.
			assertTrue(activity.findViewById(R.id.bt_pay).isEnabled());
		}
		assertTrue(StandInServer.orders.isEmpty());
	}

	@Test
	public void theServersRefusalIsShown() throws Exception {
		// An earlier paid order for the same card makes the server refuse the new application with
		// the unfinished-order toast.
		PayActivity.setPaid(StandInServer.apply(card.getCardNo(), 50).tn);
		ask100();
		Host.waitFor(() -> "该卡有未完成的订单，请先完成写卡".equals(toast()), 10000);
	}

	@Test
	public void aCancelledPaymentShowsTheResultDialog() throws Exception {
		pay(false);
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals("用户取消了支付", ((TextView) result.findViewById(R.id.msg)).getText().toString());
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void aSuccessTheServerDoesNotConfirmIsAskedFiveTimes() throws Exception {
		IntentForResult request = applyFor100();
		// The tn was never marked paid, so the server cannot confirm the reported success; the app
		// asks five times, then shows the failure toast and stays on page 0.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		Host.waitFor(() -> "后台确认失败，请稍后再试".equals(toast()), 30000);
		assertEquals(5, StandInServer.count("/do/confirmPayResult"));
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void anUnknownOrderStopsTheAsking() throws Exception {
		IntentForResult request = applyFor100();
		// With no order on the server, the first confirm gets an answer that stops further asking;
		// ten more seconds of idling add no calls.
		StandInServer.orders.clear();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		Host.waitFor(() -> StandInServer.count("/do/confirmPayResult") == 1, 10000);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(1, StandInServer.count("/do/confirmPayResult"));
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void aPaidOrderIsWrittenOntoTheCard() throws Exception {
		payAndTap();
		Host.waitFor(() -> pager.getCurrentItem() == 2, 10000);
		assertEquals(12345 + 10000, card.getBalance());
		assertTrue(order().written);
		// The TAC file is empty because the confirm succeeded right after the write.
		assertEquals("", tac(order().orderId));
		assertEquals("100.00", ((TextView) activity.findViewById(R.id.tv_result_paymoney)).getText().toString());
		assertEquals("223.45", ((TextView) activity.findViewById(R.id.tv_result_countmoney)).getText().toString());
	}

	@Test
	public void aCreditWhoseAnswerWasLostIsFoundOnTheCard() throws Exception {
		// The card applies 0x52 but its answer is lost, so the write looks failed while the
		// balance has already risen. The second tap must find the credit already on the card and
		// must not add it again.
		ShadowCardIsoDep.lose(0x52, true);
		payAndTap();
		Host.waitFor(() -> "写卡失败，请重试".equals(toast()), 10000);
		assertEquals(12345 + 10000, card.getBalance());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		controller.newIntent(Host.tap(ID, card));
		Host.waitFor(() -> pager.getCurrentItem() == 2 && order().written, 10000);
		assertEquals(12345 + 10000, card.getBalance());
	}

	@Test
	public void aCardTakenAwayBeforeItsLoadStepIsAskedForAgain() throws Exception {
		// With 0x50 failing, the write stops before any MAC is requested, so encrypt is never
		// called and the writing panel is hidden.
		ShadowCardIsoDep.lose(0x50, false);
		payAndTap();
		Host.waitFor(() -> "写卡失败，请重试".equals(toast()), 10000);
		assertEquals(View.GONE, activity.llWriting.getVisibility());
		assertEquals(0, StandInServer.count("/do/encrypt"));
	}

	@Test
	public void theLoadStepOfACardFromAnotherIssuerGivesNoMac1() throws Exception {
		EtcCard other = new EtcCard("3201", "0001201600005678", "苏A00001", "李四", "20160101", "20360101", 100);
		Tag tag = Host.tap(ID, other).getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// init_write on a card with another issuer code returns ECardNo as the issuer code
		// followed by the card number, with no MAC1 entry.
		Map<String, Object> load = new StandardPboc(IsoDep.get(tag)).init_write("50");
		assertEquals("32010001201600005678", load.get("ECardNo"));
		assertFalse(load.containsKey("MAC1"));
	}

	@Test
	public void fromTheEighthFailedWriteTheHelpDialogShows() throws Exception {
		pay(true);
		Host.waitFor(() -> pager.getCurrentItem() == 1, 10000);
		// Each of eight taps has 0x52 fail without applying the credit. After each tap, the test
		// waits for either a new toast or the help dialog.
		for (int i = 1; i <= 8; i++) {
			ShadowCardIsoDep.lose(0x52, false);
			int toasts = ShadowToast.shownToastCount();
			controller.newIntent(Host.tap(ID, card));
			// The toast count is taken before the tap, so a repeat of the same toast text still
			// counts as new.
			Host.waitFor(() -> ShadowToast.shownToastCount() > toasts || "写卡异常".equals(title()), 10000);
		}
		assertEquals("写卡异常", title());
		// Every attempt asked the server for a MAC, yet the balance never moved.
		assertEquals(8, StandInServer.count("/do/encrypt"));
		assertEquals(12345, card.getBalance());
	}

	@Test
	public void aConfirmThatDidNotLandIsSentAgainByTheService() throws Exception {
		// While confirm fails, the TAC stays stored. A second tap reaches page 2 without crediting
		// twice, and once failures are cleared the service resends until the order is written and
		// the TAC is gone.
		StandInServer.failing.add("/do/confirm");
		payAndTap();
		Host.waitFor(() -> StandInServer.count("/do/confirm") >= 2, 15000);
		assertFalse(tac(order().orderId).isEmpty());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		controller.newIntent(Host.tap(ID, card));
		Host.waitFor(() -> pager.getCurrentItem() == 2, 10000);
		assertEquals(12345 + 10000, card.getBalance());
		StandInServer.failing.clear();
		Host.waitFor(() -> order().written && tac(order().orderId).isEmpty(), 15000);
	}

	@Test
	public void theServiceSendsTheTacOfEachOrderItIsGiven() throws Exception {
		// Binds MyService through its onBind, so the test calls the same interface the activity
		// gets.
		IMyService service = IMyService.Stub.asInterface(Robolectric.setupService(MyService.class).onBind(new Intent()));
		StandInServer.Order first = StandInServer.apply("34010001201600000001", 50);
		StandInServer.Order second = StandInServer.apply("34010001201600000002", 50);
		for (StandInServer.Order o : new StandInServer.Order[] { first, second }) {
			PayActivity.setPaid(o.tn);
			// Each order gets a transaction number and a stored TAC, so the service has something
			// to send for it.
			o.tranNo = 1;
			RuntimeEnvironment.getApplication().getSharedPreferences(o.orderId, Context.MODE_MULTI_PROCESS).edit().putString("TAC", "FFFFFFFE").commit();
		}
		StandInServer.failing.add("/do/confirm");
		// The first confirm is made to fail once. The service keeps going until the order is
		// written and its preferences file is empty, and it then still accepts the second order
		// id.
		service.setArgus(first.orderId);
		Host.waitFor(() -> StandInServer.count("/do/confirm") >= 1, 10000);
		StandInServer.failing.clear();
		Host.waitFor(() -> first.written && RuntimeEnvironment.getApplication()
				.getSharedPreferences(first.orderId, Context.MODE_MULTI_PROCESS).getAll().isEmpty(), 10000);
		service.setArgus(second.orderId);
		Host.waitFor(() -> second.written, 10000);
	}

	@Test
	public void aPaidOrderIsWrittenThroughTheUsbReader() throws Exception {
		// With NFC off and a reader plugged in, no tap is needed: payment alone leads to the write
		// and page 2.
		Host.nfc(false);
		Host.plugReader(card);
		pay(true);
		Host.waitFor(() -> pager.getCurrentItem() == 2, 20000);
		assertEquals(12345 + 10000, card.getBalance());
		assertTrue(order().written);
	}

	@Test
	public void theCompletePageGivesTheRedBagOfTheRechargeThenOfTheShare() throws Exception {
		payAndTap();
		Host.waitFor(() -> pager.getCurrentItem() == 2, 10000);
		CompleteFragment complete = (CompleteFragment) ((FragPagerAdapter) pager.getAdapter()).getItem(2);
		// The popup is read by reflection from the fragment's mPopupWindow field.
		PopupWindow popup = ReflectionHelpers.getField(complete, "mPopupWindow");
		Host.waitFor(() -> popup.isShowing(), 10000);
		TextView line0 = (TextView) popup.getContentView().findViewById(R.id.line_0);
		assertEquals("您已获得5元红包", line0.getText().toString());

		activity.findViewById(R.id.bt_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
		// Firing the chooser's result sender reports a chosen share target. The pause and resume
		// that follow let the page refresh to the cumulative total.
		chosen.sendIntent(activity, 0, new Intent(), null, null);
		controller.pause().resume();
		Host.waitFor(() -> line0.getText().toString().startsWith("恭喜"), 10000);
		assertEquals("恭喜您累计获得\n8元红包", line0.getText().toString());
	}

	@Test
	public void leavingWithinASecondOfTheRechargeShowsNoRedBag() throws Exception {
		payAndTap();
		// Waits until setting.g_redbag holds 5, then destroys the activity before the popup shows;
		// after two seconds it is still hidden.
		Host.waitFor(() -> setting.g_redbag == 5, 10000);
		CompleteFragment complete = (CompleteFragment) ((FragPagerAdapter) pager.getAdapter()).getItem(2);
		PopupWindow popup = ReflectionHelpers.getField(complete, "mPopupWindow");
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(popup.isShowing());
	}

	@Test
	public void aLaterRechargeOfTheCardInvitesToShare() throws Exception {
		// An earlier written order with its redBag1 set makes this a later recharge, so the popup
		// invites a share instead of granting a red bag.
		StandInServer.Order earlier = StandInServer.apply(card.getCardNo(), 20);
		earlier.written = true;
		earlier.redBag1 = 5;
		payAndTap();
		Host.waitFor(() -> pager.getCurrentItem() == 2, 10000);
		CompleteFragment complete = (CompleteFragment) ((FragPagerAdapter) pager.getAdapter()).getItem(2);
		PopupWindow popup = ReflectionHelpers.getField(complete, "mPopupWindow");
		Host.waitFor(() -> popup.isShowing(), 10000);
		assertEquals("充值完成", ((TextView) popup.getContentView().findViewById(R.id.line_0)).getText().toString());
		assertEquals("首次分享可得红包", ((TextView) popup.getContentView().findViewById(R.id.line_1)).getText().toString());
	}

	@Test
	public void theLastRechargePageWritesOrRefundsTheOpenOrder() throws Exception {
		StandInServer.Order open = StandInServer.apply(card.getCardNo(), 50);
		PayActivity.setPaid(open.tn);
		Bundle b = new Bundle();
		b.putString("orderId", open.orderId);
		b.putString("AMOUNT", "50");
		b.putString("APPLYTIME", open.applyTime);
		b.putString("activityNo", "1");
		// Type "1" with orderId, AMOUNT and APPLYTIME opens the page for an order that already
		// exists; AMOUNT is shown with two decimals.
		open("1", b);
		assertEquals("50.00", ((TextView) activity.findViewById(R.id.tv_amount)).getText().toString());
		assertEquals(open.applyTime, ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
		click(R.id.bt_writecard);
		assertEquals(1, pager.getCurrentItem());

		pager.setCurrentItem(0);
		// From page 0, bt_bankCancle asks for a refund. The result dialog's ok then finishes the
		// activity.
		click(R.id.bt_bankCancle);
		Host.waitFor(() -> open.refunded, 10000);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertTrue(activity.isFinishing());
	}
}
