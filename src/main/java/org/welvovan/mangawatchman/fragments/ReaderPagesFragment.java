/*
 * Shows chapter pages in a ViewPager, one MangaPage for each position of the base class's pages1
 * list. The base class builds each page's view through getPageAdapterView and moves through pages
 * using the overridden index hooks. PageAdapter links each view to its page through page.view,
 * which isViewFromObject, getItemPosition and getCurrentView all rely on. Views of destroyed pages
 * are cleared and put in a cache for reuse.
 */
package org.welvovan.mangawatchman.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.mangawatchman.R;

public class ReaderPagesFragment extends BaseReaderPagesFragment {
	protected final static String TAG = "ReaderPagesFragment";
	private ViewPager viewPager;

	private PageAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		contentView = inflater.inflate(R.layout.reader_pages, null);

		this.viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
		baseViewPager = viewPager;
		// Keeps one page on each side of the current one attached.
		this.viewPager.setOffscreenPageLimit(1);

		viewPager.setOnPageChangeListener(onPageChangeListener);
		adapter = createAdapter(inflater);
		viewPager.setAdapter(adapter);

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The pager then calls getItemPosition for each attached page; pages no longer in the list
		// get POSITION_NONE and are rebuilt.
		adapter.notifyDataSetChanged();
	}

	PageAdapter createAdapter(LayoutInflater inflater) {
		// Anonymous subclass that hands view binding to the fragment.
		return new PageAdapter(activity, pages1, onZoomViewWrapperListener) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				return getPageAdapterView(position, view, parent);
			}
		};

	}

	@Override
	void adapterNotifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	View getCurrentView(int currentPageIndex) {
		return adapter.getCurrentView(currentPageIndex);
	}

	@Override
	int getCurrentItemIndex() {
		return viewPager.getCurrentItem();
	}

	@Override
	void setCurrentItemIndex(int index, boolean smooth) {
		viewPager.setCurrentItem(index, smooth);
	}

	abstract static class PageAdapter extends PagerAdapter {
		ImageWorker.OnViewWrapperListener listener;
		Context context;
		/**
		 * Holds the fragment's own list reference, so changes to pages1 are visible here after
		 * notifyDataSetChanged.
		 */
		private ArrayList<MangaPage> items;
		/**
		 * Detached page views kept for reuse, taken out oldest first.
		 */
		private ArrayList<View> cached = new ArrayList<View>();

		public PageAdapter(Context context, ArrayList<MangaPage> items, ImageWorker.OnViewWrapperListener listener) {
			super();
			this.items = items;
			this.listener = listener;
		}


		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object object) {
			long time = System.currentTimeMillis();
			MangaPage page = (MangaPage) object;
			View v = page.view;

			collection.removeView(v);
			// Only ViewGroup views are recycled, and their tag must be a ViewHolder. Clearing the
			// bitmap and uri stops a reused view from showing the old page.
			if(v instanceof ViewGroup){
				ViewHolder holder = (ViewHolder) v.getTag();
				if(listener!=null)
					listener.setBitmap(holder.zoomView, null);
				holder.uri = null;
				cached.add(v);

			}
			// With page.view cleared, a later instantiateItem takes a cached view instead.
			page.view = null;

			Log.i("ViewAdapter", "PaperView --> destroyItem2: " + collection.getChildCount() + ", " + (System.currentTimeMillis()-time));
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			MangaPage page = items.get(position);

			long time = System.currentTimeMillis();

			// Prefers the page's own view, then a cached one; with neither, getView receives null
			// and must create a view.
			View v = page.view;
			if(v == null)
				v = getFromCache();

			page.view = getView(position, v, null);
			collection.addView(page.view);

			Log.i("ViewAdapter", "PaperView --> instantiateItem2: " + collection.getChildCount() + ", " + (System.currentTimeMillis()-time));

			// The MangaPage itself is the key object the pager passes back to the adapter.
			return page;
		}

		private View getFromCache() {
			return cached.size()>0 ? cached.remove(0) : null;
		}

		public abstract View getView(int position, View view, ViewGroup parent);

		public MangaPage getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getItemPosition(Object objectIn) {
			// Matches by identity, so an equal but different MangaPage instance still gets
			// POSITION_NONE.
			for(int i=0; i<items.size(); i++){
				MangaPage page= items.get(i);
				if(page == objectIn){
					return i;
				}
			}
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object != null && view != null && view == ((MangaPage)object).view;
		}

		public View getCurrentView(int position) {
			// Returns null when the page at that position is not currently instantiated.
			return items.get(position).view;
		}

		/**
		 * Rebinds the page's view in place; ids outside the list are ignored.
		 */
		public void refreshPage(int id) {
			Log.i("", "PAGE Id="+id);
			if(id >= 0 && id < items.size()){
				MangaPage page = items.get(id);
				page.view = getView(id, page.view, null);
			}
		}
	}
}
