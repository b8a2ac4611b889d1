/*
 * Stand-in for the NiftyNotification library: shows a message as a bar in the given container of
 * the activity, slides it in, and removes it after the configured time.
 */
package com.gitonway.lee.niftynotification.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class NiftyNotificationView {
	private final ViewGroup container;
	private final TextView view;
	private final Effects effect;
	private final Configuration cfg;

	private NiftyNotificationView(Activity activity, CharSequence msg, Effects effect, int containerId,
			Configuration cfg) {
		this.container = (ViewGroup) activity.findViewById(containerId);
		this.effect = effect;
		this.cfg = cfg;
		view = new TextView(activity);
		view.setText(msg);
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(cfg.backgroundColor);
		view.setTextColor(cfg.textColor);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cfg.viewHeight));
	}

	public static NiftyNotificationView build(Activity activity, CharSequence msg, Effects effect, int containerId,
			Configuration cfg) {
		return new NiftyNotificationView(activity, msg, effect, containerId, cfg);
	}

	public void show() {
		container.addView(view);
		view.startAnimation(effect.in());
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.startAnimation(effect.out());
				container.removeView(view);
			}
		}, cfg.displayDuration);
	}
}
