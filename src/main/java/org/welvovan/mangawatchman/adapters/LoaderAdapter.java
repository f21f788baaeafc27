/*
 * Lists LightManga entries with title, author and, when the row layout has them, site and status.
 * It grays the text of entries whose manga field is set while highlightInstalled is true.
 * LoaderFilter keeps the entries of mMangas whose title or author contains the query and that
 * carry every selected genre, then sorts them by title or by descending rating. publishResults
 * then refills the adapter with that result. Genres and sort order are changed through the outer
 * methods and apply on the next filter run, and mMangas must be set before filtering.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.LightManga;

public class LoaderAdapter extends ArrayAdapter<LightManga>{
	private Context context;	
	private Filter filter;	
	private int ViewResourceId = 0;
	private LayoutInflater mInflater;	
	ApplicationEx app;
	/**
	 * Full unfiltered list that the filter reads; it must be non-null whenever filtering runs.
	 */
	public ArrayList<LightManga> mMangas;	
	/**
	 * Starts as the constructor list and is replaced by each filter result.
	 */
	private ArrayList<LightManga> filtered;
	
	public LoaderAdapter(Context context, int textViewResourceId, ArrayList<LightManga> objects) {
		super(context, textViewResourceId, objects);		
		app = (ApplicationEx)context.getApplicationContext();
		this.context = context;
		filtered = objects;
		// The row layout is whatever id the caller passed, so the site, status and cover views may
		// be missing, hence the null checks below.
		ViewResourceId = textViewResourceId;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {	
		View v = null;		
		// Positions beyond the filtered list return a null view.
		if (position < filtered.size()) {
			ViewHolder holder;
			final LightManga manga = filtered.get(position);
			if (convertView == null) {			
				convertView = mInflater.inflate(ViewResourceId, null);		
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);        
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			if (position % 2 == 0) {    	
				convertView.setBackgroundResource(R.drawable.list_color_white);
			} else {
				convertView.setBackgroundResource(R.drawable.list_color_grayed);
			}
			
	    	holder.title.setText(manga.title);
	    	holder.author.setText(manga.author);
	    	if (holder.site != null) {
	    		holder.site.setText(manga.parser.title);
	    	}
	    	int c;
	    	if (manga.manga != null && highlightInstalled) c = INSTALLED_COLOR;
	    	else c = Color.BLACK;
	    	holder.title.setTextColor(c);
	    	holder.author.setTextColor(c);
	    	if (holder.status != null) {
		    	// Codes 0 to 4 map to status strings; any other value leaves the text from the
		    	// row's previous use.
		    	switch (manga.getStatus()) {
					case 0:			
						holder.status.setText(context.getString(R.string.manga_status_unkn));
						break;
					case 1:
						holder.status.setText(context.getString(R.string.manga_status_ongoing));									
						break;
					case 2:
						holder.status.setText(context.getString(R.string.manga_status_complete));
						break;
					case 3:
						holder.status.setText(context.getString(R.string.manga_status_single));									
						break;
					case 4:
						holder.status.setText(context.getString(R.string.manga_status_licensed));
						break;							
		    	}
	    	}
	    	if (holder.cover != null) {
	    		// Covers are always hidden in this list.
	    		holder.cover.setVisibility(View.GONE);
	    	}
	    	v = convertView;
		}
		return v;
	}
	private static final int INSTALLED_COLOR = Color.rgb(195, 195, 195);
	public boolean highlightInstalled = true; 
	

	/**
	 * Looks up the child views once per row; the optional ones are null when the layout lacks
	 * them.
	 */
	private class ViewHolder {
		final TextView title;
		final TextView author;
		final TextView status;
		final TextView site;
		final ImageView cover;
		
		public ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.manga_title);
		    author = (TextView) view.findViewById(R.id.manga_author);
		    status = (TextView) view.findViewById(R.id.manga_stat);
		    site = (TextView)view.findViewById(R.id.manga_site);
		    cover = (ImageView)view.findViewById(R.id.manga_cover);
		}
	}
		
	@Override
	public Filter getFilter() {
		String TAG = "LoaderAdapter";
		DebugUtils.Logging(2, TAG, " getFilter proc ");
		if (filter == null) {
			filter = new LoaderFilter();
		}
		return filter;
	}
	
	public void addGenre(BaseMangaItem.MangaGenre genre) {
		LoaderFilter f = (LoaderFilter)getFilter();
		// Duplicates are allowed, and removeGenre removes only the first matching occurrence.
		f.genres.add(genre);
	}
	
	public void removeGenre(BaseMangaItem.MangaGenre genre) {
		LoaderFilter f = (LoaderFilter)getFilter();
		f.genres.remove(genre);
	}
	
	public boolean containsGenre(BaseMangaItem.MangaGenre genre) {
		LoaderFilter f = (LoaderFilter)getFilter();
		return f.genres.contains(genre);
	}
	
	public void setSortAlphabetical(boolean value) {
		LoaderFilter f = (LoaderFilter)getFilter();
		f.SortAlphabetical = value;
	}
	
	private class LoaderFilter extends Filter{
		ArrayList<BaseMangaItem.MangaGenre> genres = new ArrayList<BaseMangaItem.MangaGenre>();
		public boolean SortAlphabetical = true;
		
		@Override
		protected FilterResults performFiltering(CharSequence contraint) {
			CharSequence bConstraint = contraint.toString().toLowerCase(Locale.US);
			FilterResults result = new FilterResults();
			// An empty query with no genres returns mMangas itself, so the sort below reorders
			// mMangas in place.
			if(bConstraint == null || (bConstraint.length() == 0 && genres.size() == 0))
            {
                synchronized(this)
                {
                    result.values = mMangas;
                    result.count = mMangas.size();
                }
            }
            else
            {
                ArrayList<LightManga> filt = new ArrayList<LightManga>();                
                ArrayList<LightManga> lItems = new ArrayList<LightManga>();
                synchronized(this)
                {
                    // Copies a snapshot under a lock held on the filter object.
                    lItems.addAll(mMangas);
                }
                boolean b1 = bConstraint.length() > 0;
    			boolean b2 = genres.size() > 0;
    			int count = lItems.size();
    			for(int i=0; i<count; i++) {
    				LightManga m = lItems.get(i);
    				String title = m.title.toLowerCase(Locale.US);
    				String author = m.author.toLowerCase(Locale.US);
    				// A manga matches only if it has every selected genre
    				boolean b3 = b2;			
    				if (b2) {
    					Iterator<BaseMangaItem.MangaGenre> iter = genres.iterator();
    					while(iter.hasNext() && b3) {
    						BaseMangaItem.MangaGenre genre = iter.next();
    						b3 = b3 && m.genres.contains(genre);
    					}
    				}
    				// For the query "one" with genres [A, B], a manga titled "One Piece" that has
    				// only genre A is skipped because b3 is false.
    				if ((b1 && !title.contains(bConstraint) && !author.contains(bConstraint)) || (b2 && !b3)) {
    					continue;
    				}
    				else {
    					filt.add(m);
    				}
    			}
    			result.count = filt.size();
                result.values = filt;
            }

            // Both branches are sorted: the title order uses case-sensitive compareTo, and the
            // negated rating comparison puts the highest first, so ratings 3, 7, 5 become 7, 5, 3.
            Collections.sort((ArrayList<LightManga>)result.values, new Comparator<LightManga>() {
				@Override
				public int compare(LightManga mItem1, LightManga mItem2) {
					int i;
            		if (SortAlphabetical) i = mItem1.title.compareTo(mItem2.title);
            		else i =  (Integer.valueOf(mItem1.getRating()).compareTo(mItem2.getRating())) * -1;
            		return i;
				}
                });   
            return result;
		}
		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {
			
            // May become mMangas itself when no query or genre is active.
            filtered = (ArrayList<LightManga>)results.values;
              
            LoaderAdapter.this.notifyDataSetChanged();
            // The adapter's own contents are rebuilt item by item from the result, and
            // notifyDataSetInvalidated then makes attached views redraw.
            LoaderAdapter.this.clear();
              
            if (filtered != null) {
	            for(int i = 0, l = filtered.size(); i < l; i++) {
	            	LoaderAdapter.this.add(filtered.get(i));
	            }
	            
	            LoaderAdapter.this.notifyDataSetInvalidated();
            }				
		}			
	}
}
