/*
 * Holds a log tag and two list colours: white and light grey.
 */
package org.welvovan.common;

import android.graphics.Color;

public class DrawableUtils {
	public static final String TAG = "DrawableUtils";
	public static int list_color2 = Color.rgb(0xFF,0xFF,0xFF);
	public static int list_color1 = Color.rgb(0xE0,0xE0,0xE0);

}
