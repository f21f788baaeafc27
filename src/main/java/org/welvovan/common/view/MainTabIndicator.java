/*
 * Builds a tab indicator by inflating a layout resource into itself and then filling one child
 * found by id. One constructor sets a drawable on an image view; the other sets the text of a text
 * view.
 */
package org.welvovan.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class MainTabIndicator extends LinearLayout {

	public MainTabIndicator(Context context, Drawable image, int resourceId, int resImageId ) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// Because this is passed as the root, the layout is attached as children and this is
		// returned, so findViewById searches that content. An id that isn't in the layout gives
		// null, which fails on the next line.
		View tab = inflater.inflate(resourceId, this);
		ImageView img = (ImageView)tab.findViewById(resImageId);
		img.setImageDrawable(image);
	}
	
	public MainTabIndicator(Context context, String label, int resourceId, int resLabelId) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View tab = inflater.inflate(resourceId, this);
		TextView tv = (TextView) tab.findViewById(resLabelId);
		tv.setText(label);
	}
}
