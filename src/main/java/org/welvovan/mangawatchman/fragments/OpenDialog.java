/*
 * Shows a dialog that browses a ContentBrowser's folder tree and reports the chosen file or folder
 * back through an OnOpenResultListener. openManga creates the dialog and sets its browser, parser
 * id and listeners as plain fields before showing it, so they must be set before onCreateView
 * runs. Each folder is loaded off the main thread by an OpenDirAsyncTask, and its result goes
 * through endOpenDir. endOpenDir refills the files list behind the adapter and asks the
 * OnOpenDialogListener how to show the add panel. Picking a file, or clicking the add panel for
 * the current folder, sends an Intent of RESULT_* extras to the result listener and dismisses the
 * dialog.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.adapters.WrapFilesAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class OpenDialog extends DialogFragment
{
	/**
	 * Extra keys of the Intent passed to OnOpenResultListener.setResult.
	 */
	public static final String RESULT_NAME = "result_name";
	public static final String RESULT_FILE_LINK = "result_file_id";
	public static final String RESULT_FILE_NAME = "result_file_name";
	public static final String RESULT_SIZE = "result_size";
	public static final String RESULT_PARSER = "parser";

	FragmentActivity activity;
	ApplicationEx app;
	
	View contentView;
	View loadingView;

	private TextView clickText;
	private View clickView;
	private WrapFilesAdapter adapter;
	/**
	 * Backing list handed to the adapter once; endOpenDir clears and refills it in place, so the
	 * adapter never needs a new list.
	 */
	private ArrayList<WrapFile> files = new ArrayList<WrapFile>();
	/**
	 * Set only by endOpenDir on a successful load; the add panel's click reads its dir for the
	 * result.
	 */
	private WrapDir currentWrapDir;

	/**
	 * Assigned by openManga before the dialog is shown and not kept in saved state, which is why
	 * onCreateView dismisses when browser is null.
	 */
	protected long parserId;
	protected ContentBrowser browser;
	protected OnOpenResultListener resultListner;
	protected OnOpenDialogListener listener;
	protected WrapFile startFolder;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the load; onCancelled then finds the task detached and does nothing.
        // The field is then cleared so a later open starts a fresh task.
        if (opener != null && opener.getStatus() == AsyncTaskEx.Status.RUNNING) opener.cancel(true);
        opener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	activity = getActivity();
    	app = (ApplicationEx) activity.getApplication();
    	// Rebuilt by the system (e.g. a rotation): the browser and listeners are not restored, so
    	// the dialog closes, and is no longer shown as one.
    	if (browser == null) {
    		setShowsDialog(false);
    		dismiss();
    		return null;
    	}

    	contentView = inflater.inflate(R.layout.opendialog, null);
    	assert contentView != null;
    	
    	getDialog().setTitle(((ParserClass)browser).title);
    	
        clickView = contentView.findViewById(R.id.layout_add_cast);
        clickText = (TextView)contentView.findViewById(R.id.text_add_cast);
        
        ListView list = (ListView)contentView.findViewById(R.id.list_files);
        adapter = new WrapFilesAdapter(activity, files);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// A folder is opened inside the dialog; any other entry ends the dialog with that
				// entry's details.
				WrapFile wf = (WrapFile) adapter.getItem(index);
				if(wf.isDir())
					beginOpenDir(wf);
				else
				{
					Intent data = new Intent();
					data.putExtra(RESULT_PARSER, parserId);
					data.putExtra(RESULT_NAME, wf.getName());
					data.putExtra(RESULT_FILE_LINK, wf.getFileLink());
					data.putExtra(RESULT_FILE_NAME, wf.getFileName());
					data.putExtra(RESULT_SIZE, wf.getSize());
					setResult(Activity.RESULT_OK, data);
				}
			}
        });
        
        clickView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent data = new Intent();
				data.putExtra(RESULT_PARSER, parserId);
				data.putExtra(RESULT_NAME, currentWrapDir.dir.getName());
				data.putExtra(RESULT_FILE_LINK, currentWrapDir.dir.getFileLink());
				data.putExtra(RESULT_FILE_NAME, currentWrapDir.dir.getFileName());
				// A whole folder has no single size, so 0 is sent.
				data.putExtra(RESULT_SIZE, 0);
				setResult(Activity.RESULT_OK, data);
			}
		});
        
    	// A null start folder makes the task load browser.getStartDir() instead.
    	if(startFolder != null)
    		beginOpenDir(startFolder);
    	else
    		beginOpenDir(null);
    	
        return contentView;
    }
    
    /**
     * Also used by endOpenDir with RESULT_CANCELED and null data when a load fails.
     */
    void setResult(int result, Intent data)
    {
    	resultListner.setResult(result, data);
    	dismiss();
    }
    
    /**
     * Holds the latest task; while it is RUNNING, a further open request is dropped rather than
     * queued.
     */
    private OpenDirAsyncTask opener;
    void beginOpenDir(WrapFile dir)
    {
    	if(opener == null || opener.getStatus() != AsyncTaskEx.Status.RUNNING)
    	{
    		loadingView = contentView.findViewById(R.id.view_loading);
    		loadingView.setVisibility(View.VISIBLE);
    		
    		// Each load gets a fresh file listener from OnOpenDialogListener.
    		opener = new OpenDirAsyncTask(browser, listener.getWrapFileListener());
    		opener.execute(dir);
    	}
    }
    
    /**
     * Runs on the main thread from onPostExecute, or from onCancelled for the current task. A null
     * result shows a toast and closes the dialog as cancelled. Any other result replaces the list
     * and updates the add panel.
     */
    void endOpenDir(WrapDir result)
    {
    	loadingView.setVisibility(View.GONE);
    	// Cleared even on failure, before the dialog closes.
    	files.clear();
    	if(result == null)
    	{
            Toast.makeText(app, "Some kind of problems!", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED, null);
    	}
    	else
    	{
    		currentWrapDir = result;
    		files.addAll(result.files);
    		adapter.notifyDataSetChanged();
    		
    		// When the panel is hidden it stays enabled and keeps its previous text.
    		boolean showPanel = listener.onShowAddPanel(result);
    		boolean enab = true;
    		if(showPanel)
    		{
    			enab = listener.onEnabledAddPanel(result);
    			String name = listener.getOpenPanelName(result);
    			clickText.setText(name);
    		}
    		clickView.setVisibility(showPanel ? View.VISIBLE : View.GONE);
    		clickView.setEnabled(enab);
    		// Grey text marks a disabled panel and black an enabled one.
    		clickText.setTextColor(enab ? 0xff000000 : 0xff888888);
        	clickText.setTypeface(Typeface.DEFAULT_BOLD);
    	}
    }
    
    class OpenDirAsyncTask extends AsyncTaskEx<WrapFile, Void, WrapDir>
	{
    	final ContentBrowser browser;
    	final ContentBrowser.OnWrapFileListener onWrapFileListener;
    	
		public OpenDirAsyncTask(ContentBrowser browser, ContentBrowser.OnWrapFileListener onWrapFileListener)
		{
			super();
			this.browser = browser;
			this.onWrapFileListener = onWrapFileListener;
		}

		/**
		 * Expects exactly one WrapFile; any other count returns null, which endOpenDir treats as a
		 * failed load.
		 */
		protected WrapDir doInBackground(WrapFile... params)
		{
			WrapDir wd = null;
			if(params.length != 1)
				return wd;
			
			// The start folder is written back into params, so a retry uses the same folder.
			if(params[0] == null)
				params[0] = browser.getStartDir();
			
			// two attempts; a null result or an exception triggers a retry
			for(int i=0;i<2;i++)
			{
				try
				{
					wd = browser.getFromUri(params[0], onWrapFileListener);
					if(wd != null)
					{
						// Sorting here keeps the work off the main thread before endOpenDir copies
						// the entries.
						wd.sort();
						return wd;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(WrapDir result)
		{
			super.onPostExecute(result);
			endOpenDir(result);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// A cancelled task reports a failed load only while it is still the current one.
			if (opener == this)
				endOpenDir(null);
		}
	}
	
    public interface OnOpenResultListener
    {
    	void setResult(int result, Intent data);
    }
    
    /**
     * Lets the caller supply the file listener for each load and decide whether the add panel is
     * shown, whether it is enabled and how it is labelled.
     */
    public interface OnOpenDialogListener
    {
    	ContentBrowser.OnWrapFileListener getWrapFileListener();
    	boolean onShowAddPanel(WrapDir dir);
    	boolean onEnabledAddPanel(WrapDir dir);
    	String getOpenPanelName(WrapDir dir);
    }
    
    /**
     * The listener built here returns false from onFileAdd for every file. It labels the panel
     * "Add " plus the folder name, and the panel is always enabled when shown.
     */
    public static void openManga(FragmentActivity activity, ContentBrowser browser, long parserId, OnOpenResultListener resultListner)
    {
    	final ApplicationEx app = (ApplicationEx) activity.getApplication();
    	
    	final OpenDialog dialog = new OpenDialog();
		dialog.parserId = parserId;
		dialog.browser = browser;
		dialog.resultListner = resultListner;
		dialog.listener = new OnOpenDialogListener()
    	{
			public ContentBrowser.OnWrapFileListener getWrapFileListener()
			{
				return new ContentBrowser.OnWrapFileListener()
				{
					public boolean onFileAdd(String fileName)
					{
				    	return false;
					}
				};
			}

			public String getOpenPanelName(WrapDir wrapDir)
			{
				return "Add " + wrapDir.dir.getName();
			}

			public boolean onShowAddPanel(WrapDir dir)
			{
				// No panel for the folder whose file name is "/". Other folders get the panel only
				// if they hold at least one subfolder: a folder with two subfolders shows it,
				// while one holding only files does not.
				if(dir.dir.getFileName().equals("/"))
					return false;
				for (WrapFile wf : dir.files)
					if(wf.isDir())
						return true;
				return false;
			}

			public boolean onEnabledAddPanel(WrapDir dir)
			{
				return true;
			}
    	};
		dialog.show(activity.getSupportFragmentManager(), "OpenManga");
    }
}
