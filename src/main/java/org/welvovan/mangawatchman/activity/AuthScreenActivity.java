package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.parser.AuthParser;
import org.welvovan.mangawatchman.parser.DropboxParser2;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.YandexDiskParser2;

/**
 * Sign-in to the storage sources that need it (AuthParser). It has no view of its own and is
 * reached two ways:
 * <ul>
 * <li>with the extra "parser_id" (DropboxParser2.startAuthorization): it starts the Dropbox
 * sign-in and, when the screen comes back, hands the outcome to setAuthResult;</li>
 * <li>as the target of the Yandex OAuth redirect (VIEW of a "mw-yandex" uri): the uri goes to
 * YandexDiskParser2.setAuthResult.</li>
 * </ul>
 * setAuthResult may reach the network, so it runs off the UI thread.
 */
public class AuthScreenActivity extends Activity {

	/**
	 * Read with Long.MAX_VALUE as the default, so an intent without this extra gets a lookup of
	 * that id. A result that is not a logged-out DropboxParser2 ends the screen.
	 */
	public static final String KEY_PARSER_ID = "parser_id";

	private ParserClass mParser;
	private boolean mFromRedirect = false;
	/**
	 * Becomes true once the screen has been paused, which means the Dropbox screen has covered it.
	 * From then on every resume check is final.
	 */
	private boolean mWasPaused = false;

	/**
	 * Starts the sign-in of an AuthParser that is not logged in and returns true; returns false
	 * when nothing had to be started.
	 */
	public static boolean startAuthIfNeed(Activity activity, ParserClass parser) {
		if (parser instanceof AuthParser) {
			AuthParser authParser = (AuthParser) parser;
			if (!authParser.isLogIn()) {
				authParser.startAuthorization(activity);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationEx app = (ApplicationEx) getApplication();
		Intent intent = getIntent();

		Uri data = intent.getData();
		// The redirect is matched by its scheme before the extra is read. Such an intent goes to
		// the Yandex parser whatever extras it carries.
		if (data != null && YandexDiskParser2.REDIRECT_SCHEME.equals(data.getScheme())) {
			mParser = app.yandexDiskParser;
			mFromRedirect = true;
			checkAuth(data.toString());
			return;
		}

		ParserClass parser = app.Parsers.getParserByLocalId(intent.getLongExtra(KEY_PARSER_ID, Long.MAX_VALUE));
		if (parser instanceof DropboxParser2 && !((DropboxParser2) parser).isLogIn()) {
			mParser = parser;
			// The Dropbox sign-in screen is shown over this one; onResume checks the outcome. A
			// recreated screen has started it already.
			if (savedInstanceState == null)
				((DropboxParser2) parser).authorize();
			else
				mWasPaused = true;
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWasPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A redirect is checked once, from onCreate. Later resumes of that screen start no further
		// check.
		if (mParser != null && !mFromRedirect)
			checkAuth(null);
	}

	private void checkAuth(String result) {
		new AuthResultTask(result, mFromRedirect || mWasPaused).execute();
	}

	/**
	 * Passes the result to the parser and finishes once it is logged in, or, when the check is
	 * final (the redirect, or a resume after the sign-in screen has come and gone), without a
	 * login. A check of the first resume, while the Dropbox screen is still starting, only waits.
	 */
	class AuthResultTask extends AsyncTaskEx<Void, Void, Boolean> {
		final String result;
		final boolean isFinal;

		AuthResultTask(String result, boolean isFinal) {
			this.result = result;
			this.isFinal = isFinal;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			AuthParser authParser = (AuthParser) mParser;
			// Checks of two resumes may overlap; the parser takes one result at a time.
			synchronized (AuthScreenActivity.class) {
				try {
					authParser.setAuthResult(result);
				} catch (Exception e) {
					// A failing setAuthResult leaves the decision to isLogIn, so the outcome is
					// simply "not logged in".
					e.printStackTrace();
				}
				// Read inside the lock so the state matches the result just set, not one set by an
				// overlapping check.
				return authParser.isLogIn();
			}
		}

		@Override
		protected void onPostExecute(Boolean loggedIn) {
			super.onPostExecute(loggedIn);
			// The task can end after the screen has been closed. In that case there is no toast
			// and no second finish.
			if (isFinishing())
				return;
			if (loggedIn) {
				Toast.makeText(getApplicationContext(), getString(R.string.auth_success) + " " + mParser.title, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else if (isFinal) {
				fail();
			}
		}

		/** AsyncTaskEx ends here when doInBackground failed with an error. */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (isFinal && !isFinishing())
				fail();
		}

		private void fail() {
			Toast.makeText(getApplicationContext(), getString(R.string.auth_fail) + " " + mParser.title, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
