/*
 * A ViewPager that ignores all touch input, so its pages change only when code selects them.
 */
package com.torritro.foundation.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 充值流程的ViewPager：页面只由代码切换，手指滑动不翻页，以免跳过支付或写卡步骤
 */
public class TouchViewPager extends ViewPager {

	public TouchViewPager(Context context) {
		super(context);
	}

	public TouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false here and in onTouchEvent means the pager never starts a drag, and
		// touches still reach the child views.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
