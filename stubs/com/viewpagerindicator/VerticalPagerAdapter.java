// Stand-in for the app's VerticalPagerAdapter kept with ViewPagerIndicator (not served by any
// registry): the adapter of VerticalViewPager, shaped like support-v4's PagerAdapter.
package com.viewpagerindicator;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class VerticalPagerAdapter {

    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    private final DataSetObservable mObservable = new DataSetObservable();

    public abstract int getCount();

    /** Whether the page view belongs to the key object that instantiateItem returned. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Adds the page view for position to the container and returns a key object for it. */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem is not implemented");
    }

    /** Removes the page of the key object from the container. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem is not implemented");
    }

    /** New position of a key object, POSITION_NONE when it is gone, or POSITION_UNCHANGED. */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /** Makes the pager ask every page again for its position. */
    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
