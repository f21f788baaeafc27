/*
 * Draws one row per ServiceTask, showing its chapter title, download text, percentage progress bar
 * and close button. Each close button carries its task as its tag, so the single click listener
 * given to the constructor can tell which task was pressed. tasks is the same list the superclass
 * holds, so changes made to it elsewhere appear after notifyDataSetChanged.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.items.ServiceTask;

public class DownloadQueueAdapter extends ArrayAdapter<ServiceTask> {
	private LayoutInflater mInflater;
    private final View.OnClickListener onClickListener;
    /**
     * Same list passed to the superclass; getView reads positions from it directly.
     */
    public final ArrayList<ServiceTask> tasks;
    
    private final static String TAG = "DownloadingAdapter";

    public DownloadQueueAdapter(
    		Context context,
            int textViewResourceId,
            ArrayList<ServiceTask> objects,
            View.OnClickListener clickListener) {
        super(context, textViewResourceId, objects);
        tasks = objects;
        onClickListener = clickListener;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DebugUtils.Logging(2, TAG, "getView");

        // If the task list shrank before the view caught up, a refresh is requested and
        // convertView is returned, or an empty view when no row was recycled.
        if(tasks.size() <= position) {
            notifyDataSetChanged();
            if (convertView == null) convertView = new View(getContext());
        } else {		
			ServiceTask task = tasks.get(position);			
			ViewHolder holder;
			// Also inflates a new row when the recycled view has no tag, such as the plain
			// placeholder View created above for an out-of-range position.
			if (convertView == null || convertView.getTag() == null) {
			    convertView = mInflater.inflate(R.layout.download_queue_row, null);
			    holder = new ViewHolder();
			    holder.layoutRow = (LinearLayout)convertView.findViewById(R.id.download_queue_row_layout);
			    holder.textTitle = (TextView)convertView.findViewById(R.id.tv_task_title);
			    holder.textDownloading = (TextView)convertView.findViewById(R.id.tv_task_downloading);
			    holder.buttonClose = (ImageButton)convertView.findViewById(R.id.bt_task_close);
			    holder.progressDownloading = (ProgressBar)convertView.findViewById(R.id.pb_task_downloading);
			    // The bar works in percent, matching the value computed below.
			    holder.progressDownloading.setMax(100);
			    
			    holder.buttonClose.setOnClickListener(onClickListener);
			    convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
		    // Rebound on every call so that a recycled row's close button refers to the current
		    // task.
		    holder.buttonClose.setTag(task);
		    
		    if (position % 2 == 0) {    	
		    	holder.layoutRow.setBackgroundResource(R.drawable.list_color_white);
			} else {
				holder.layoutRow.setBackgroundResource(R.drawable.list_color_grayed);
			}
		    
		    holder.textTitle.setText(task.chapterTitle);
		    // Progress 30 of 120 gives 3000 / 120 = 25; a maxProgress of zero shows 0 instead of
		    // dividing by zero.
		    int percents = (task.maxProgress == 0) ? 0 : task.progress * 100 / task.maxProgress;
		    holder.progressDownloading.setProgress(percents);		
		    holder.textDownloading.setText(task.getDownloading());
        }
	    
	    return convertView;
    }
    
    
    static class ViewHolder {
		LinearLayout layoutRow;
		TextView textTitle;
		TextView textDownloading;
		ImageButton buttonClose;
		ProgressBar progressDownloading;
	}
    
   
}
