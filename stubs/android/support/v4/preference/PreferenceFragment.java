// Stand-in for the third-party support-v4 PreferenceFragment back-port (not served by any
// registry): a support-v4 Fragment that owns an android.preference.PreferenceManager and shows its
// PreferenceScreen in a ListView. The manager's constructor and dispatch methods are hidden, so
// they are reached by reflection, as the back-port does.
package android.support.v4.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private ListView mList;
    private boolean mHavePrefs;
    private boolean mInitDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = newPreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // savedInstanceState is not used to restore the preference hierarchy, unlike the framework
        // PreferenceFragment, which restores it from its saved bundle here.
        mList = (ListView) getView().findViewById(android.R.id.list);
        if (mHavePrefs)
            bindPreferences();
        mInitDone = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        invoke("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        mList = null;
        mInitDone = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        invoke("dispatchActivityResult", new Class<?>[] {int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    /** Inflates the preference XML and adds its preferences to the current screen. */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[] {android.content.Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        Object changed = invoke("setPreferences", new Class<?>[] {PreferenceScreen.class}, screen);
        if (Boolean.TRUE.equals(changed) && screen != null) {
            mHavePrefs = true;
            // Binding happens at once on this call; the framework PreferenceFragment posts it
            // through a Handler message instead.
            if (mInitDone)
                bindPreferences();
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && mList != null)
            screen.bind(mList);
    }

    private static PreferenceManager newPreferenceManager(Activity activity, int firstRequestCode) {
        try {
            Constructor<PreferenceManager> c =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            return c.newInstance(activity, firstRequestCode);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager(Activity, int) is not reachable", e);
        }
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        // Before onCreate this returns null, so addPreferencesFromResource then does nothing,
        // unlike the framework PreferenceFragment, which throws a RuntimeException asking for the
        // call after super.onCreate.
        if (mPreferenceManager == null)
            return null;
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(mPreferenceManager, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager." + name + " is not reachable", e);
        }
    }
}
