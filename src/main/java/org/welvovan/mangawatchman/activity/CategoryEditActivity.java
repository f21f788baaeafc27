/*
 * Shows the application-wide category list in a drag-sortable list and edits it in place. The
 * launching intent picks one of two modes. In manga mode, each row's checkbox adds or removes that
 * category id from one manga's category list, and the manga is saved. Otherwise, the Edit and
 * Set-default buttons switch a view state that getView reads to show delete, edit and grabber
 * controls or default checkboxes. Changes are written through mApp.DBAdapter and applied to
 * mApp.Categories, the same list the adapter wraps, before the list is refreshed.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.ArrayList;

import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.MangaItem;

public class CategoryEditActivity extends Activity {
	
	private ApplicationEx mApp;
	private CategoriesAdapter adapter;
	private MangaItem Manga;
	
	/**
	 * Holds which EDIT_MODE_* view is active; getView reads it for every row, so each change must
	 * be followed by notifyDataSetChanged for the rows to redraw.
	 */
	private int mEditMode = EDIT_MODE_NONE;
	private boolean mMangaEditMode = false;
	public static final int MODE_MANGA_EDIT = 1;
	
	private static final int EDIT_MODE_NONE = 0;
	private static final int EDIT_MODE_LIST = 1;
	private static final int EDIT_MODE_SET_DEFAULT = 2;
	
	public static final String KEY_ACTION = "action";
	public static final String KEY_MANGA_ID = "manga_id";
	
	private Activity mActivity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_dialog);
		mApp = (ApplicationEx) getApplication();
        // Manga mode only when the action extra equals MODE_MANGA_EDIT; a missing extra defaults
        // to 0 and gives category management. Manga is loaded only in this mode and is only
        // dereferenced under mMangaEditMode.
        mMangaEditMode = getIntent().getIntExtra(KEY_ACTION, 0) == MODE_MANGA_EDIT;
        
        if (mMangaEditMode)
	        Manga = mApp.globalData.getMangaById(getIntent().getLongExtra(KEY_MANGA_ID, 0));
		
		TouchListView list = (TouchListView) findViewById(R.id.cat_dialog_list); 
		Button add = (Button) findViewById(R.id.cat_dialog_add);
		Button edit = (Button) findViewById(R.id.cat_dialog_edit);
		Button set_default = (Button) findViewById(R.id.cat_dialog_set_default);
		Button done = (Button) findViewById(R.id.cat_dialog_done);
		
		// The adapter wraps mApp.Categories itself, so adapter.remove and direct changes to
		// mApp.Categories act on one shared list.
		this.adapter = new CategoriesAdapter(this, mApp.Categories);
		list.setAdapter(adapter);
		list.setDropListener(onDropListener);
        list.setRemoveListener(onRemoveListener);
        
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new item with a placeholder title goes through the same dialog and is saved
				// and added only if the user confirms a valid name.
				editCategory(new CategoryItem("category"));
			}
		});
		
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing Edit again returns to the plain view; from set-default mode it switches
				// straight to list mode, because one int holds both states.
				mEditMode = mEditMode == EDIT_MODE_LIST ? EDIT_MODE_NONE : EDIT_MODE_LIST;
				adapter.notifyDataSetChanged();
			}
		});
		
		set_default.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditMode = mEditMode == EDIT_MODE_SET_DEFAULT ? EDIT_MODE_NONE : EDIT_MODE_SET_DEFAULT;
				adapter.notifyDataSetChanged();
			}
		});
		
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mApp.Categories.onCategoryChange.notifyChange();
				finish();
			}
		});
		
		adapter.onCheckCategoryListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// selfCheckChange is true while getView sets checkbox states in code, so those
				// calls are not treated as user toggles.
				if (!adapter.selfCheckChange) {
					CategoryItem item = (CategoryItem) buttonView.getTag();
					if (mMangaEditMode) {
						if (isChecked)
							Manga.Categories.add(item.id);
						else
							Manga.Categories.remove(item.id);
						
			            Manga.setTitle(Manga.Title);
		            	mApp.DBAdapter.insertManga(Manga);
					} else if (mApp != null) {
			            // Only one default is kept: the toggled category takes the new state and
			            // every other category is cleared.
			            item.setIsDefault(isChecked);
			                        
			            for (CategoryItem catItem: mApp.Categories)
			            	if (catItem != item)
			            		catItem.setIsDefault(false);
		            	
		                // If the user unchecked the default, the first category becomes default,
		                // e.g. unchecking the one at position 3 makes position 0 the default.
		                if (!item.isDefault  && mApp.Categories.size() > 0)
		                	mApp.Categories.get(0).setIsDefault(true);
		                
		                // Only categories after index 0 are written here; the first one's flag is
		                // changed in memory only.
		                int i = 0;
		                for (CategoryItem catItem: mApp.Categories) {
		                	if (i > 0)
		                		mApp.DBAdapter.insertCategory(catItem);
		                	i++;
		                }
		                adapter.notifyDataSetChanged();
					}
				}
			}
		};
		
		adapter.onDeleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CategoryItem item = (CategoryItem) v.getTag();
				// The row's tag gives the category; it is removed from the database and then from
				// the shared list.
				mApp.DBAdapter.removeCategory(item.id);
				mApp.Categories.removeCategory(item);
				adapter.notifyDataSetChanged();
			}
		};

		adapter.onEditClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editCategory((CategoryItem) v.getTag());
			}
		};
		
		// In manga mode only the checkboxes and Done remain usable.
		if (mMangaEditMode) {
			add.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);
			set_default.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens a dialog with a text field prefilled with the title. On Yes, an empty name or one
	 * rejected by GlobalFilesUtils.isValidName shows an error and changes nothing. Otherwise the
	 * title is set, Modify is flagged, the category is saved, it is appended if new, and listeners
	 * and the list are refreshed. Used for both new and existing categories.
	 */
	private void editCategory(final CategoryItem value) {
		final EditText ed = new EditText(this);
		ed.setText(value.Title);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_backup_archive);
		builder.setView(ed);

		builder.setPositiveButton(R.string.const_Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		String s = ed.getText().toString();
        		if (s.equals("") || !GlobalFilesUtils.isValidName(s))
        			AppUtils.ShowOkDialog(mActivity,  "Invalid name!");
        		else {
        			value.setTitle(s); 
        			value.Modify = true;
        			mApp.DBAdapter.insertCategory(value);
        			// The contains check keeps an edited existing category from being added a
        			// second time.
        			if (!mApp.Categories.contains(value))
        				mApp.Categories.addCategory(value);
        			mApp.Categories.onCategoryChange.notifyChange();
    				adapter.notifyDataSetChanged();
        		}
            }
        });

		builder.setNegativeButton(R.string.const_No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The listener fields are assigned by onCreate after construction and attached only when a row
	 * view is first inflated, so they must be set before any row is drawn.
	 */
	public class CategoriesAdapter extends ArrayAdapter<CategoryItem> {
		private LayoutInflater mInflater;
		
		public View.OnClickListener onEditClickListener = null;
		public View.OnClickListener onDeleteClickListener = null;
		public CompoundButton.OnCheckedChangeListener onCheckCategoryListener = null;
		
		public boolean selfCheckChange = false;
		
		private ArrayList<CategoryItem> mObjects;

		public CategoriesAdapter(Context context, ArrayList<CategoryItem> objects) {
			super(context, 0, 0, objects);
			this.mObjects = objects;
			mInflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryItem catItem = mObjects.get(position);
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.categories_dialog_row, null);
				holder = new ViewHolder();
				holder.buttonDelete = (ImageButton)convertView.findViewById(R.id.cat_dialog_delete);
				holder.buttonEdit = (ImageButton)convertView.findViewById(R.id.cat_dialog_edit);
				holder.text = (TextView)convertView.findViewById(R.id.cat_dialog_text);
				holder.check = (CheckBox)convertView.findViewById(R.id.cat_dialog_check);
				holder.imageGrabber = (ImageView)convertView.findViewById(R.id.cat_image_grabber);
				holder.check.setOnCheckedChangeListener(onCheckCategoryListener);
				holder.buttonDelete.setOnClickListener(onDeleteClickListener);
				holder.buttonEdit.setOnClickListener(onEditClickListener);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder)convertView.getTag();
			
			// Tags are reset on each call because a recycled row may now show a different
			// category; the listeners read the item from these tags.
			holder.buttonDelete.setTag(catItem);
			holder.buttonEdit.setTag(catItem);
			holder.check.setTag(catItem);
			holder.text.setTag(catItem);
			
			selfCheckChange = true;
			try {
				// Categories with id 0 or 10000 get no checkbox in manga mode; in set-default mode
				// only id 10000 is hidden.
				if ((mMangaEditMode) && (catItem.id == 0 || catItem.id == 10000))
					holder.check.setVisibility(View.INVISIBLE);
				else if (mMangaEditMode) {
					holder.check.setVisibility(View.VISIBLE);
					holder.check.setChecked(Manga.Categories.contains(catItem.id));
				} else if (mEditMode == EDIT_MODE_SET_DEFAULT) {
					if (catItem.id == 10000)
						holder.check.setVisibility(View.INVISIBLE);
					else
						holder.check.setVisibility(View.VISIBLE);
					holder.check.setChecked(catItem.isDefault);
				} else
					holder.check.setVisibility(View.GONE);
			} finally {
				// The finally block resets the flag even if setting a checkbox throws, so later
				// user toggles are still handled.
				selfCheckChange = false;
			}
		
			// In list edit mode the same two ids get no delete, edit or grabber, so they cannot be
			// changed from their rows.
			if (mEditMode == EDIT_MODE_LIST && (catItem.id == 0 || catItem.id == 10000)) {
				holder.buttonDelete.setVisibility(View.INVISIBLE);
				holder.buttonEdit.setVisibility(View.INVISIBLE);
				holder.imageGrabber.setVisibility(View.INVISIBLE);
			} else 
			if (mEditMode == EDIT_MODE_LIST) {
				holder.buttonDelete.setVisibility(View.VISIBLE);
				holder.buttonEdit.setVisibility(View.VISIBLE);
				holder.imageGrabber.setVisibility(View.VISIBLE);
			} else {
				holder.buttonDelete.setVisibility(View.GONE);
				holder.buttonEdit.setVisibility(View.GONE);
				holder.imageGrabber.setVisibility(View.GONE);
			}
			
			holder.text.setText(catItem.Title);
			return convertView;
		}
		
		class ViewHolder {
			public CheckBox check;
			public ImageButton buttonDelete;
			public ImageButton buttonEdit;
			public TextView text;
			public ImageView imageGrabber;
		}
		
	}
	
	/**
	 * Ignores drops onto the same place and any drop from or to position 0, so the first category
	 * stays first. After reordering, each category's order is rewritten as its index and saved;
	 * moving 3 to 1 gives orders 0 to n-1 in the new sequence.
	 */
	private TouchListView.DropListener onDropListener = 
		new TouchListView.DropListener() {
	    	@Override
            public void drop(int from, int to) {
            	if (from == to || from == 0 || to == 0)
            		return ;
            	
            	mApp.Categories.reorderCategory(from, to);
            	
            	int i = 0;
	    		for (CategoryItem catItem: mApp.Categories) {
	    			catItem.setOrder(i);
	    			mApp.DBAdapter.insertCategory(catItem);
	    			i++;
	    		}
            	
                adapter.notifyDataSetChanged();
            }
	};
	
	
    private TouchListView.RemoveListener onRemoveListener =
        new TouchListView.RemoveListener() {
            @Override
            public void remove(int which) {
        		// The item is looked up by position before removal; adapter.remove then takes it
        		// out of the shared list.
        		mApp.DBAdapter.removeCategory(adapter.getItem(which).id);
        		adapter.remove(adapter.getItem(which));
            }
	};

}
