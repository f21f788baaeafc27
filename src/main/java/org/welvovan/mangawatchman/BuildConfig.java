package org.welvovan.mangawatchman;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
