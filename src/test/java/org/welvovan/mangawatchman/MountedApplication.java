package org.welvovan.mangawatchman;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.welvovan.mangawatchman.full.ApplicationEx;

/** The host's part: the device's external storage is mounted before the app starts. */
public class MountedApplication extends ApplicationEx {
	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
