/*
 * Lists files and folders as single text rows with alternating backgrounds and an icon chosen from
 * the file. The layout passed to the constructor must have a TextView root, since each row view is
 * cast to TextView. The item list is read by reference.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.welvovan.mangawatchman.R;

public class OpenFileAdapter extends ArrayAdapter<File> {

    private ArrayList<File> fItems;
	private LayoutInflater mInflater;
	private int ViewResourceId;
	
	public OpenFileAdapter(Context context, int textViewResourceId, ArrayList<File> items) {
		super(context, textViewResourceId, items);
		
		fItems = items;
		
		ViewResourceId = textViewResourceId;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		File  fileItem = fItems.get(position);
		
		View v = convertView;
		TextView text;
		if (v == null) {
			v = mInflater.inflate(ViewResourceId, null);
			text = (TextView) v;
		} else {
			text = (TextView) v;
		}
		if (text != null) {
			String s_name = fileItem.getName();
			
			if (position % 2 == 0)
	    		text.setBackgroundResource(R.drawable.list_color_white);
	    	else
	    		text.setBackgroundResource(R.drawable.list_color_grayed);
			
			text.setText(s_name);
			// Lower-casing makes the zip test ignore case: "Vol1.ZIP" becomes "vol1.zip" and gets
			// the archive icon.
			s_name = s_name.toLowerCase(Locale.US);
			
			// Directories are checked first and take the folder icon; other names ending in zip
			// get the archive icon, and the rest get the image-file icon.
			if (fileItem.isDirectory()) {
				text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_open_gray, 0, 0, 0);
			} else if (s_name.endsWith("zip")) {
				text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_archive, 0, 0, 0);
			} else {
				text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_file, 0, 0, 0);
			}
		}
		return v;
	}
}
