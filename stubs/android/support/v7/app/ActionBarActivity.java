// Stand-in for appcompat-v7's ActionBarActivity (not served by any registry): a support-v4
// FragmentActivity whose "support" action bar and action modes are the framework (Holo) ones.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar mActionBar;

    /** The activity's action bar; it forwards to the framework action bar of the window. */
    public ActionBar getSupportActionBar() {
        // Never null here, unlike appcompat, which returns null when the window has no action bar.
        if (mActionBar == null)
            mActionBar = new ActionBar(this);
        return mActionBar;
    }

    /**
     * Starts a contextual action mode on the framework action bar. Returns null when the
     * callback's onCreateActionMode refuses the mode.
     */
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return ActionMode.start(this, callback);
    }
}
