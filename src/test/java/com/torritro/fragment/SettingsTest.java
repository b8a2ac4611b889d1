/*
 * Drives the settings tab (index 2) of MainActivity. Its seven rows in content_layout each open a
 * screen, a dialog or an intent, and the screen's title is read from the action bar's custom view.
 * row() clicks a row and runs the main looper on both sides of the click, so the new screen or
 * dialog exists before it is checked. The update check and the feedback form go to StandInServer,
 * so they wait with Host.waitFor. The feedback test also fixes the order of the form's checks and
 * shows that nothing reaches the server until all of them pass.
 */
package com.torritro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.nfc(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setTabSelection(2);
		ShadowLooper.idleMainLooper();
	}

	private String title() {
		return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	private void row(int i) {
		// Runs tasks that fall due within the next second before the click, so work posted with a
		// short delay by the previous screen is done first; the idle after the click lets the
		// click's screen or dialog be shown.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		((LinearLayout) activity.findViewById(R.id.content_layout)).getChildAt(i).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void theSevenRowsInTheirOrder() {
		assertEquals("设置", title());
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.content_layout);
		String[] names = { "二维码", "分享", "检查更新", "常见问题", "意见反馈", "免责声明", "关于" };
		assertEquals(names.length, rows.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) rows.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
		}
		// Opening the tab leaves a non-empty util_semacode.png in external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "util_semacode.png").length() > 0);
	}

	@Test
	public void theQrCodeScreenOpensAndGoesBackToSettings() {
		row(0);
		assertEquals("二维码", title());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_erweima).getVisibility());
		// Back leaves the QR screen and returns to settings, restoring its title.
		activity.getActionBar().getCustomView().findViewById(R.id.button_back).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("设置", title());
	}

	@Test
	public void shareHandsTheTextToTheChooser() {
		row(1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the share as an ACTION_SEND intent in EXTRA_INTENT, and that
		// intent's text is checked.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("安徽交通卡充值平台已经上线"));
	}

	@Test
	public void checkUpdateSaysNewestOrOffersTheNewerVersion() throws Exception {
		row(2);
		// With the server's version at the start, the app says it is current. After 1.5 is
		// published, the same row opens the update dialog, which shows cancel and hides its
		// conform button.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
		assertEquals("当前版本已是最新!", dialogText(R.id.msg));
		ShadowDialog.getLatestDialog().dismiss();
		StandInServer.publish("1.5", "新增功能", new byte[0]);
		row(2);
		Host.waitFor(() -> "版本更新".equals(dialogText(R.id.title)), 10000);
		assertEquals("取消", dialogText(R.id.cancel));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.conform).getVisibility());
	}

	private String helpText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void helpListsTenQuestionsWithTheirAnswersOnEachVisit() {
		row(3);
		assertEquals("常见问题", title());
		// Leaving help and opening it again shows that the list is built anew on each visit, with
		// all ten questions and their answers.
		activity.getActionBar().getCustomView().findViewById(R.id.button_back).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("设置", title());
		row(3);
		ListView list = (ListView) activity.findViewById(R.id.list_help);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.fragment_help_q0), helpText(list, 0, R.id.tv_question_help));
		assertEquals(activity.getString(R.string.fragment_help_q9), helpText(list, 9, R.id.tv_question_help));
		assertEquals(activity.getString(R.string.fragment_help_a9), helpText(list, 9, R.id.tv_answer_help));
	}

	@Test
	public void aTabSwitchEmptiesTheWholeBackStack() {
		// rows is taken while settings is shown. After help opens, a click on its fifth child
		// still reaches the feedback row, leaving two screens on the back stack, and a tab switch
		// empties both at once with no looper idle.
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.content_layout);
		row(3);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		rows.getChildAt(4).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
		activity.setTabSelection(1);
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void theDisclaimerShowsItsText() {
		row(5);
		assertEquals(activity.getString(R.string.disclaimer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aboutDialsTheServiceNumber() {
		row(6);
		assertEquals("关于", title());
		activity.findViewById(R.id.bt_about_call).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:000-12345", dial.getDataString());
	}

	@Test
	public void feedbackChecksEachFieldThenSendsTheForm() throws Exception {
		row(4);
		EditText content = (EditText) activity.findViewById(R.id.et_content_feedback);
		EditText name = (EditText) activity.findViewById(R.id.et_name_feedback);
		EditText phone = (EditText) activity.findViewById(R.id.et_number_feedback);
		EditText mail = (EditText) activity.findViewById(R.id.et_mail_feedback);
		Button commit = (Button) activity.findViewById(R.id.bt_commit_feedback);
		content.setText("写卡很顺利");
		// The counter shows what remains of 200 characters: five typed gives 200 - 5 = 195.
		assertEquals("195", ((TextView) activity.findViewById(R.id.tv_feedback_textsize)).getText().toString());
		content.setText("");
		// Each click marks only the first empty field, in the order content, name, phone, mail;
		// the step then fills that field so the next click moves on to the next one.
		Object[][] steps = { { content, "写卡很顺利", "请输入反馈内容" }, { name, "王五", "请输入姓名" },
				{ phone, "000-1234", "请输入电话" }, { mail, "wang@", "请输入邮箱" } };
		for (Object[] step : steps) {
			commit.performClick();
			assertEquals(step[2], ((EditText) step[0]).getError().toString());
			((EditText) step[0]).setText((String) step[1]);
		}
		// With all four fields filled, a mail with nothing after the @ fails the format check, and
		// still nothing is sent.
		commit.performClick();
		assertEquals("邮箱格式不正确", mail.getError().toString());
		assertTrue(StandInServer.feedback.isEmpty());
		mail.setText("wang@example.com");
		// A failing path gives the network toast and closes the progress dialog. Once the failure
		// is cleared, the same click sends the form, shows the success dialog and empties the
		// fields.
		StandInServer.failing.add("/do/payext/addPayExtAdvice/");
		commit.performClick();
		Host.waitFor(() -> "网络链接失败，请检查网络连接:".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		StandInServer.failing.clear();
		commit.performClick();
		Host.waitFor(() -> "提交成功".equals(dialogText(R.id.title)), 10000);
		assertEquals("写卡很顺利", StandInServer.feedback.get(0).get("adContent"));
		assertEquals("wang@example.com", StandInServer.feedback.get(0).get("contactEmail"));
		assertEquals("", content.getText().toString());
		assertEquals("", mail.getText().toString());
	}

	@Test
	public void feedbackWithNoNetworkSaysSoAndSendsNothing() {
		row(4);
		// With the network off, the click stops at a no-network dialog before any field check, so
		// the empty content gets no error and nothing is sent.
		Host.network(false);
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.bt_commit_feedback).performClick();
		assertEquals("网络不可用", dialogText(R.id.title));
		assertNull(((EditText) activity.findViewById(R.id.et_content_feedback)).getError());
		assertTrue(StandInServer.feedback.isEmpty());
	}
}
