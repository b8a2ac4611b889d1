/*
 * Checks shared helpers: BaseFragment's toast bar and fragment start, Task's order of calls,
 * ColorUtils' color filter, Util's conversions between hex text, bytes, ints and GBK, its mail
 * check, and its double-click guard.
 */
package com.torritro.foundation.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.dialog.ColorUtils;
import com.torritro.foundation.task.Block;
import com.torritro.foundation.task.Task;
import com.torritro.foundation.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Before
	public void setUp() throws Exception {
		Host.install();
	}

	@Test
	public void showToastShowsTheMessageInTheToastLayoutForTwoSeconds() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home fragment is registered under the tag "1".
		BaseFragment home = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag("1");
		home.showToast("充值成功");
		LinearLayout bar = (LinearLayout) activity.findViewById(R.id.toast_layout);
		assertEquals("充值成功", ((TextView) bar.getChildAt(0)).getText().toString());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// After two seconds of looper time, the toast view is removed from the bar.
		assertEquals(0, bar.getChildCount());
	}

	@Test
	public void startFragmentShowsTheFragmentWithItsBundle() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BaseFragment home = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag("1");
		BaseFragment shown = new BaseFragment();
		Bundle bundle = new Bundle();
		home.startFragment(R.id.content, shown, bundle);
		ShadowLooper.idleMainLooper();
		assertTrue(shown.isAdded());
		assertEquals(bundle, shown.getArguments());
	}

	@Test
	public void aTaskRunsCallInTheBackgroundThenCallbackWhateverElseTheCallerHolds() throws Exception {
		List<String> steps = new ArrayList<String>();
		// a, b and d are never called; only call and then callback are recorded, in that order.
		new Task(new Block() {
			public void a(String p) { steps.add("a"); }
			public void b(String p) { steps.add("b"); }
			public void d(String p) { steps.add("d"); }

			@Override
			public boolean call(String param) {
				steps.add("call");
				return true;
			}

			@Override
			public void callback(String param) {
				steps.add("callback");
			}
		}).execute();
		Host.waitFor(() -> steps.size() >= 2, 5000);
		assertEquals("[call, callback]", steps.toString());
	}

	@Test
	public void theColorFilterPaintsTheColour() {
		ColorMatrix matrix = new ColorMatrix();
		((ColorMatrixColorFilter) ColorUtils.getColorFilter(0x336699)).getColorMatrix(matrix);
		float[] m = matrix.getArray();
		// The matrix carries 0x336699 as the R, G and B offsets 51, 102 and 153 at m[4], m[9] and
		// m[14], with the alpha scale at m[18] left at 1.
		assertArrayEquals(new float[] { 51, 102, 153, 1 }, new float[] { m[4], m[9], m[14], m[18] }, 0);
	}

	@Test
	public void hexTextAndNumbersConvertBothWays() {
		// Spaces in the text are ignored, so "3F00" becomes the two bytes 0x3F and 0x00.
		byte[] select = Util.toByteArray("00 A4 00 00 02 3F00");
		assertArrayEquals(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00 }, select);
		assertEquals("00A4000002", Util.toHexString(select, 0, 5));
		// Logs only the first three bytes, each followed by a space.
		assertEquals("00 A4 00 ", Util.logBuffer(select, 3));
		assertEquals(10000, Util.toInt(new byte[] { 0x00, 0x00, 0x27, 0x10 }));
		// Reads two bytes from offset 1: 0x27 and 0x10 give 0x2710, which is 10000.
		assertEquals(0x2710, Util.toInt(new byte[] { 0x01, 0x27, 0x10 }, 1, 2));
		assertEquals("00002710", Util.toHexString(Util.int2byteArray(10000)));
		// int2byteArray2 gives two big-endian bytes: 41 is 0x0029.
		assertEquals("0029", Util.toHexString(Util.int2byteArray2(41)));
		// Decoding stops at 0x00, so the trailing 0x20 never appears in the text.
		assertEquals("皖A", Util.HexToGBK(new byte[] { (byte) 0xCD, (byte) 0xEE, 0x41, 0x00, 0x20 }));
	}

	@Test
	public void mailAddressesAndDoubleClicks() {
		assertTrue(Util.isMailAddress("wang@example.com"));
		assertFalse(Util.isMailAddress("wang@example"));
		assertFalse(Util.isMailAddress("wang example.com"));
		// The first call passes, an immediate second call counts as a double click, and after 500
		// ms a call passes again.
		assertFalse(Util.isFastDoubleClick());
		assertTrue(Util.isFastDoubleClick());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertFalse(Util.isFastDoubleClick());
	}
}
