/*
 * Shows the download service's task queue, with per-row cancel, pause/resume and cancel-all
 * controls. The task list is refilled from DownloadService in onResume and after most broadcasts.
 * A progress broadcast for a chapter already listed only updates that task in place. A receiver
 * for the two download actions is registered on the activity in onCreateView and unregistered in
 * onDestroyView.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.adapters.DownloadQueueAdapter;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.ServiceTask;

public class DownloadQueueFragment extends Fragment {

	private Activity mActivity;
	private DownloadQueueAdapter adapterQueue;
	private Button btnPause;
	private LinearLayout layoutTop;
	ArrayList<ServiceTask> tasks = new ArrayList<ServiceTask>();
	final IntentFilter filter = new IntentFilter();
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View mContentView = inflater.inflate(R.layout.download_queue_fragm, null);
		mContentView.setDrawingCacheEnabled(false);

		mActivity = getActivity();

		adapterQueue = new DownloadQueueAdapter(mActivity, R.layout.download_queue_row, tasks, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The row's cancel button carries its ServiceTask as the view tag; the task is
				// cancelled by manga and chapter id.
				ServiceTask task = (ServiceTask)v.getTag();
				DownloadService.cancelTask(mActivity, task.mangaId, task.chapterId);
				adapterQueue.notifyDataSetChanged();
			}
		});

		ListView lv = (ListView) mContentView.findViewById(R.id.lv_tasks);
		lv.setAdapter(adapterQueue);
		
		layoutTop = (LinearLayout)mContentView.findViewById(R.id.download_queue_layout);
		btnPause = (Button)mContentView.findViewById(R.id.download_queue_pause);
		Button btnCancelAll = (Button)mContentView.findViewById(R.id.download_queue_cancel);

		btnPause.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				// The pause state lives in a static field on DownloadService, so toggling it here
				// changes the service's own flag.
				DownloadService.DownloadingPause = !DownloadService.DownloadingPause; 
				updateCtrl();
			}
		});
		
		btnCancelAll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				DownloadService.cancelAllTask(mActivity);
				updateCtrl();
			}
		});
		
		filter.addAction("DOWNLOAD_FINISH");
		filter.addAction("DOWNLOAD_PROGRESS");
		mActivity.registerReceiver(reciever, filter);
		
		return mContentView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		refillItems();
		updateCtrl();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();

		if(mActivity!=null) 
			mActivity.unregisterReceiver(reciever);
	}
	
	BroadcastReceiver reciever = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A refill is the default; only a progress update matched to a listed task skips it.
			boolean needRefill = true;
			String action = intent.getAction();
			if("DOWNLOAD_PROGRESS".equals(action)){
				// Long.MAX_VALUE stands for a missing id, and that case falls through to a full
				// refill.
				long id = intent.getLongExtra("id", Long.MAX_VALUE);

				if(id!=Long.MAX_VALUE){
					// Tasks are matched by chapter id. A progress update for a chapter not in the
					// list causes a refill, which picks up newly queued tasks.
					for(ServiceTask task : tasks){
						if(task.chapterId==id){ 
							task.maxProgress = intent.getIntExtra("MAX", 0);
							task.progress = intent.getIntExtra("PROGRESS", 0);
							adapterQueue.notifyDataSetChanged();
							needRefill = false;
							break;
						}
					}
				}
			}else if("DOWNLOAD_FINISH".equals(action)){
				needRefill = true;
			}

			if(needRefill){
				refillItems();
				updateCtrl();
			}
				
		}
	};

	void refillItems(){
		DownloadService.fillTasksList(tasks); 
		adapterQueue.notifyDataSetChanged();
	}
	
	private void updateCtrl() {
		// The control bar is hidden while the service has no tasks.
		layoutTop.setVisibility(DownloadService.sizeTasks()>0 ? View.VISIBLE : View.GONE);
		// The button shows the action it will take: "resume" while paused, "pause" otherwise.
		btnPause.setText(DownloadService.DownloadingPause ? R.string.resume : R.string.pause);
	}
	
}
