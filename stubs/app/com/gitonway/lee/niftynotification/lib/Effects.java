/*
 * Stand-in for the NiftyNotification library: the way a notification enters and leaves.
 */
package com.gitonway.lee.niftynotification.lib;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public enum Effects {
	slideIn;

	Animation in() {
		return slide(-1.0f, 0.0f);
	}

	Animation out() {
		return slide(0.0f, -1.0f);
	}

	private static Animation slide(float from, float to) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
		animation.setDuration(300);
		return animation;
	}
}
