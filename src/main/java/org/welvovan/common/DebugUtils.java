/*
 * Routes log output by numeric level and offers memory and title-bar helpers that report zero or
 * do nothing.
 */
package org.welvovan.common;

import android.app.Activity;
import android.util.Log;

public class DebugUtils {
	public static final int LOG_ERR=0;
	public static final int LOG_WARN=1;
	public static final int LOG_INF=2;
	public static final int LOG_DBG=3;
	
	/**
	 * Maps LOG_ERR to LOG_DBG onto the matching Log call; other levels are ignored.
	 */
	public static void Logging(int lvl, String TAG, String msg){
		switch( lvl ){
			case LOG_ERR:	Log.e(TAG, msg);	break;
			case LOG_WARN:	Log.w(TAG, msg);	break;
			case LOG_INF:	Log.i(TAG, msg);	break;
			case LOG_DBG:	Log.d(TAG, msg);	break;
		}
	}
	
	public static long getMemomryUsedSize(){
		return 0;
	}
	public static long getHeapUsedSize() {
		return 0;
	}
	public static void setTitleBarHeapAllocatedSize(Activity activity) {
	}

}
