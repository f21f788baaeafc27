/*
 * Serves category pages to a ViewPager, one page per ViewCategoryItem, using that item's prebuilt
 * rootView as the page itself. instantiateItem adds that view to the pager and returns it as the
 * page key, so isViewFromObject compares by identity. getItemPosition finds a page by searching
 * the list for that same view. The list is kept by reference, so the caller's changes to it show
 * once notifyDataSetChanged runs. No pager state is saved or restored.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.MangaItem;

public class MangaCategoryAdapter extends PagerAdapter implements TitleProvider {
	Context context;
	private ArrayList<ViewCategoryItem> mCategories;

	
	public MangaCategoryAdapter(Context context, ArrayList<ViewCategoryItem> objects) {
		this.context = context;
		mCategories = objects;
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}
	public ViewCategoryItem getItem(int position) {
		return mCategories.get(position);
	}
	@Override
	public String getTitle(int position) {
		ViewCategoryItem item = mCategories.get(position);
		// Category objects supply their own Title; any other object falls back to the title given
		// to the constructor.
		return item.object instanceof CategoryItem ? ((CategoryItem) item.object).Title : item.title;
	}

	
	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
	}
	@Override
	public Object instantiateItem(ViewGroup collection, int index) {
        collection.addView(mCategories.get(index).rootView);
        return mCategories.get(index).rootView;
	}

	@Override
	public int getItemPosition(Object object)  
	{  
		// A page whose view is no longer in the list gives
		// PagerAdapter.POSITION_NONE, so the pager removes it after notifyDataSetChanged.
		int index = POSITION_NONE;
	    
		for(int i = 0; i < mCategories.size(); i++)
		{
	    	ViewCategoryItem item = mCategories.get(i);
	    	
	    	if (item.rootView == object) 
	    	{
	    		index = i;
				break;
			}
	    }
	    
	    
	    return index;  
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		return (v == o);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
	/**
	 * Bundles a page's view, its source object and its title with the manga list and adapter that
	 * feed it; the one-argument constructor takes the title from the category.
	 */
	public static class ViewCategoryItem	
	{
		public View rootView;
		public Object object;
		public String title;
		public ArrayList<MangaItem>	items = new ArrayList<MangaItem>();
		public ArrayAdapter<MangaItem> adapter;
		
		public ViewCategoryItem(CategoryItem icategory) 
		{
			this(icategory, icategory.Title);
		}
		public ViewCategoryItem(Object obj, String title2) 
		{
			object = obj;
			title = title2;
		}
	}
}
