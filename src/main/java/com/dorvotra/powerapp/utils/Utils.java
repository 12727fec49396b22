/*
 * Converts dp to pixels with the screen density that init must read first.
 */
package com.dorvotra.powerapp.utils;

import android.content.Context;

public class Utils {

	private static float mDensity = 1f;

	public static void init(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public static int diptopx(int dip) {
		// Adding 0.5 rounds the result: 10 dp at density 2.75 gives 28.
		return (int) (dip * mDensity + 0.5f);
	}
}
