/*
 * Toggles visibility of Android views to show a loading or empty view while content loads, then
 * restores the content. The begin/end overloads find views by id in an Activity or a parent View,
 * or take them directly. Two-view forms route through setFlipViews, which shows one view and hides
 * the other. LoadingViewer keeps a count so that nested begin calls must all be matched by end
 * calls before the loading view is hidden.
 */
package org.welvovan.common.android;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class ViewHelper {
	public static final String TAG = "ViewHelper";

	public static void beginSetEmptyView(Activity activity, int loadingViewId) {
		activity.findViewById(loadingViewId).setVisibility(View.VISIBLE);
	}

	public static void endSetEmptyView(Activity activity, int loadingViewId) {
		activity.findViewById(loadingViewId).setVisibility(View.GONE);
	}

	/**
	 * Shows the emptyId view and hides the originId view; the matching end overload swaps them
	 * back.
	 */
	public static void beginSetEmptyView(Activity activity, int originId,
			int emptyId) {
		View view = activity.findViewById(originId);
		View empty = activity.findViewById(emptyId);

		setFlipViews(empty, view);
	}

	public static void endSetEmptyView(Activity activity, int originId,
			int emptyId) {
		View view = activity.findViewById(originId);
		View empty = activity.findViewById(emptyId);
		setFlipViews(view, empty);
	}

	public static void beginSetEmptyView(View fragment_main_frame,
			int originId, int emptyId) {
		View view = fragment_main_frame.findViewById(originId);
		View empty = fragment_main_frame.findViewById(emptyId);

		setFlipViews(empty, view);
	}

	public static void endSetEmptyView(View fragment_main_frame,
			int asset_list_view, int emptyId) {
		View view = fragment_main_frame.findViewById(asset_list_view);
		View empty = fragment_main_frame.findViewById(emptyId);

		setFlipViews(view, empty);
	}

	public static void beginSetEmptyView(View result, int loadingViewId) {
		result.findViewById(loadingViewId).setVisibility(View.VISIBLE);
	}

	public static void endSetEmptyView(View result, int loadingViewId) {
		result.findViewById(loadingViewId).setVisibility(View.GONE);
	}

	public static void beginSetEmptyView(View view, View emptyView) {
		setFlipViews(emptyView, view);
	}

	public static void endSetEmptyView(View view, View emptyView) {
		setFlipViews(view, emptyView);
	}

	/**
	 * The first argument is made VISIBLE and the second GONE; if either is null, neither changes
	 * and only an error is logged.
	 */
	private static void setFlipViews(View off, View on) {
		if (off != null && on != null) {
			off.setVisibility(View.VISIBLE);
			on.setVisibility(View.GONE);
		} else {
			Log.e(TAG, "ERROR! Some views is NULL!!");
		}
	}

	public static class LoadingViewer {
		private final View main;
		private final View loading;
		private final boolean twoViews ;
		/**
		 * Number of begin calls not yet matched by end; views are restored only when it falls back
		 * to zero.
		 */
		private int referenceCount = 0;

		/**
		 * Single-view form: main stays null, and begin and end only toggle the loading view.
		 */
		public LoadingViewer(Activity activity, int loadingViewId) {
			this.main = null;
			this.loading =activity.findViewById(loadingViewId);
			twoViews = false;
		}

		public LoadingViewer(Activity activity, int mainId, int loadingViewId) {
			this.main = activity.findViewById(mainId);
			this.loading =activity.findViewById(loadingViewId);
			twoViews = true;
		}

		/**
		 * E.g. begin, begin, end leaves the count at 1 with the loading view still shown; the
		 * second end hides it.
		 */
		public void begin() {
			if (twoViews) {
				beginSetEmptyView(main, loading);
			} else {
				loading.setVisibility(View.VISIBLE);
			}

			referenceCount++;
			Log.i(TAG, "begin loaging: "+referenceCount);
		}
		
		public void end() throws Exception { 		
			referenceCount--;
			Log.i(TAG, "end loaging: "+referenceCount);
			// An end without a matching begin resets the count to zero and throws, leaving the
			// views unchanged.
			if (referenceCount < 0) {
				referenceCount = 0;
				throw new Exception("Error! Reference count < 0.");
			} else if (referenceCount == 0 && twoViews) {
				endSetEmptyView(main, loading);
			} else if (referenceCount == 0 && !twoViews) {
				loading.setVisibility(View.GONE);
			}
		}
	}
}
