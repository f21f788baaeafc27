/*
 * Serves a fixed list of prebuilt page views to a ViewPager and supplies their titles to a title
 * indicator. instantiateItem attaches the stored view to the container and returns that same view
 * as the page key. So isViewFromObject is an identity check, and destroyItem only detaches the
 * view. The views stay in the list and are reattached rather than rebuilt.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;

public class SimplePagerAdapter extends PagerAdapter implements TitleProvider {
    Context context;
    private ArrayList<? extends BasePage> pageAdapters;

    /**
     * Immutable pairing of a page title with the view shown for it.
     */
    public static class BasePage{
        public final String title;
        public final View view;
        public BasePage(String title, View view) {
            this.title = title;
            this.view = view;
        }
    }

    public SimplePagerAdapter(Context c, ArrayList<? extends BasePage> pageAdapters) {
        context = c;
        this.pageAdapters = pageAdapters;
    }

    @Override
    public int getCount() {
        return this.pageAdapters.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View v = this.pageAdapters.get(position).view;
        collection.addView(v);
        return v;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return this.pageAdapters.get(position).title;
    }

    /**
     * TitleProvider form of the title: the getPageTitle text as a String.
     */
    @Override
    public String getTitle(int position) {
        return getPageTitle(position).toString();
    }
}
