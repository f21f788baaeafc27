/*
 * Static pass-throughs that read the x and y coordinates of one pointer of a multi-touch
 * MotionEvent, by pointer index.
 */
package org.welvovan.common.wrap;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class WrapMultyTouch 
{
	/**
	 * The index must lie between 0 and the event's pointer count minus one.
	 */
	public static float getEventX(MotionEvent event, int index)
	{
		return event.getX(index);
	}
	
	public static float getEventY(MotionEvent event, int index)
	{
		return event.getY(index);
	}
}
