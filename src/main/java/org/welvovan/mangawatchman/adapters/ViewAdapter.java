/*
 * Lists ViewAdapterItem entries, each inflated from its own layout resource, and supplies their
 * titles to a title indicator. The view type count is worked out by refreshTypes from the distinct
 * type values in the list. It is recomputed only there and in the constructor, so it must be
 * called again whenever the list's types change.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewAdapter extends BaseAdapter implements TitleProvider {
    private ArrayList<ViewAdapterItem> mList;
    private LayoutInflater mInflater;
    /**
     * Kept at least 1 by refreshTypes.
     */
    private int mTypeCount = 1;

    public ViewAdapter(Context context, ArrayList<ViewAdapterItem> list) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
        refreshTypes();
    }

    /**
     * The item's type is passed straight through, so types are expected to run from 0 up to the
     * distinct-type count minus one.
     */
    @Override
    public int getItemViewType(int position) {
        return mList.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return mTypeCount;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Returns the position itself rather than the entry.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A row is inflated from the item's layout only when nothing is recycled. A recycled view is
     * returned as is, and no data is bound to either.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewAdapterItem item = mList.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(item.layout, null);
        }
        return convertView;
    }

    /**
     * Holds either a layout resource with a view type for list rows, or an existing view, in which
     * case type and layout stay 0.
     */
    public static class ViewAdapterItem{
        public String title = "";
        public int type = 0;
        public int layout = 0;
        public View view = null;
        public ViewAdapterItem(String title, int type, int layout) {
            this.title = title;
            this.type = type;
            this.layout = layout;
        }
        public ViewAdapterItem(String title, View view) {
            this.title = title;
            this.view = view;
        }
    }

    @Override
    public String getTitle(int position) {
        return mList.get(position).title;
    }

    /**
     * Counts distinct type values: types 0, 1, 0 give 2. An empty list gives 0, which is raised to
     * 1.
     */
    public void refreshTypes() {
        mTypeCount = 0;
        HashMap<Integer, Integer> counter = new HashMap<>();
        for (ViewAdapterItem item : mList) {
            int count = 0;
            if(counter.containsKey(item.type)) {
                count = counter.get(item.type);
            }
            counter.put(item.type, count+1);
        }
        mTypeCount = counter.keySet().size();
        if (mTypeCount == 0) mTypeCount = 1;
    }
}
