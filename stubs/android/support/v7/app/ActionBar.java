// Stand-in for appcompat-v7's ActionBar (not served by any registry): forwards to the framework
// android.app.ActionBar of the activity (Holo theme with an action bar). Calls made while the
// window has no action bar do nothing.
package android.support.v7.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class ActionBar {

    private final Activity mActivity;

    ActionBar(Activity activity) {
        mActivity = activity;
    }

    private android.app.ActionBar bar() {
        return mActivity.getActionBar();
    }

    public void setTitle(CharSequence title) {
        android.app.ActionBar bar = bar();
        if (bar != null) bar.setTitle(title);
    }

    public void setTitle(int resId) {
        android.app.ActionBar bar = bar();
        if (bar != null) bar.setTitle(resId);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        android.app.ActionBar bar = bar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        android.app.ActionBar bar = bar();
        if (bar != null) bar.setHomeButtonEnabled(enabled);
    }

    public void setBackgroundDrawable(Drawable d) {
        android.app.ActionBar bar = bar();
        if (bar != null) bar.setBackgroundDrawable(d);
    }

    public void show() {
        android.app.ActionBar bar = bar();
        if (bar != null) bar.show();
    }

    public void hide() {
        android.app.ActionBar bar = bar();
        if (bar != null) bar.hide();
    }
}
