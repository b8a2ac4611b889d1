package com.torritro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torritro.activity.FreeActivity;
import com.torritro.f.R;
import com.unionpay.uppay.PayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	private FreeActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Bundle b = new Bundle();
		b.putString("type", "0");
		b.putInt("readingType", 0);
		b.putString("ECardNo", "34010001201600001234");
		b.putString("ECardId", "04112233");
		b.putBoolean("useNFC", true);
		b.putString("LICENCE", "皖A12345");
		b.putString("BALANCE", "123.45");
		b.putString("OWNER", "张三");
		b.putString("DATE", "2016.01.01 - 2036.01.01");
		activity = Robolectric.buildActivity(FreeActivity.class, new Intent().putExtras(b)).setup().get();
	}

	@Test
	public void aGoodAmountOpensThePaymentPlugIn() throws Exception {
		assertEquals("123.45", ((TextView) activity.findViewById(R.id.tv_balance)).getText().toString());
		activity.findViewById(R.id.bt_pay_btn2).performClick();
		assertEquals("100", ((EditText) activity.findViewById(R.id.et_amount)).getText().toString());
		activity.findViewById(R.id.bt_pay).performClick();
		Dialog tip = ShadowDialog.getLatestDialog();
		tip.findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
		Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertNotNull(pay.getStringExtra("tn"));
	}
}
