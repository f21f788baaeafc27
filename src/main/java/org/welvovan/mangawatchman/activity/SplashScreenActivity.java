/*
 * Shows the app version on a splash layout and then, after a delay posted on the text view, starts
 * MainActivity.
 */
package org.welvovan.mangawatchman.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.welvovan.common.AppUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class SplashScreenActivity extends FragmentActivity {
    public static final String TAG = "SplashScreenActivity";
	ApplicationEx app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		app = (ApplicationEx) getApplication();
		TextView text = (TextView) findViewById(R.id.splash_text);
		text.setText(getString(R.string.version) + " " + AppUtils.getVersionApp(this));

		// The delay is 3000 ms. Posting through the view runs the start on the UI thread.
		text.postDelayed(new Runnable() {
			  @Override
			  public void run() {
				  Intent i = new Intent(getApplicationContext(), MainActivity.class); 
				  SplashScreenActivity.this.startActivity(i);	
			  }
		}, 3000);
	}

}
