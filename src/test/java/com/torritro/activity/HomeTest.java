/*
 * Exercises MainActivity's home screen: the title and six-item grid, the ad banner filled from
 * getActiveImages, the offline banner driven by connectivity, the version check with APK download,
 * tab navigation with back, and the double-back exit. Each test starts through start(), which
 * waits until the grid has all six children.
 */
package com.torritro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.torritro.f.R;
import com.torritro.foundation.view.MyAdGallery;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.nfc(true);
	}

	private void start() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The grid's children appear only after layout passes, so start polls instead of asserting
		// at once.
		Host.waitFor(() -> grid().getChildCount() == 6, 5000);
	}

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.grid);
	}

	private String title() {
		return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	private String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no dialog has been shown, so it can be used safely inside waits.
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void theHomeScreenShowsItsTitleSixItemsAndTheServersAds() throws Exception {
		start();
		assertEquals("ETC空中充值", title());
		assertEquals(6, grid().getAdapter().getCount());
		MyAdGallery ad = (MyAdGallery) activity.findViewById(R.id.adgallery);
		// Waits until the second ad is a BitmapDrawable, meaning its image has loaded.
		Host.waitFor(() -> ad.getAdapter().getCount() == 2 && ad.getAdapter().getItem(1) instanceof BitmapDrawable, 10000);
		assertEquals(2, activity.urlArrList.size());
		assertEquals(1, StandInServer.count("/do/admin/apk/getActiveImages"));
		assertEquals(0, ad.getSelectedItemPosition());
		// Three seconds of looper time move the gallery on by one. Clicking the selected ad opens
		// ACTION_VIEW at that ad's link.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(1, ad.getSelectedItemPosition());
		ad.performItemClick(ad.getSelectedView(), 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://pay.transitpay.example/active/1", open.getDataString());
	}

	@Test
	public void withNoAdsTheBannerShowsItsOwnImage() throws Exception {
		// With no ads from the server, the adapter keeps one built-in image and urlArrList stays
		// empty.
		StandInServer.adImages.clear();
		start();
		Host.waitFor(() -> StandInServer.requests.contains("/do/admin/apk/getActiveImages"), 5000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		MyAdGallery ad = (MyAdGallery) activity.findViewById(R.id.adgallery);
		assertEquals(1, ad.getAdapter().getCount());
		assertTrue(activity.urlArrList.isEmpty());
	}

	@Test
	public void theOfflineBannerSlidesInWhenTheNetworkDrops() throws Exception {
		start();
		View banner = activity.findViewById(R.id.layout);
		assertEquals(View.GONE, banner.getVisibility());
		// Host.network(false) shows the banner. A connectivity broadcast that still reports no
		// mobile network keeps it shown, and clicking it opens the wireless settings.
		Host.network(false);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, banner.getVisibility());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		Host.network(true);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		byte[] apk = "stand-in apk 2.0".getBytes("UTF-8");
		// Publishing 2.0 gives the server a newer version. Its ok downloads the bytes, and the
		// install intent points at a file holding exactly those bytes.
		StandInServer.publish("2.0", "修复已知问题", apk);
		start();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.waitFor(() -> "版本更新".equals(dialogTitle()), 10000);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void theSameVersionAsksNothing() throws Exception {
		start();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Waits until the version request has been made, then checks that no dialog appeared.
		Host.waitFor(() -> StandInServer.requests.contains("/zhjtmanage/do/getApkVersion"), 10000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void eachTabOpensFromHomeAndBackReturnsHome() throws Exception {
		start();
		String[] titles = { "读卡", "产品介绍", "服务网点", "实时路况", "设置" };
		// Grid index 1 is skipped; titles[i] is the title expected for items[i]. After each tab,
		// back must return to the six-item home.
		int[] items = { 0, 2, 3, 4, 5 };
		for (int i = 0; i < items.length; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			grid().getChildAt(items[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(titles[i], title());
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ShadowLooper.idleMainLooper();
			Host.waitFor(() -> grid() != null && grid().getChildCount() == 6, 5000);
			assertEquals("ETC空中充值", title());
		}
		// Tab 6 has no grid cell, so it is opened directly; its action-bar back button returns
		// home.
		activity.setTabSelection(6);
		ShadowLooper.idleMainLooper();
		assertEquals("发票查验", title());
		activity.getActionBar().getCustomView().findViewById(R.id.button_back).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("ETC空中充值", title());
	}

	@Test
	public void backOnHomeAsksForASecondBackToExit() throws Exception {
		start();
		// The first back is consumed (returns true) and only raises a toast; the home grid stays
		// in place.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出ETC空中充值", ShadowToast.getTextOfLatestToast());
		assertEquals(6, grid().getChildCount());
	}
}
