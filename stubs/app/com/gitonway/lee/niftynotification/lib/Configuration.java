/*
 * Stand-in for the NiftyNotification library (not served by any registry): the settings of one
 * notification, built with Configuration.Builder as BaseFragment.showToast does.
 */
package com.gitonway.lee.niftynotification.lib;

import android.graphics.Color;

public class Configuration {
	final int backgroundColor;
	final int textColor;
	final long displayDuration;
	final int viewHeight;

	private Configuration(Builder builder) {
		backgroundColor = builder.backgroundColor;
		textColor = builder.textColor;
		displayDuration = builder.displayDuration;
		viewHeight = builder.viewHeight;
	}

	public static class Builder {
		private int backgroundColor = Color.WHITE;
		private int textColor = Color.BLACK;
		private long displayDuration = 1500;
		private int viewHeight = 48;

		public Builder setBackgroundColor(String color) {
			backgroundColor = Color.parseColor(color);
			return this;
		}

		public Builder setTextColor(String color) {
			textColor = Color.parseColor(color);
			return this;
		}

		public Builder setDispalyDuration(long millis) {
			displayDuration = millis;
			return this;
		}

		public Builder setViewHeight(int height) {
			viewHeight = height;
			return this;
		}

		public Configuration build() {
			return new Configuration(this);
		}
	}
}
