/*
 * Shows each WrapFile's name in a one-line row, reusing recycled rows through a holder kept in the
 * view tag.
 */
package org.welvovan.mangawatchman.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.items.WrapFile;

public class WrapFilesAdapter extends ArrayAdapter<WrapFile> {
    private static class HolderView {
        TextView text;
    }

    LayoutInflater inflater;

    public WrapFilesAdapter(final Activity context, ArrayList<WrapFile> list) {
        // getView is overridden, so list rows do not depend on the resource id 0 passed here.
        super(context, 0, list);
        this.inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final WrapFile item = this.getItem(position);
        HolderView holder;
        // New rows are inflated from simple_text_item and their text1 view is cached in a
        // HolderView. Recycled rows read that holder back from the tag, which every row built here
        // carries.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_text_item, null);
            holder = new HolderView();
            holder.text = (TextView)convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (HolderView)convertView.getTag();
        }
        holder.text.setText(item.getName());

        return convertView;
    }
}
