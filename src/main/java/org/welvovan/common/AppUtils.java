/*
 * Groups small Android helpers that activities and other code call directly: time-unit and
 * connection-status constants, SDK and screen checks, keyboard hiding, URL and store intents,
 * simple dialogs and duration formatting. The methods share no state beyond static constants
 * computed once when the class loads. The dialog helpers build on each other: showSetPassword
 * places a password field inside the yes/no dialog from showYesNoDialog and forwards the chosen
 * button to an OnTextInputListener.
 */
package org.welvovan.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.welvovan.mangawatchman.R;

public class AppUtils {
	
	/**
	 * Callback for showSetPassword: onSetText gets the typed text after the Yes button, onCancel
	 * runs after the No button.
	 */
	public interface OnTextInputListener {
		void onSetText(String s);
		void onCancel();
	}

	/**
	 * Millisecond multiples used by getTimeLengthToString to split a duration into hours, minutes
	 * and seconds.
	 */
	public static final long SECOND_IN_MILLIS = (long) 1000;
	public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
	public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
	public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
	public static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;

	/**
	 * Result codes of getConnectionStatus.
	 */
	public static final int CONNECTION_STAT_UNKN = 0; // - UNKNOWN
	public static final int CONNECTION_STAT_DISCONNECT = 1; // - DISCONNECT
	public static final int CONNECTION_STAT_MOBILE = 2; // - MOBILE
	public static final int CONNECTION_STAT_WIFI = 3; // - WIFI
	public static final int CONNECTION_STAT_WARN = 4; // - WARNING
	
	public static int getVersionSDK(){
		return Integer.parseInt(Build.VERSION.SDK);
	}
	
	/**
	 * Read once at class load; UpToHoneycomb is fixed from this value and is true from API 11 on.
	 */
	public static int VersionSDK = getVersionSDK();
	public static final boolean UpToHoneycomb = VersionSDK >= Build.VERSION_CODES.HONEYCOMB;
	public static boolean hasMultiTouch(){
		return getVersionSDK() >= 5;
	}

    /**
     * The view only supplies the window token; the flags value 0 hides the keyboard
     * unconditionally.
     */
    public static void HideSoftKeyboard(Activity a, View v) {
    	InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }    
    
	public static void BrowseUrl(Activity activity, String sUrl) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
		activity.startActivity(i);
	}

	/**
	 * The first network that is connected or connecting decides the result. With allowRoaming
	 * false, a roaming mobile network is skipped and the loop goes on to the next network. Any
	 * connected type other than mobile is reported as WIFI. If no network qualifies the result is
	 * DISCONNECT, and UNKN is returned only when the connectivity service is unavailable.
	 */
	public static int getConnectionStatus(Context context, boolean allowRoaming) {
		NetworkInfo[] networkInfo;
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan == null)
			return CONNECTION_STAT_UNKN;
		networkInfo = conMan.getAllNetworkInfo();
		for (NetworkInfo info : networkInfo) {
			int netType = info.getType();
			if (info.isConnectedOrConnecting()) {
				switch (netType) {
					case ConnectivityManager.TYPE_MOBILE:
						if (info.isRoaming() && !allowRoaming) {
							// continue here acts on the for loop, not the switch.
							continue; // в роуминге не грузим
						}
						return CONNECTION_STAT_MOBILE;
					default:
						return CONNECTION_STAT_WIFI;
				}
			}
		}
		return CONNECTION_STAT_DISCONNECT;
	}
	public static void ShowOkDialog(Activity activity, String text){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
		alertbox.setMessage(text);
		alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				return;
			}
		});
		alertbox.show();
	}	
	
	/**
	 * The view v is shown under the message; the button labels come from string resources, and the
	 * dialog can be dismissed with Back, in which case neither listener runs.
	 */
	public static void showYesNoDialog(Activity activity, String sTitle, String sMessage
			, View v
			, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no){
		new AlertDialog.Builder(activity)
			  .setTitle(sTitle)
			  .setMessage(sMessage)
			  .setView(v)
			  .setCancelable(true)
			  .setPositiveButton(activity.getString(R.string.const_Yes), yes)
			  .setNegativeButton(activity.getString(R.string.const_No), no)
			  .create().show();
	}	
	
	/**
	 * The text is delivered only through the Yes button. A dismissal with Back calls neither
	 * onSetText nor onCancel, because no cancel listener is set.
	 */
	public static void showSetPassword(Activity activity, String title, String message, final OnTextInputListener listener) {
		final EditText editPass1 = new EditText(activity);
		editPass1.setHint(R.string.enter_password);
        editPass1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AppUtils.showYesNoDialog(activity, title, message, editPass1,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if( listener!=null ){
						listener.onSetText(editPass1.getText().toString());
					}
				}
			},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if( listener!=null ){
						listener.onCancel();
					}
				}
			}
		);
	}
	
	/**
	 * Returns "?" when the package info cannot be read; the exception is only printed.
	 */
	public static String getVersionApp(Context context){
		String sVersion="?";
		try {
			sVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sVersion;
	}

	public static boolean isHoneycomb(){
		return Build.VERSION.SDK_INT>=11;
	}
	public static boolean isTablet(Context context){
		// Masks out the size bits of screenLayout, so both large and xlarge screens count as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	public static boolean isHoneycombTablet(Context context){
		return isHoneycomb() && isTablet(context);
	}
	
	/**
	 * Splits length in milliseconds into whole hours, minutes and seconds, dropping leftover
	 * milliseconds. Example: 3,725,000 gives 1 h, 2 min, 5 s, so "1:02h" for chapters or "1:02:05"
	 * otherwise; 65,000 gives "1:05"; 5,000 gives "5s". Zero becomes "0" when check_on_null is
	 * set, else "-".
	 */
	public static String getTimeLengthToString(int length, boolean isChapter, final boolean check_on_null) {
		String sLength;

		if( length==0 ){
			sLength = check_on_null ? "0" : "-";
		}else{
			int hour = (int) (length / HOUR_IN_MILLIS);
			length -= (hour * HOUR_IN_MILLIS);
			int minutes = (int) (length / MINUTE_IN_MILLIS);
			length -= (minutes * MINUTE_IN_MILLIS);
			int secs = (int) (length / SECOND_IN_MILLIS);
			if (hour > 0) {
				sLength = isChapter ? String.format("%d:%02dh", hour, minutes)
									: String.format("%d:%02d:%02d", hour, minutes, secs);
			} else if (minutes > 0) {
				sLength = String.format("%d:%02d", minutes, secs);
			} else {
				sLength = String.format("%ds", secs);
			}
		}
		return sLength;
	}
	
	/**
	 * The market: scheme opens the store app; if starting it throws, for instance when nothing
	 * handles that scheme, the same page is opened as a web URL.
	 */
	public static void openAppInGooglePlay(Activity activity, String appPack) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appPack)));
		} catch (Exception e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPack)));
		}
	}
	
	public static void searchInGooglePlay(Activity activity, String q) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=" + q)));
		} catch (Exception e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://play.google.com/store/apps/search?q=" + q)));
		}
	}
	
	
	
}
