/*
 * Shows the reader's manga pages in a vertical pager by wiring a VerticalViewPager to a recycling
 * page adapter built over the base fragment's page list. onCreateView inflates the layout,
 * registers the pager as the base pager and attaches the adapter, whose getView hands off to
 * getPageAdapterView. The adapter keeps each page's live view on its MangaPage, uses that page as
 * the pager key, and caches the views of destroyed pages for reuse.
 */
package org.welvovan.mangawatchman.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.VerticalPagerAdapter;
import com.viewpagerindicator.VerticalViewPager;

import java.util.ArrayList;

import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.mangawatchman.R;

public class ReaderPagesVFragment extends BaseReaderPagesFragment {
	protected static final String TAG = "ReaderPagesFragment";
	private VerticalViewPager viewPager;
	private PageAdapter adapter;
	String waitLoadingPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Tells the base class that paging runs vertically; it is set before the pager is built.
		isVerticalScroll = true;
		this.inflater = inflater;

		contentView = inflater.inflate(R.layout.reader_vert_pages, null);
		baseViewPager = viewPager = (VerticalViewPager) contentView.findViewById(R.id.viewpager);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setOnPageChangeListener(onPageChangeListener);
		viewPager.setPageMargin(50);
		viewPager.setAdapter(adapter = createAdapter(inflater));
		viewPager.setPageMarginDrawable(R.drawable.alpha_repeat);
		return contentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Makes the pager ask getItemPosition for each page again, so pages no longer in the list
		// are destroyed.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean isRightToLeft(){
		return false;
	}
		
	@Override
	void adapterNotifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	View getCurrentView(int width) {
		return adapter.getCurrentView(width);
	}

	@Override
	int getCurrentItemIndex() {
		return viewPager.getCurrentItem();
	}

	@Override
	void setCurrentItemIndex(int value, boolean smooth) {
		viewPager.setCurrentItem(value, smooth);
	}

	@Override
	public void onConfigChanged(){
		super.onConfigChanged();
		// Waits 500 ms before redrawing the pager and each attached page view.
		contentView.postDelayed(new Runnable(){
			@Override
			public void run() {
				viewPager.invalidate();
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					View v = viewPager.getChildAt(i);
					v.invalidate();
				}
			}}, 500);
	}

	PageAdapter createAdapter(LayoutInflater inflater){
		// The adapter keeps a reference to the pages1 list rather than a copy, so changes to it
		// show up after notifyDataSetChanged.
		return new PageAdapter(activity, this.pages1, onZoomViewWrapperListener) {
			@Override
			public View getView(int position, View contentView, ViewGroup parent) {
				return getPageAdapterView(position, contentView, parent);
			}
		};
	}

	static abstract class PageAdapter extends VerticalPagerAdapter {

		private ArrayList<MangaPage> items;
		/**
		 * Views of destroyed pages, taken back in first-in, first-out order by getFromCache.
		 */
		private ArrayList<View> cached = new ArrayList<View>();
		ImageWorker.OnViewWrapperListener listener;

		public PageAdapter(Context context, ArrayList<MangaPage> items, ImageWorker.OnViewWrapperListener listener) {
			super();
			this.items = items;
			this.listener = listener;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public abstract View getView(int position, View contentView,
				ViewGroup parent);

		@Override
		public void destroyItem(ViewGroup collection, int position, Object item) {
			long time = System.currentTimeMillis();
			MangaPage o = (MangaPage) item;
			View view = o.view;
			collection.removeView(view);
			// Only ViewGroup views, whose tag is a ViewHolder, are recycled; their bitmap and uri
			// are cleared so a reused view cannot show an old page.
			if (view instanceof ViewGroup) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (listener != null)
					listener.setBitmap(holder.zoomView, null);
				holder.uri = null;
				cached.add(view);
			}
			// With the view cleared, isViewFromObject no longer matches this page, and the next
			// instantiateItem takes a view from the cache.
			o.view = null;
			Log.i("ViewAdapter", "PaperView --> destroyItem2: " + collection.getChildCount() + ", " + (System.currentTimeMillis() - time));
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int index) {
			MangaPage item = items.get(index);
			long time = System.currentTimeMillis();
			View v = item.view;
			// The page's own view is used first, then a cached one, else null, which leaves
			// getView to build one.
			if (v == null)
				v = getFromCache();
			item.view = getView(index, v, null);
			collection.addView(item.view);
			Log.i("ViewAdapter", "PaperView --> instantiateItem2: " + collection.getChildCount() + ", " + (System.currentTimeMillis() - time));
			return item;
		}

		private View getFromCache() {
			return (cached.size() > 0) ? cached.remove(0) : null;
		}

		public MangaPage getItem(int index) {
			return items.get(index);
		}

		@Override
		public int getItemPosition(Object object) {
			// Uses identity comparison: a page still at index 3 returns 3, while a removed page
			// returns POSITION_NONE and is destroyed.
			for (int i = 0; i < items.size(); i++) {
				MangaPage item = items.get(i);
				if (item == object)
					return i;
			}
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg1 == null || arg0 == null ? false : (arg0 == ((MangaPage) arg1).view);
		}

		public View getCurrentView(int index) {
			MangaPage item = items.get(index);
			return item.view;
		}

		public void refreshPage(int index) {
			Log.i("","PAGE Id="+index);
			// Out-of-range indexes are ignored; the view is rebound in place and not added to the
			// pager again.
			if (index>=0 && index<items.size()){
				MangaPage item = items.get(index);
				item.view = getView(index, item.view, null);
			}
		}
	}
}
