/*
 * Pages a list of ViewAdapterItem entries in a vertical pager, using each entry itself as the page
 * key. Subclasses render pages through getView, which receives the entry's previous view to reuse,
 * and the result is stored back on the entry. Pages are attached in instantiateItem and detached
 * in destroyItem, with the elapsed milliseconds logged. refreshPage rebuilds one page's view in
 * place.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.VerticalPagerAdapter;

import java.util.ArrayList;

public abstract class ViewVerticalAdapter extends VerticalPagerAdapter {

    private ArrayList<ViewAdapter.ViewAdapterItem> items;

    public ViewVerticalAdapter(Context context, ArrayList<ViewAdapter.ViewAdapterItem> list) {
        items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object object){
        long time1 = System.currentTimeMillis();
        ViewAdapter.ViewAdapterItem item = (ViewAdapter.ViewAdapterItem) object;
        // The view is detached but stays on the entry, so the next instantiateItem passes it to
        // getView for reuse.
        collection.removeView(item.view);
        long time2 = System.currentTimeMillis();
        long delta = time2-time1;
        Log.i("ViewAdapter", "PaperView --> destroyItem2: "+collection.getChildCount()+", "+delta);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        ViewAdapter.ViewAdapterItem item = items.get(position);
        long time1 = System.currentTimeMillis();
        // getView receives the entry's previous view, null on first use, and a null parent; its
        // result replaces the stored view.
        item.view = getView(position, item.view, null);
        collection.addView(item.view);
        long time2 = System.currentTimeMillis();
        long delta = time2-time1;
        Log.i("ViewAdapter", "PaperView --> instantiateItem2: "+collection.getChildCount()+", "+delta);
        // Returns the entry, not the view, as the key later handed to isViewFromObject,
        // getItemPosition and destroyItem.
        return item;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public ViewAdapter.ViewAdapterItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Identity search over the list; an entry no longer in it yields POSITION_NONE, which tells
     * the pager to drop that page.
     */
    @Override
    public int getItemPosition(Object object) {
        for (int index=0;index<items.size();index++) {
            ViewAdapter.ViewAdapterItem item = items.get(index);
            if (item==object) return index;
        }
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A null view or key never matches; otherwise the view must be the entry's current view.
        return !(object == null || view == null) && view == ((ViewAdapter.ViewAdapterItem) object).view;
    }

    /**
     * Null for an entry whose page has never been built.
     */
    public View getCurrentView(int position) {
        return items.get(position).view;
    }

    /**
     * Out-of-range positions are ignored; otherwise the stored view is passed to getView again so
     * a subclass can rebind it.
     */
    public void refreshPage(int pos) {
        Log.i("", "PAGE Id="+pos);
        if (pos >=0 && pos < items.size()) {
            ViewAdapter.ViewAdapterItem item = items.get(pos);
            item.view = getView(pos, item.view, null);
        }
    }
}
