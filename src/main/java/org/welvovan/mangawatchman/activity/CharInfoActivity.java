/*
 * Shows one character's details for a manga. onCreate reads the character id and manga title from
 * the intent and starts a cursor loader on the provider's character URI. onLoadFinished turns the
 * first row into a CharacterItem, and loadChar fills in the action bar title, name, link, optional
 * HTML summary and an asynchronously loaded image. onDestroy frees the bitmap factory and clears
 * imageView.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.MangaProvider;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.helper.ItemHelper;

public class CharInfoActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	public static final String KEY_MANGA_TITLE = "manga_title";
	public static final String KEY_CHAR_ID = "char_id";
	
	private String mangaTitle;
	private Activity mActivity;
	private ImageView imageView;
	private long charId;
	
	private BitmapHackFactory bitmapFactory = new BitmapHackFactory(false);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.character_info);
		
		mActivity = this;
        mangaTitle = getIntent().getStringExtra(KEY_MANGA_TITLE);
        // Long.MAX_VALUE marks a missing id; without one the activity finishes and no loader
        // starts.
        charId = getIntent().getLongExtra(KEY_CHAR_ID, Long.MAX_VALUE);
        
        if (charId == Long.MAX_VALUE)
        	finish();
        else 
        	getSupportLoaderManager().initLoader(0, null, this);
	}
	
	private void loadChar(CharacterItem character) {
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title reads as manga title, " - ", character name.
        actionBar.setTitle(mangaTitle + " - " + character.name);
		
		imageView = (ImageView) findViewById(R.id.char_info_image);
        final TextView textName = (TextView) findViewById(R.id.char_info_name);
        final TextView textDesc = (TextView) findViewById(R.id.char_info_description);
        final TextView textLink = (TextView) findViewById(R.id.char_info_link);
        
        textName.setText(character.name);
        textLink.setText(character.link);

        // A null summary hides the description view instead of showing empty text.
        if (character.summary != null)
        	textDesc.setText(Html.fromHtml(character.summary));
        else
        	textDesc.setVisibility(View.GONE);
        
        bitmapFactory.loadImageAsync(character.cover, character.file, new ImageDownloader.OnImageLoadedListener() {
			@Override
			public void imageLoaded(String uri, String file, Bitmap imageBitmap) {
				// The callback can arrive after onDestroy has nulled imageView; the null check
				// drops the image then.
				if (imageBitmap != null && imageView != null)
					imageView.setImageBitmap(imageBitmap);
			}
		});
        
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		bitmapFactory.freeAll();
		imageView = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		switch (menuId) {
		    case android.R.id.home:
		    	finish();
		    	break;
		}
		// Returns true for any item, so every menu selection is consumed here.
		return true;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		return new CursorLoader(mActivity, 
				MangaProvider.getCharacterUri(charId), 
				null, null, null, null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor returns early, leaving the views unfilled.
		if (!cursor.moveToFirst()) return ;
		
		CharacterItem charItem = new CharacterItem();
		ItemHelper.loadCharacterDb(charItem, cursor, false);
        loadChar(charItem);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	
}
