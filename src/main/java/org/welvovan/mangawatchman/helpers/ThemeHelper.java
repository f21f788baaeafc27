/*
 * Applies the app theme, either directly to an activity or to a fragment by cloning its inflater
 * with a themed context.
 */
package org.welvovan.mangawatchman.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.welvovan.mangawatchman.R;

public class ThemeHelper {

	public static void setTheme(final Activity activity) {
		activity.setTheme(R.style.Theme_App);
	}

	/**
	 * The caller must use the returned inflater, because the one passed in is left unthemed.
	 */
	public static LayoutInflater setTheme(final Fragment fragment,
			LayoutInflater inflater) {
		Context themeWrapper = new ContextThemeWrapper(fragment.getActivity(),
				R.style.Theme_App);
		inflater = inflater.cloneInContext(themeWrapper);
		return inflater;
	}

}
