/*
 * Builds a FrameLayout with id content_frame in code and places a new DownloadQueueFragment into
 * it with a fragment transaction.
 */
package org.welvovan.mangawatchman.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.fragments.DownloadQueueFragment;

public class DownloadQueueActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout fl = new FrameLayout(this);
        fl.setId(R.id.content_frame);
        setContentView(fl);

        DownloadQueueFragment branches = new DownloadQueueFragment();
        // replace swaps out any fragment already in content_frame for the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, branches).commit();
    }
}
