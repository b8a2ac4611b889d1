/*
 * Builds a filter that paints every pixel one RGB color and keeps its alpha. For example, red 0x80
 * gives 0x800000 / 0xFFFF = 128 as the red offset.
 */
package com.torritro.foundation.dialog;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

public class ColorUtils {
	public static ColorFilter getColorFilter(int color) {
		int redMask = 0xFF0000;
		int greenMask = 0x00FF00;
		int blueMask = 0x0000FF;

		int red = (color & redMask) / 0xFFFF;
		int green = (color & greenMask) / 0xFF;
		int blue = (color & blueMask);

		float[] matrix = { 0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0, blue,
				0, 0, 0, 1, 0, };

		return new ColorMatrixColorFilter(matrix);
	}
}
