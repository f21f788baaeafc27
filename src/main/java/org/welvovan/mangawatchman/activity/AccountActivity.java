/*
 * onCreate wires the three buttons and then calls updateViews, which picks between the sign-in
 * form and the signed-in panel from mw7sync.isAuth(). Sign-in and sign-up both go through sign,
 * which checks the fields and starts a SignTask. Sign-out calls makeSignOut with a listener.
 * setBusy shows the progress view and disables all three buttons while a task or a sign-out runs.
 * Both completion paths check isFinishing before they touch any views.
 */
package org.welvovan.mangawatchman.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;

/**
 * The MangaWatcher Sync account: sign in or sign up with a login and a password, or, when already
 * signed in, show the login and offer to sign out. A successful sign-in or sign-up returns
 * RESULT_OK and closes the screen.
 */
public class AccountActivity extends ActionBarActivity {

	/**
	 * The application object. It holds the mw7sync account and globalData, which outlive this
	 * screen.
	 */
	private ApplicationEx mApp;
	private View mForm;
	private View mSigned;
	private View mProgress;
	private EditText mLogin;
	private EditText mPass;
	private TextView mName;
	/**
	 * Holds the last task started, so that sign can refuse to start a second one while this one is
	 * RUNNING. A finished task does not block a new one.
	 */
	private SignTask mSignTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		mApp = (ApplicationEx) getApplication();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.account_title);

		mForm = findViewById(R.id.account_form);
		mSigned = findViewById(R.id.account_signed);
		mProgress = findViewById(R.id.account_progress);
		mLogin = (EditText) findViewById(R.id.account_login);
		mPass = (EditText) findViewById(R.id.account_pass);
		mName = (TextView) findViewById(R.id.account_name);

		((Button) findViewById(R.id.account_sign_in)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sign(false);
			}
		});
		((Button) findViewById(R.id.account_sign_up)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sign(true);
			}
		});
		((Button) findViewById(R.id.account_sign_out)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signOut();
			}
		});

		updateViews();
	}

	private void updateViews() {
		// The two panels are mutually exclusive: exactly one of them is visible.
		boolean auth = mApp.mw7sync.isAuth();
		mForm.setVisibility(auth ? View.GONE : View.VISIBLE);
		mSigned.setVisibility(auth ? View.VISIBLE : View.GONE);
		mName.setText(getString(R.string.account_signed_as) + " " + mApp.mw7sync.getName());
	}

	private void setBusy(boolean busy) {
		mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
		// The buttons are looked up again here rather than kept in fields.
		findViewById(R.id.account_sign_in).setEnabled(!busy);
		findViewById(R.id.account_sign_up).setEnabled(!busy);
		findViewById(R.id.account_sign_out).setEnabled(!busy);
	}

	private void sign(boolean signUp) {
		// A second tap while a task is running is ignored, so only one request is in flight at a
		// time.
		if (mSignTask != null && mSignTask.getStatus() == AsyncTaskEx.Status.RUNNING)
			return;
		// The login is trimmed but the password is not, so spaces inside a password are kept. A
		// login made only of spaces becomes empty and is rejected below.
		String login = mLogin.getText().toString().trim();
		String pass = mPass.getText().toString();
		if (login.length() == 0 || pass.length() == 0) {
			Toast.makeText(mApp, R.string.account_empty_fields, Toast.LENGTH_SHORT).show();
			return;
		}
		mSignTask = new SignTask(signUp);
		// The order matters: doInBackground reads the login as params[0] and the password as
		// params[1].
		mSignTask.execute(login, pass);
	}

	/**
	 * Signs out on the server and clears the account; as in SettingsFragment, the library is
	 * reloaded and the two sync settings are switched off.
	 */
	private void signOut() {
		mApp.mw7sync.makeSignOut(new MangaWatcherSync.OnSyncProcessListener() {
			@Override
			public void onStartSync() {
				setBusy(true);
			}

			@Override
			public void onProgressSync(Object value) {
			}

			@Override
			public void onEndSync(boolean success, long dateLong) {
				// The success flag is not checked. The library is reloaded and both sync settings
				// are switched off whether or not the server call worked.
				mApp.globalData.loadItems();
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
				edit.putBoolean(PrefsStoreHelper.KEY_PREF_ALLOW_MANGAS_SYNC, false);
				edit.putBoolean(PrefsStoreHelper.KEY_PREF_ALLOW_READED_SYNC, false);
				// The stored preferences and the static copies in MangaWatcherSync are both
				// switched off, so the two stay in agreement.
				edit.commit();
				MangaWatcherSync.PrefAllowMangasSync = false;
				MangaWatcherSync.PrefAllowReadedSync = false;
				// The listener may fire after the screen has closed, so views are only updated
				// while it is still open.
				if (!isFinishing()) {
					setBusy(false);
					updateViews();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Closing through Up sets no result, so the caller receives RESULT_CANCELED.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs doSignIn or doSignUp off the UI thread. The result is null on success, or the message
	 * to show: the server's answer when it refused, or a connection error.
	 */
	class SignTask extends AsyncTaskEx<String, Void, String> {
		final boolean signUp;

		SignTask(boolean signUp) {
			this.signUp = signUp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setBusy(true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				boolean ok = signUp
						? mApp.mw7sync.doSignUp(params[0], params[1])
						: mApp.mw7sync.doSignIn(params[0], params[1]);
				// A false return from doSignIn or doSignUp is reported as the connection message.
				return ok ? null : mApp.getString(R.string.account_no_connection);
			} catch (Exception e) {
				e.printStackTrace();
				// getMessage can be null. In that case toString still gives at least the
				// exception's class name.
				return e.getMessage() != null ? e.getMessage() : e.toString();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);
			// If the screen is closing, the outcome is dropped and no views are touched.
			if (isFinishing())
				return;
			setBusy(false);
			if (error == null) {
				Toast.makeText(mApp, getString(R.string.account_signed_as) + " " + mApp.mw7sync.getName(), Toast.LENGTH_SHORT).show();
				// RESULT_OK tells the caller that an account is now signed in. It is set before
				// finish so that it is delivered.
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(mApp, error, Toast.LENGTH_LONG).show();
			}
		}

		/** AsyncTaskEx ends here when doInBackground failed with an error. */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Only the busy state is reset here. No message is shown.
			if (!isFinishing())
				setBusy(false);
		}
	}
}
