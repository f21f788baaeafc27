/*
 * Shows chapter rows with their read progress, download state, bookmark and "new" markers, and a
 * selection checkbox; ChaptersFilter rebuilds the visible list from mChapters. The listener fields
 * must be set before rows are first inflated, because they are attached only then. The filter
 * flags and sort order are set through the setters and take effect on the next filter run.
 * publishResults copies the results into the same list given to the constructor, and GroupItems
 * decides which checkboxes are ticked.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;

public class ChaptersAdapter extends ArrayAdapter<ChapterItem> {
	/**
	 * Source list for filtering; while it is null the filter returns no result and the shown list
	 * stays as it is.
	 */
	public ArrayList<BaseChapterItem> mChapters;
	private Filter filter = null;
	/**
	 * When true, a row shows the manga title above the chapter title instead of the chapter title
	 * and page progress.
	 */
	public boolean ShowMangaTitle = false;
	/**
	 * Same list passed to the superclass, so clearing and refilling it in publishResults changes
	 * what the adapter shows.
	 */
	private ArrayList<ChapterItem> filtered;
	private LayoutInflater mInflater;
	/**
	 * Captured once at construction, so the cutoff for the "new" marker does not move while the
	 * adapter lives.
	 */
	private final long OneDayAgo;
	    
    /**
     * Attached only when a row is first inflated; rows created before these are set keep null
     * listeners.
     */
    public View.OnClickListener DoChapterClick;
	public View.OnLongClickListener DoChapterLongClick;
	public View.OnClickListener DoCheckClickChapterListener;	
    public View.OnClickListener DoClick;
    /**
     * Chapters currently checked; getView ticks a row's box when its chapter is in this list.
     */
    public ArrayList<ChapterItem> GroupItems = new ArrayList<ChapterItem>();
    /**
     * A zero-saturation matrix that renders the download and delete icons of read chapters in
     * gray.
     */
    final ColorMatrixColorFilter readedFilter;
    
	public ChaptersAdapter(Context context, ArrayList<ChapterItem> chapterList) {
		super(context, 0, chapterList);
		filtered = chapterList;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		OneDayAgo = MangaItem.getOneDayAgo();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		readedFilter = new ColorMatrixColorFilter(cm);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChapterItem chItem = filtered.get(position);  

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chapter_row, null);
			holder = new ViewHolder();
			assert convertView != null;
			holder.rowLayout = (RelativeLayout)convertView.findViewById(R.id.chapter_row_layout);
		    holder.titleText = (TextView)convertView.findViewById(R.id.chapter_title);
		    holder.pagesText = (TextView)convertView.findViewById(R.id.chapter_text);
		    holder.downloadButton = (ImageButton)convertView.findViewById(R.id.bt_chapter_download);
		    holder.pendingButton = (Button)convertView.findViewById(R.id.bt_chapter_downloading);
	    	holder.deleteButton = (ImageButton)convertView.findViewById(R.id.bt_chapter_delete);
	    	
	    	holder.bookmarkButton = (ImageView)convertView.findViewById(R.id.img_bookmark);
	    	holder.checkChapter = (CheckBox)convertView.findViewById(R.id.chapter_check);
	    	holder.newText = (TextView)convertView.findViewById(R.id.chapter_new);
	    	
	    	holder.rowLayout.setOnClickListener(DoChapterClick);
	    	holder.rowLayout.setOnLongClickListener(DoChapterLongClick);
	    	holder.downloadButton.setOnClickListener(DoClick);
	    	holder.deleteButton.setOnClickListener(DoClick);
	    	holder.pendingButton.setOnClickListener(DoClick);
	    	holder.checkChapter.setOnClickListener(DoCheckClickChapterListener);
	    	convertView.setTag(holder);		    		    
		}
		else {
			holder = (ViewHolder)convertView.getTag();			
		}
		// Tags are rebound on every call because a recycled row still carries its previous
		// chapter, and the click listeners find the chapter through these tags.
		holder.chapter = chItem;
	    holder.downloadButton.setTag(chItem);
	    holder.deleteButton.setTag(chItem);
	    holder.pendingButton.setTag(chItem);
	    holder.checkChapter.setTag(chItem);
	    
	    if (position % 2 == 0) {    	
			holder.rowLayout.setBackgroundResource(R.drawable.list_color_white);
		} else {
			holder.rowLayout.setBackgroundResource(R.drawable.list_color_grayed);
		}
	    
	    if (ShowMangaTitle) {
	    	holder.titleText.setText(chItem.mangaTitle);
	    	holder.pagesText.setText(chItem.title);
	    }
	    else {
		    holder.titleText.setText(chItem.title);
		    
		    holder.pagesText.setText(R.string.chapters_pages_str);		    
		    String s = " - ";
		    if (chItem.pagesCount > 0) {			
		    	// pageIndex is zero-based: pageIndex 4 of 12 pages shows "5 / 12"; with no page
		    	// count the text is " - ".
		    	s = (chItem.pageIndex+1)+" / "+chItem.pagesCount;
		    }
		    holder.pagesText.setText(holder.pagesText.getText()+s);
	    }
	    // Resets to the not-downloaded state first so that a recycled row does not keep the
	    // previous chapter's buttons.
	    holder.setChapterDownloaded(false);
	    if (DownloadService.isChapterDownloading(chItem.id) || DownloadService.isChapterDownloading(chItem.id)) {
	    	holder.pendingButton.setVisibility(View.VISIBLE);
	    	holder.downloadButton.setVisibility(View.INVISIBLE);
		}
	    else {
	    	if (chItem.isDownloaded) {	    		
	    		holder.setChapterDownloaded(true);
	    	}
	    }
			    
	    boolean isSelected = GroupItems.contains(chItem);
	    holder.checkChapter.setChecked(isSelected);
	  
	    boolean b = chItem.isBookmark;
	    // b ends up true only when the wanted bookmark state differs from the current visibility,
	    // so unchanged rows are not touched.
	    b = b != (holder.bookmarkButton.getVisibility() == View.VISIBLE);
	    if (b) {
	    	holder.bookmarkButton.setVisibility(chItem.isBookmark ? View.VISIBLE : View.INVISIBLE);
	    }
	    
	    b = chItem.isChapterNew(OneDayAgo);
	    boolean b2 = b != (holder.newText.getVisibility() == View.VISIBLE);
	    if (b2) {
	    	holder.newText.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
	    }
	    
	    
	    // The read shade uses pages.size(), not pagesCount.
	    holder.setReadLevel(chItem.pageIndex, chItem.pages.size(), chItem.isRead);
	    if (chItem.isRead) {
	    	holder.downloadButton.setColorFilter(readedFilter);
	    	holder.deleteButton.setColorFilter(readedFilter);
	    }
	    else {
	    	holder.downloadButton.setColorFilter(null);
	    	holder.deleteButton.setColorFilter(null);
	    }
	    
		return convertView; 
	}
	
	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new ChaptersFilter();
		return filter;
	}
	
	public void setSortDown(boolean value) {
		ChaptersFilter f = (ChaptersFilter)getFilter();
		f.SortDown = value;
	}
	
	public void setFilterDownloaded(boolean value) {
		ChaptersFilter f = (ChaptersFilter)getFilter();
		f.filter_downloaded = value;
	}	
	
	public void setFilterBookmarked(boolean value) {
		ChaptersFilter f = (ChaptersFilter)getFilter();
		f.filter_bookmarked = value;
	}
	
	public void setFilterRead(boolean value) {
		ChaptersFilter f = (ChaptersFilter)getFilter();
		f.filter_read = value;
	}
	
	public void setFilterUnread(boolean value) {
		ChaptersFilter f = (ChaptersFilter)getFilter();
		f.filter_unread = value;
	}
	
	public class ViewHolder {
		RelativeLayout rowLayout;
	    TextView titleText;
	    TextView pagesText;
	    TextView newText;
	    ImageButton deleteButton;
	    ImageButton downloadButton;
	    ImageView bookmarkButton;
	    Button pendingButton;
	    public ChapterItem chapter;
	    CheckBox checkChapter;
	    
	    int DEF_VALUE = 0;
	    int MAX_COLOR = 128;
	    final int READ_COLOR = MAX_COLOR;	    
	    
	    /**
	     * True shows delete and hides download, false the reverse; the pending button is always
	     * hidden, so callers that need it must show it afterwards.
	     */
	    public void setChapterDownloaded(Boolean value) {
	    	int visible = value ? View.INVISIBLE : View.VISIBLE;
	    	int invisible = value ? View.VISIBLE : View.INVISIBLE;
	    	
	    	deleteButton.setVisibility(invisible);
	    	pendingButton.setVisibility(View.INVISIBLE);
	    	downloadButton.setVisibility(visible);
	    }
	    
	    
	    // Text gets lighter as more pages of the chapter are read
	    public void setReadLevel(int page, int pages, boolean is_readed) {
			 int r, g, b;
			 int value = DEF_VALUE;			
			 
			 if (is_readed) {
				 r = g = b = READ_COLOR;
			 }
			 else {
				 if (pages > 0) {
					// Page 4 of 10 gives (5*128)/10 = 64, a dark gray; the last page reaches 128,
					// the same as READ_COLOR. With no pages the value stays at DEF_VALUE, which is
					// black.
					value = (((page+1)*MAX_COLOR) / pages) & 0xFF;
				 }
				 r = g = b = value;				 
			 }
			 int color = Color.rgb(r, g, b);
			 titleText.setTextColor(color);
			 pagesText.setTextColor(color);
		 }
	}
	
	private class ChaptersFilter extends Filter{
		@Override
		protected FilterResults performFiltering(CharSequence contraint) {
			FilterResults result = null;
			// Returning null makes publishResults do nothing.
			if (mChapters == null) return null;	
			// A null constraint skips the flag filters entirely; an empty string keeps every
			// chapter that passes the flags.
			final String bConstraint = contraint == null ? null : contraint.toString().toLowerCase(Locale.US);	
			
			result = new FilterResults();
			ArrayList<ChapterItem> filt = new ArrayList<ChapterItem>();
			ArrayList<BaseChapterItem> lItems = new ArrayList<BaseChapterItem>();
			int i;
			// Copies a snapshot under a lock held on the filter object, and the loops below work
			// on that copy.
			synchronized(this)
			{
				lItems.addAll(mChapters);
			}
			
			if (bConstraint != null) {				
				for(i=0; i < lItems.size(); i++) {
					// Every entry of mChapters must be a ChapterItem, or this cast throws.
					ChapterItem chItem = (ChapterItem)lItems.get(i);
					if (filter_downloaded && !chItem.isDownloaded) continue;
					if (filter_bookmarked && !chItem.isBookmark) continue;
					if (filter_read && !chItem.isRead) continue;
					// With both read and unread set, every chapter is skipped.
					if (filter_unread && chItem.isRead) continue;
					if (bConstraint.equals("") || (chItem.title.toLowerCase(Locale.US).contains(bConstraint))) {
						// SortDown keeps the order of mChapters; otherwise inserting at index 0
						// reverses it, so [1, 2, 3] becomes [3, 2, 1].
						if (SortDown) filt.add(chItem);
						else filt.add(0, chItem);
					}
				}						
			}
			else {
				for(i=0; i < lItems.size(); i++) {
					ChapterItem chItem = (ChapterItem)lItems.get(i);
					if (SortDown) filt.add(chItem);
					else filt.add(0, chItem);
				}
			}
			result.count = filt.size();
			result.values = filt;
			return result;			
		}
		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {
			if (results != null) {
				filtered.clear();
	            if(results.values != null)			            		
	            	filtered.addAll((ArrayList<ChapterItem>)results.values);
	            notifyDataSetChanged();
	        }
		}

		/**
		 * Set through the adapter's setters and read on the next performFiltering run.
		 */
		public boolean filter_downloaded = false;
		public boolean filter_read = false;
		public boolean filter_unread = false;
		public boolean filter_bookmarked = false;
		public boolean SortDown = false;
	}
}
