/*
 * Base for fragments that show one manga: they hold the activity, the application and the current
 * manga. The activity can come from onCreate or be supplied earlier through setActivity, and
 * loadManga records the manga and marks the fragment as loaded.
 */
package org.welvovan.mangawatchman.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;

public abstract class BaseMangaFragment extends Fragment{

    protected FragmentActivity mActivity;
    protected ApplicationEx mApp;
    protected MangaItem mManga;
    protected boolean isLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mApp = (ApplicationEx) mActivity.getApplication();
    }


    /**
     * Lets a caller set the activity and application before onCreate runs; it returns this so it
     * can be chained right after construction.
     */
    public BaseMangaFragment setActivity(FragmentActivity activity) {
        this.mActivity = activity;
        mApp = (ApplicationEx) mActivity.getApplication();
        return this;
    }

    /**
     * isLoaded turns true here even when manga is null.
     */
    public void loadManga(MangaItem manga) {
        isLoaded = true;
        mManga = manga;
    }

}
