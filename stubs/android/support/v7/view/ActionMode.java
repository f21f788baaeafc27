// Stand-in for appcompat-v7's android.support.v7.view.ActionMode (not served by any registry):
// wraps the framework android.view.ActionMode that Activity.startActionMode opens on the Holo
// action bar, and hands the app's Callback this wrapper instead of the framework mode.
package android.support.v7.view;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Only setTitle and finish are offered; appcompat's ActionMode is abstract and also has getMenu,
 * invalidate, setSubtitle, getTitle, setTag and more.
 */
public class ActionMode {

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);
        boolean onPrepareActionMode(ActionMode mode, Menu menu);
        boolean onActionItemClicked(ActionMode mode, MenuItem item);
        void onDestroyActionMode(ActionMode mode);
    }

    private android.view.ActionMode mMode;

    private ActionMode() {
    }

    /** Used by ActionBarActivity.startSupportActionMode. */
    public static ActionMode start(Activity activity, final Callback callback) {
        final ActionMode wrapper = new ActionMode();
        android.view.ActionMode mode = activity.startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                wrapper.mMode = mode;
                return callback.onCreateActionMode(wrapper, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                wrapper.mMode = mode;
                return callback.onPrepareActionMode(wrapper, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(wrapper, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                callback.onDestroyActionMode(wrapper);
            }
        });
        if (mode == null)
            return null;
        wrapper.mMode = mode;
        return wrapper;
    }

    public void setTitle(CharSequence title) {
        if (mMode != null) mMode.setTitle(title);
    }

    public void finish() {
        if (mMode != null) mMode.finish();
    }
}
