/*
 * Drives three tabs of MainActivity under Robolectric: products (3), branches (4) and road info
 * (5). setUp marks NFC as present with Host.nfc(true) and takes the activity through its full
 * start. tab() then selects a tab and runs the main looper, so the fragment is in place before
 * views are looked up. Rows are built straight from the adapters with no convert view. The
 * road-info tests wait for the adapter to appear, which happens only after the server's reply or
 * failure.
 */
package com.torritro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.host.Host;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.nfc(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void tab(int index) {
		activity.setTabSelection(index);
		// Fragment transactions are carried out on the main looper; without this idle,
		// findViewById would still see the previous tab's views.
		ShadowLooper.idleMainLooper();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void productsShowFourWithImageNameAndText() {
		tab(3);
		ListView list = (ListView) activity.findViewById(R.id.listview);
		assertEquals(4, list.getAdapter().getCount());
		// Position 3 is the fourth and last product; its icon is checked by the resource the
		// drawable was created from.
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("接触式读卡器", text(row, R.id.p_name));
		assertEquals(R.drawable.fragment_product_reader_usb,
				shadowOf(((android.widget.ImageView) row.findViewById(R.id.p_icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void branchesAreGroupedByCityWithAlternatingColours() {
		tab(4);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());
		String[] cities = { "合肥", "芜湖", "安庆" };
		int[] counts = { 3, 2, 1 };
		// Closed groups alternate blue, green, blue by position, so indexes 0 and 2 share a
		// drawable; an expanded group uses the open form, checked for group 0 below.
		int[] closed = { R.drawable.util_expandablelistview_group_blue_close,
				R.drawable.util_expandablelistview_group_green_close, R.drawable.util_expandablelistview_group_blue_close };
		for (int i = 0; i < 3; i++) {
			View group = adapter.getGroupView(i, false, null, list);
			assertEquals(cities[i], text(group, R.id.area_name));
			assertEquals("共" + counts[i] + "个营业厅", text(group, R.id.count));
			assertEquals(closed[i], shadowOf(group.findViewById(R.id.area_name).getBackground()).getCreatedFromResId());
		}
		assertEquals(R.drawable.util_expandablelistview_group_blue_open,
				shadowOf(adapter.getGroupView(0, true, null, list).findViewById(R.id.area_name).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aBranchDialsItsPhoneAndOpensItsMapAfterAsking() {
		tab(4);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
		// Group 1, child 1 is the second and last branch of 芜湖, which has two.
		View row = list.getExpandableListAdapter().getChildView(1, 1, true, null, list);
		assertEquals("示例芜湖鸠江区营业厅", text(row, R.id.name));
		// Tapping the phone starts a dial intent at once, while tapping the row only asks first.
		// The map opens after ok on that dialog, with the branch's coordinates and name in the
		// link.
		row.findViewById(R.id.phone).performClick();
		assertEquals("tel:0553-00000005", shadowOf(activity).getNextStartedActivity().getDataString());
		row.performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否导航至 示例芜湖鸠江区营业厅?", text(ask.getWindow().getDecorView(), R.id.msg));
		ask.findViewById(R.id.ok).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://api.map.baidu.com/marker?location=31.3700,118.3900&title=示例芜湖鸠江区营业厅&output=html",
				map.getDataString());
	}

	@Test
	public void roadInfoListsTheReportedTexts() throws Exception {
		// The report is added before the tab opens, so the fetched reply includes it. It is read
		// back at child 2 with a count of 3, so it comes after the two reports already there.
		StandInServer.roadReports.add("G50沪渝高速宣城段：交通事故，车辆缓行");
		tab(5);
		// Taken right after the tab opens, the latest dialog is the progress dialog of the
		// road-info request.
		Dialog progress = ShadowDialog.getLatestDialog();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_raodinfo);
		// The adapter is set only when the request ends, so it serves as the sign that loading is
		// over.
		Host.waitFor(() -> list.getExpandableListAdapter() != null, 10000);
		assertFalse(progress.isShowing());
		assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("G50沪渝高速宣城段：交通事故，车辆缓行", list.getExpandableListAdapter().getChild(0, 2));
	}

	@Test
	public void roadInfoClosesItsDialogWhenTheServerIsDown() throws Exception {
		StandInServer.failing.add("/do/queryRoadInfo/");
		tab(5);
		Dialog progress = ShadowDialog.getLatestDialog();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_raodinfo);
		Host.waitFor(() -> list.getExpandableListAdapter() != null, 10000);
		assertFalse(progress.isShowing());
		// On failure the list still gets an adapter, with an empty first group, and the progress
		// dialog is closed.
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
	}
}
