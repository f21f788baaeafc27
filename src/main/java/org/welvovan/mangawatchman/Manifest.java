/*
 * Holds the application's custom cloud-to-device messaging permission name as a constant.
 */
package org.welvovan.mangawatchman;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="org.welvovan.mangawatchman.full.permission.C2D_MESSAGE";

	}
}
