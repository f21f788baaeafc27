/*
 * Builds the app's settings screen from the preference XML and wires each entry to the app's
 * static settings and to the cloud sync object. onCreate looks up the preferences, attaches
 * listeners, calls updatePrefs once, and last of all takes the screen's editor. The sign-in box,
 * language and navigation dialogs, and password dialogs then write their choices into static
 * fields on other classes. Some writes also go to SharedPreferences through that shared editor.
 * The sign-in flow is split: clicking launches the account screen and disables the box,
 * onActivityResult re-reads the auth state, and onResume re-enables the box.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;

import java.util.HashMap;

import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.ShareUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.AccountActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync.OnSyncProcessListener;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * Codes in the same order as the R.array.using_languages entries, because the language dialog
	 * maps each checkbox index straight to this array.
	 */
	public static final String[] USING_LANGUAGES = { "EN", "RU", "FR", "GER", "SPA", "IT", "POR", "ARA", "TUR", "IN", "VIE", "HUN"};

	/**
	 * Maps each language name string resource id to its short code, using the same codes as
	 * USING_LANGUAGES.
	 */
	public static HashMap<Integer, String> langsHash = new HashMap<Integer, String>(){
		private static final long serialVersionUID = 1458896900703899509L;
		{
			put(R.string.lang_english, "EN");
			put(R.string.lang_russian, "RU");
			put(R.string.lang_french, "FR");
			put(R.string.lang_german, "GER");
			put(R.string.lang_spanish, "SPA");
			put(R.string.lang_italian, "IT");
			put(R.string.lang_portuguese, "POR");
			put(R.string.lang_arabic, "ARA");
			put(R.string.lang_turkish, "TUR");
			put(R.string.lang_indonesia, "IN");
			put(R.string.lang_vietnam, "VIE");
			put(R.string.lang_hungarian, "HUN");
		}
	};

	public static boolean PrefShowAdultContent;

	/**
	 * Set to true when the class loads.
	 */
	static 
	{
		PrefShowAdultContent = true;
	}

	/**
	 * Accepted in place of the stored password when turning password protection off.
	 */
	private static final String MASTER_PASSWORD = "needadult";
	public static final String TAG = "SettingsFragment";
	/**
	 * Request code for the account screen, matched in onActivityResult to refresh the sign-in
	 * checkbox.
	 */
	private static final int AUTH_DIALOG_CODE = 4864;

	private ApplicationEx app;
	private Activity activity;
	private SharedPreferences.Editor prefEditor;
	/**
	 * Kept as fields so updatePrefs can enable or disable them whenever the reader kind changes.
	 */
	Preference useNavsPref, toggleTapPref, zoomCtrlsPref, scaleModePref, readDirPref;
	/**
	 * Wrapped in a Runnable so it can be posted with a delay on the application handler.
	 */
	Runnable updatePrefsPost = new Runnable(){
		public void run(){
			updatePrefs();
		}
	};
	private CheckBoxPreference prefSyncSignIn, prefToggleTapping;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		activity = getActivity();
		app = (ApplicationEx) activity.getApplication();
		addPreferencesFromResource(R.xml.preference);
		PreferenceScreen prefScreen = getPreferenceScreen();

		// The contact address gets an empty subject and body, while feedback below gets a subject
		// and the app version in the body.
		PreferenceScreen prefContact = (PreferenceScreen) prefScreen.findPreference("prefContact");
		if (prefContact!=null)
			prefContact.setIntent(ShareUtils.GetIntentForEmail(
					new String[]{getString(R.string.email_contact)}, 
					"",
					""));
		PreferenceScreen prefFeedBack = (PreferenceScreen) prefScreen.findPreference("prefFeedBack");
		if (prefFeedBack!=null)
			prefFeedBack.setIntent(ShareUtils.GetIntentForEmail(
					new String[]{getString(R.string.email_feed_back)}, 
					"Feed back",
					"Version=" +ApplicationEx.VersionApp));

		Preference prefVer = prefScreen.findPreference("prefVersion");
		prefVer.setSummary("Manga Watcher Application " + ApplicationEx.VersionApp);

		Preference prefLangs = prefScreen.findPreference("prefUsingLanguages");
		prefLangs.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{ 
				showUsingLangsDialog(); 
				return true;
			} 
		});

		useNavsPref = prefScreen.findPreference("prefUsingNavigations");
		useNavsPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{ 
				showNavsDialog(); 
				return true;
			} 
		});

		prefToggleTapping = (CheckBoxPreference) prefScreen.findPreference("prefToggleTapMode");
		prefSyncSignIn = (CheckBoxPreference) prefScreen.findPreference("prefSyncSignIn");
		final CheckBoxPreference prefAllowMangasSync = (CheckBoxPreference) prefScreen.findPreference("prefAllowMangasSync");
		final CheckBoxPreference prefAllowReadedSync = (CheckBoxPreference) prefScreen.findPreference("prefAllowReadedSync");

		// The checkbox mirrors the live auth state, not whatever value was last saved.
		prefSyncSignIn.setChecked(app.mw7sync.isAuth());
		prefSyncSignIn.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference,
					Object newValue){
				// Returning true lets the checkbox flip right away. When signing in,
				// onActivityResult later resets it to the real auth state.
				if (app.mw7sync.isAuth())
					app.mw7sync.makeSignOut(new OnSyncProcessListener() {						

						@Override
						public void onStartSync() {
							prefSyncSignIn.setEnabled(false);
						}

						@Override
						public void onProgressSync(Object progress) {
						}

						@Override
						public void onEndSync(boolean result, long dateLong) {
							// After sign-out, items are reloaded and both sync options are
							// cleared, so nothing stays marked for syncing.
							prefSyncSignIn.setEnabled(true);
							app.globalData.loadItems();
							prefAllowMangasSync.setChecked(false);
							prefAllowReadedSync.setChecked(false);
						}
					});
				else
				{
					// Disabled until the account screen returns. onResume turns it back on.
					prefSyncSignIn.setEnabled(false);
					startActivityForResult(new Intent(app.getApplicationContext(), AccountActivity.class), AUTH_DIALOG_CODE);
				}

				return true;
			}
		});


		if(prefAllowMangasSync!=null)
			prefAllowMangasSync.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference,
						Object newValue){
					// Only a change to checked asks for confirmation. The library sync task runs
					// only on the positive button, and the checkbox stays checked either way
					// because the listener returns true.
					if(newValue instanceof Boolean && (Boolean)newValue){
						AppUtils.showYesNoDialog(activity, 
								getString(R.string.dlg_title_sync_library), 
								getString(R.string.dlg_text_sync_library), 
								null, 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								(new MainActivity.SyncLibraryTask(activity)).execute(new Boolean[]{true, MangaWatcherSync.PrefAllowReadedSync});
							}
						}, 
								null
								);
					}
					return true;
				}
			});

		if(prefAllowReadedSync!=null)
			prefAllowReadedSync.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference,
						Object newValue){
					// Turning on read-state sync starts the task at once, without a confirmation
					// dialog.
					if(newValue instanceof Boolean && (Boolean)newValue){
						(new MainActivity.SyncLibraryTask(activity)).execute(new Boolean[]{false,true});
					}
					return true;
				}
			});

		//check if password item exists 
		final CheckBoxPreference prefAdultContentPassword = (CheckBoxPreference) prefScreen.findPreference("prefAdultContentSecret");
		if(prefAdultContentPassword!=null){

			prefAdultContentPassword.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference,
						Object newValue){
					// Checking asks for a new password; unchecking asks for the current one. The
					// final checkbox state is always set from the dialog callbacks.
					if((Boolean)newValue){
						AppUtils.showSetPassword(activity, 
								getString(R.string.pref_adult_content_secret), 
								getString(R.string.enter_new_password), 
								new AppUtils.OnTextInputListener() {
							@Override
							public void onSetText(String value) {
								// A blank or whitespace-only entry leaves protection off, so an
								// empty password can never turn it on.
								if(value.trim().length()>0){
									setAdultPassword(value);
									prefAdultContentPassword.setChecked(true);
								}
								else{
									prefAdultContentPassword.setChecked(false);
								}
							}

							@Override
							public void onCancel() {
								prefAdultContentPassword.setChecked(false);
							}
						});
					} else {
						AppUtils.showSetPassword(activity, 
								getString(R.string.pref_adult_content_secret), 
								getString(R.string.enter_current_password), 
								new AppUtils.OnTextInputListener() {
							@Override
							public void onSetText(String value) {
								String current = getAdultPassword();
								// Either the stored password or the fixed master string clears the
								// password to an empty string and turns protection off. Any other
								// input, or cancelling, keeps it on.
								if(value.equals(current)
										|| value.equals(MASTER_PASSWORD)){ //force allow
									setAdultPassword("");
									prefAdultContentPassword.setChecked(false);
								}
								else{
									prefAdultContentPassword.setChecked(true);
								}
							}

							@Override
							public void onCancel() {
								prefAdultContentPassword.setChecked(true);
							}
						});
					}
					// Returning false stops the framework from applying the click, because the
					// dialog callbacks above decide the state.
					return false;
				}
			});
		}
		final CheckBoxPreference prefShowAdultContent = (CheckBoxPreference) prefScreen.findPreference("prefShowAdultContent");
		if(prefShowAdultContent!=null){
			prefShowAdultContent.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference,
						final Object newValue){
					boolean allow = true;
					// A password is needed only when turning the option on while protection is
					// checked. Turning it off, or having no protection, applies the change at once
					// in the else branch.
					if((Boolean)newValue 
							&& prefAdultContentPassword.isChecked()){
						AppUtils.showSetPassword(activity, 
								getString(R.string.pref_show_adult_content), 
								getString(R.string.enter_current_password), 
								new AppUtils.OnTextInputListener() {
							@Override
							public void onSetText(String value) {
								String current = getAdultPassword();
								// Only the stored password is compared here, so a wrong entry
								// leaves the box unchecked and the static setting unchanged.
								boolean allow = value.equals(current);
								prefShowAdultContent.setChecked(allow);
								if(allow){
									PrefsStoreHelper.PrefShowAdultContent = (Boolean)newValue;
									// Marks manga data for reload and notifies observers, so lists
									// reflect the new adult-content filter.
									app.globalData.setMangaReload();
									app.globalData.parserDataSetObservable.notifyChanged();
								}
							}

							@Override
							public void onCancel() {
								prefShowAdultContent.setChecked(false);
							}
						});
						// The listener returns false so the click is not applied yet. onSetText
						// checks the box itself only if the password matches.
						allow = false; //allowing in onSetText action
					} else {
						PrefsStoreHelper.PrefShowAdultContent = (Boolean)newValue;
						app.globalData.setMangaReload();
						app.globalData.parserDataSetObservable.notifyChanged();
					}
					return allow;
				}
			});
		}

		CheckBoxPreference prefLibraryClassic = (CheckBoxPreference) prefScreen.findPreference("prefLibraryClassic");
		prefLibraryClassic.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				MangaShelveAdapter.PrefLibraryClassic = (Boolean)newValue;
				// Broadcasts a library-change action so receivers can redraw the shelf in the new
				// layout.
				app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
				return true;
			}
		}); 

		toggleTapPref = prefScreen.findPreference("prefToggleTapMode");

		zoomCtrlsPref = prefScreen.findPreference("prefZoomCtrls");

		scaleModePref = prefScreen.findPreference("prefScaleMode");

		readDirPref = prefScreen.findPreference("prefReadingDirection");

		Preference readerType = prefScreen.findPreference("prefReaderKind");
		readerType.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Change listeners run before the new value is saved, and updatePrefs reads
				// WatchActivity.PrefReaderKind rather than newValue. So it is posted to run 100 ms
				// later instead of being called here.
				ApplicationEx.handler.postDelayed(updatePrefsPost, 100);
				return true;
			}
		});  

		updatePrefs();

		// Taken last; setAdultPassword and both dialogs use this editor, so they rely on onCreate
		// having finished.
		prefEditor = prefScreen.getEditor();
	}

	/**
	 * Example: "simple" or "pagination" enables the four navigation-related entries and reading
	 * direction. "pagination_vert" disables all five. Any other kind disables the four but keeps
	 * reading direction enabled.
	 */
	void updatePrefs(){
		boolean navsEna = 
				WatchActivity.PrefReaderKind.equals("simple") ||
				WatchActivity.PrefReaderKind.equals("pagination")
				;
		useNavsPref.setEnabled(navsEna);
		toggleTapPref.setEnabled(navsEna);
		zoomCtrlsPref.setEnabled(navsEna);
		scaleModePref.setEnabled(navsEna);
		readDirPref.setEnabled(!WatchActivity.PrefReaderKind.equals("pagination_vert"));
	}

	@Override
	public void onDestroy(){
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Re-enables the sign-in checkbox that was disabled while the account screen was open.
		prefSyncSignIn.setEnabled(true);
		updatePrefs();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case AUTH_DIALOG_CODE:
			// Refreshes the checkbox from the actual auth state whatever resultCode the account
			// screen returned.
			prefSyncSignIn.setChecked(app.mw7sync.isAuth());
			break;
		}
	}

	public String getAdultPassword(){
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("prefAdultPassword", "");
	}

	/**
	 * Commits at once, so the new password is stored before the dialog callback goes on to update
	 * the checkbox.
	 */
	public void setAdultPassword(String value){
		prefEditor.putString("prefAdultPassword", value);
		prefEditor.commit();
	}

	public void showUsingLangsDialog(){

		boolean[] langs = new boolean[USING_LANGUAGES.length];
		String s = "";
		// An empty stored list counts as every language selected. Otherwise each code is looked up
		// with contains in the comma-separated string. Example: "EN,RU" checks the first two boxes
		// and builds s as "EN,RU,".
		for (int i = 0; i < langs.length; i++) { 
			langs[i] = GlobalStringUtils.isEmpty(PrefsStoreHelper.PrefUsingLanguages) 
					|| PrefsStoreHelper.PrefUsingLanguages.contains(USING_LANGUAGES[i]);
			if(langs[i])
				s += USING_LANGUAGES[i] + ",";
		}
		final boolean[] langs_arr = langs;

		Log.i(TAG, "USING_LANG=" + s);
		AlertDialog dlg = new AlertDialog.Builder(activity)
		.setMultiChoiceItems(R.array.using_languages, langs_arr, new DialogInterface.OnMultiChoiceClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) { 
				langs_arr[whichButton]=isChecked;
				Log.i(TAG, "USING_LANG=" + whichButton);
				// The list is rebuilt from every checkbox on each click, with commas only between
				// entries. Example: boxes 0 and 2 give "EN,FR". Unchecking all stores an empty
				// string, which this dialog later shows as all selected.
				PrefsStoreHelper.PrefUsingLanguages = "";
				int index = 0;
				for(boolean bl:langs_arr)
				{
					if(bl)
					{
						if(!GlobalStringUtils.isEmpty(PrefsStoreHelper.PrefUsingLanguages))
							PrefsStoreHelper.PrefUsingLanguages += ",";
						PrefsStoreHelper.PrefUsingLanguages += USING_LANGUAGES[index];
					}
					index++;
				}
				prefEditor.putString("prefUsingLanguages",PrefsStoreHelper.PrefUsingLanguages);
				prefEditor.commit();
				// Observers of parser data are notified so language-filtered content refreshes
				// while the dialog stays open.
				app.globalData.parserDataSetObservable.notifyChanged();
			}   })
			.setPositiveButton(R.string.close_caption,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
				} })
				.create();
		dlg.show();
	}

	public void showNavsDialog(){
		// Array order must match R.array.using_navigations_simple and the five assignments below,
		// since the checkbox index picks both the element and the field.
		final boolean[] navigs = new boolean[]{
				WatchActivity.PrefUseTapping,
				WatchActivity.PrefUseFlipping,
				WatchActivity.PrefUseVolumeButtons,
				WatchActivity.PrefUseTrackPad,
				WatchActivity.PrefUseArrowsButtons,
		}; 
		AlertDialog dlg = new AlertDialog.Builder(activity)
		.setMultiChoiceItems(R.array.using_navigations_simple, navigs, new DialogInterface.OnMultiChoiceClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) { 
				navigs[whichButton]=isChecked;
				Log.i(TAG, "USING_NAVG=" + whichButton);
				int index = 0;
				// Copies all five flags back on every click, so the static fields always match the
				// dialog state.
				WatchActivity.PrefUseTapping = navigs[index++];
				WatchActivity.PrefUseFlipping = navigs[index++];
				WatchActivity.PrefUseVolumeButtons = navigs[index++];
				WatchActivity.PrefUseTrackPad = navigs[index++];
				WatchActivity.PrefUseArrowsButtons = navigs[index++];
				// The toggle-tap option makes sense only when tapping navigation is on, so its
				// enabled state follows that flag.
				prefToggleTapping.setEnabled(WatchActivity.PrefUseTapping);
				// The tapping flag is saved under the "prefInvisibleArrows" key, not a
				// tapping-named key.
				prefEditor.putBoolean("prefInvisibleArrows", WatchActivity.PrefUseTapping);
				prefEditor.putBoolean("prefUseFlipping", WatchActivity.PrefUseFlipping);
				prefEditor.putBoolean("prefUseVolumeButtons", WatchActivity.PrefUseVolumeButtons);
				prefEditor.putBoolean("prefUseTrackPad", WatchActivity.PrefUseTrackPad);
				prefEditor.putBoolean("prefUseArrowsButtons", WatchActivity.PrefUseArrowsButtons);
				prefEditor.commit();
			}   })
			.setPositiveButton(R.string.close_caption,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
				} })
				.create();
		dlg.show();
	}

}
