package org.welvovan.mangawatchman.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.fragments.SettingsFragment;

/**
 * Settings opened from the reader's menu: the same SettingsFragment as the main screen's settings
 * tab. Changes reach the reader at once through PrefsStoreHelper's preference listener, so no
 * result is returned.
 */
public class SettingsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.settings);

		// After a restart the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			// replace, rather than add, leaves this fragment as the only one in
			// android.R.id.content.
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow only closes this screen and returns to whatever opened it. No result is
			// set.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
