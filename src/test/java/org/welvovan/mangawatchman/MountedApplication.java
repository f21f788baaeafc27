package org.welvovan.mangawatchman;

import android.os.Environment;
import android.provider.Settings;

import org.robolectric.shadows.ShadowEnvironment;
import org.welvovan.mangawatchman.full.ApplicationEx;

/** The host's part: the device has its id, and its external storage is mounted before the app starts. */
public class MountedApplication extends ApplicationEx {
	@Override
	public void onCreate() {
		// Both are set before super.onCreate(), so the app's own start already sees this id and
		// storage reported as mounted.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
