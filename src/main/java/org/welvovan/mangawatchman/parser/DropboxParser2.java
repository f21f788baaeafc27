/*
 * Adds Dropbox login to the Dropbox parser. The token pair and the display name are kept in the
 * "prefs" shared preferences, and loadCredentals reads them back into a new AndroidAuthSession
 * both on construction and after logout. startAuthorization opens AuthScreenActivity, authorize
 * starts the Dropbox flow when the session is not linked, and setAuthResult completes it, fetches
 * the account name and saves the tokens. isAuth and isLogIn both report the session's linked
 * state.
 */
package org.welvovan.mangawatchman.parser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.AuthScreenActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class DropboxParser2 extends DropboxParser implements AuthParser {
	final ApplicationEx app;

	// //////////////////////////////////////////
	// AUTHORIZATION
	private static final String KEY_USER_NAME = "db_user_name";
	private static final String KEY_ACCESS_KEY = "ACCESS_KEY";
	private static final String KEY_ACCESS_SECRET = "ACCESS_SECRET";
	public static final String KEY_ACCOUNT_PREFS = "prefs";
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	public DropboxParser2(ApplicationEx app, int image_id) {
		super(image_id);
		this.title = app.getString(R.string.dropbox_title);
		this.app = app;
		// Builds the session before anything else uses the parser, restoring any token pair saved
		// by an earlier login.
		loadCredentals();
	}

	@Override
	public String getPublicCatalog() {
		if (isAuth()) {
			// "?" is shown when the session is linked but no name was stored, for example when the
			// account lookup in setAuthResult failed.
			return userName != null ? userName : "?";
		}
		return app.getString(R.string.click_to_login);
	}

	String key;
	String secret;
	String userName;

	@Override
	public void loadCredentals() {
		SharedPreferences prefs = app.getSharedPreferences(KEY_ACCOUNT_PREFS, 0);
		key = prefs.getString(KEY_ACCESS_KEY, null);
		secret = prefs.getString(KEY_ACCESS_SECRET, null);
		userName = prefs.getString(KEY_USER_NAME, null);

		AppKeyPair appKeys = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
		Session session;

		// Both halves are required. With only one of them, an unlinked session is created and the
		// user has to log in again.
		if (key != null && secret != null) {
			AccessTokenPair accessToken = new AccessTokenPair(key, secret);
			session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		} else {
			session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		}
		setSession(session);
	}

	@Override
	public void saveCredentals() {
		SharedPreferences prefs = app.getSharedPreferences(KEY_ACCOUNT_PREFS, 0);
		SharedPreferences.Editor edit = prefs.edit();
		// A missing key or secret removes all three entries, so a half-written login is never left
		// in preferences.
		if (key != null && secret != null) {
			edit.putString(KEY_ACCESS_KEY, key);
			edit.putString(KEY_ACCESS_SECRET, secret);
			edit.putString(KEY_USER_NAME, userName);
		} else {
			edit.remove(KEY_ACCESS_KEY);
			edit.remove(KEY_ACCESS_SECRET);
			edit.remove(KEY_USER_NAME);
		}
		edit.commit();
	}

	@Override
	public void startAuthorization(Activity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), AuthScreenActivity.class);
		intent.putExtra("parser_id", DropboxParser.ID);
		activity.startActivity(intent);
	}

	public void authorize() {
		Session session = dropboxApi.getSession();
		// A session that is already linked is left alone, so calling this twice does not restart
		// the flow.
		if (!session.isLinked()) {
			AndroidAuthSession s = (AndroidAuthSession) session;
			s.startAuthentication(app);
		}
	}

	@Override
	public boolean isAuth() {
		Session session = dropboxApi.getSession();
		return session.isLinked();
	}

	@Override
	public void setAuthResult(String value) {
		Session session = dropboxApi.getSession();
		AndroidAuthSession s = (AndroidAuthSession) session;
		// When the flow did not succeed, nothing changes and the saved credentials stay as they
		// were.
		if (s.authenticationSuccessful()) {
			try {
				s.finishAuthentication();

				TokenPair tokens = s.getAccessTokenPair();

				// A failed account lookup is only logged. The tokens are still saved, and userName
				// keeps its previous value, which may be null.
				try {
					userName = dropboxApi.accountInfo().displayName;
				} catch (DropboxException e) {
					e.printStackTrace();
				}

				key = tokens.key;
				secret = tokens.secret;
				saveCredentals();

			} catch (IllegalStateException e) {
				// An IllegalStateException thrown anywhere in this block is shown as a toast, and
				// nothing is saved.
				Toast.makeText(app, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public boolean isLogIn() {
		return isAuth();
	}

	@Override
	public void logOut() {
		Session session = dropboxApi.getSession();
		session.unlink();

		SharedPreferences prefs = app.getSharedPreferences(KEY_ACCOUNT_PREFS, 0);
		SharedPreferences.Editor edit = prefs.edit();
		userName = null;
		// clear() wipes every key in the "prefs" file, not just the three Dropbox ones.
		// loadCredentals then finds no tokens and builds a fresh unlinked session.
		edit.clear();
		edit.commit();

		loadCredentals();
	}
}
