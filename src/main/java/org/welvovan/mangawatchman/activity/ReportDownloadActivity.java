/*
 * Shows the download report file at DownloadService.REPORT_FILE in a WebView under a titled action
 * bar. Up navigation returns to MainActivity.
 */
package org.welvovan.mangawatchman.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.DownloadService;

public class ReportDownloadActivity extends ActionBarActivity {
    public static final String TAG = "DownloadLogActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_log);

        String title = getString(R.string.report_downloading);
        String fn = DownloadService.REPORT_FILE;

        WebView wv = (WebView) findViewById(R.id.download_log_view);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);

        Log.i(TAG, "Report log file: " + fn);

        File f = new File(fn);
        if (f.exists()) {
            wv.loadUrl("file://" + fn);
        }
    }

    /**
     * Up starts MainActivity with CLEAR_TOP, which removes the activities above an existing
     * MainActivity. Other items return false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                result = true;
            }
        }
        return result;
    }
}
