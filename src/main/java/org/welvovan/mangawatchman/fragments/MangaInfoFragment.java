package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

/**
 * Description page of one manga: cover, title, author, site, status, genres, rating and summary.
 * Opened from a catalog (MangaInfoActivity with cache_add) it offers "Add to library", which
 * stores the manga and returns it to the caller as the Parcelable extra "manga". A manga already
 * in the library gets an "Edit" button instead.
 */
public class MangaInfoFragment extends BaseMangaFragment {

	/** Set from the prefAllowDisqus preference by PrefsStoreHelper; written into backups. */
	public static boolean PrefAllowDisqus = false;

	public static final String KEY_CACHE_LOGO = "cache_logo";
	public static final String KEY_CACHE_ADD = "cache_add";

	private View mContentView;
	private ImageView mCover;
	private TextView mTitle;
	private TextView mAuthor;
	private TextView mSite;
	private TextView mStatus;
	private TextView mRating;
	private TextView mGenres;
	private TextView mSummary;
	private Button mAddButton;
	private Button mEditButton;

	/** Cover file of a manga that is not stored yet (the cache path given by the opener). */
	private String mCacheLogo;
	private boolean mCanAdd;
	private AddMangaTask mAddTask;

	private BitmapHackFactory bitmapFactory = new BitmapHackFactory(false);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.manga_info_fragm, null);

		mCover = (ImageView) mContentView.findViewById(R.id.info_cover);
		mTitle = (TextView) mContentView.findViewById(R.id.info_title);
		mAuthor = (TextView) mContentView.findViewById(R.id.info_author);
		mSite = (TextView) mContentView.findViewById(R.id.info_site);
		mStatus = (TextView) mContentView.findViewById(R.id.info_status);
		mRating = (TextView) mContentView.findViewById(R.id.info_rating);
		mGenres = (TextView) mContentView.findViewById(R.id.info_genres);
		mSummary = (TextView) mContentView.findViewById(R.id.info_summary);
		mAddButton = (Button) mContentView.findViewById(R.id.info_add);
		mEditButton = (Button) mContentView.findViewById(R.id.info_edit);

		Intent intent = getActivity().getIntent();
		mCanAdd = intent.getBooleanExtra(KEY_CACHE_ADD, false);
		mCacheLogo = intent.getStringExtra(KEY_CACHE_LOGO);

		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addToLibrary();
			}
		});
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mManga != null)
					EditFragment.showEditMangaDialog(mActivity, mManga);
			}
		});

		// Both stay hidden until showManga has a manga to decide on.
		mAddButton.setVisibility(View.GONE);
		mEditButton.setVisibility(View.GONE);

		// An edit saved by EditFragment changes the same MangaItem and notifies this observable.
		mApp.globalData.mangasDataObservable1.addObserver(mangaObserver);

		// loadManga may have come before the view existed.
		if (isLoaded)
			showManga(false);

		return mContentView;
	}

	@Override
	public void onDestroyView() {
		mApp.globalData.mangasDataObservable1.deleteObserver(mangaObserver);
		// A running add is left to finish, so the database and the library list stay in step.
		bitmapFactory.freeAll();
		// A null mContentView marks the view as gone for loadManga, the observer and the cover
		// callback.
		mContentView = null;
		super.onDestroyView();
	}

	@Override
	public void loadManga(MangaItem manga) {
		super.loadManga(manga);
		// Before the view exists, showing the manga is left to onCreateView.
		if (mContentView != null)
			showManga(true);
	}

	Observer mangaObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (mContentView != null && mManga != null)
				showManga(false);
		}
	};

	private boolean isStored() {
		// Long.MAX_VALUE is the unset id of a manga not written to the database yet.
		return mManga.id != null && mManga.id != Long.MAX_VALUE;
	}

	private void showManga(boolean withCover) {
		MangaItem manga = mManga;

		mTitle.setText(manga.Title);
		mAuthor.setText(getString(R.string.info_author) + " " + manga.Author);
		mSite.setText(getString(R.string.info_site) + " " + manga.ParserTitle);
		mStatus.setText(getString(R.string.info_status) + " " + getStatusString(manga.Status));
		mRating.setText(getString(R.string.info_rating) + " " + manga.Rating);

		StringBuilder genres = new StringBuilder();
		for (BaseMangaItem.MangaGenre genre : manga.GenreList) {
			if (genres.length() > 0)
				genres.append(", ");
			genres.append(MangaItemHelper.MangaGenreToString(genre, mActivity));
		}
		mGenres.setText(getString(R.string.info_genres) + " " + genres);
		// The description is shown as HTML. A null description leaves the summary empty.
		mSummary.setText(manga.Description != null ? Html.fromHtml(manga.Description) : "");

		// Add needs the opener's permission and an unstored manga, while Edit needs a stored one.
		// Both can be hidden, but never both shown.
		mAddButton.setVisibility(mCanAdd && !isStored() ? View.VISIBLE : View.GONE);
		mEditButton.setVisibility(isStored() ? View.VISIBLE : View.GONE);

		if (withCover)
			loadCover();
	}

	private String getStatusString(int status) {
		switch (status) {
			case BaseMangaItem.MANGA_STATUS_ONGOING:
				return getString(R.string.manga_status_ongoing);
			case BaseMangaItem.MANGA_STATUS_COMPLETE:
				return getString(R.string.manga_status_complete);
			case BaseMangaItem.MANGA_STATUS_SINGLE:
				return getString(R.string.manga_status_single);
			case BaseMangaItem.MANGA_STATUS_LICENSED:
				return getString(R.string.manga_status_licensed);
		}
		return getString(R.string.manga_status_unkn);
	}

	/**
	 * A stored manga shows its logo file; a manga not stored yet downloads its cover into the
	 * cache file given by the opener. Both are fetched from ImageLink when the file is missing.
	 */
	private void loadCover() {
		// The opener's cache file is used only for a manga not stored yet, and only when a cache
		// path was given.
		String file = isStored() || GlobalStringUtils.isEmpty(mCacheLogo) ? mManga.getImageFile() : mCacheLogo;
		// With no link and no file there is nothing to show, and the cover stays as laid out.
		if (GlobalStringUtils.isEmpty(mManga.ImageLink) && !new File(file).exists())
			return;

		bitmapFactory.loadImageAsync(mManga.ImageLink, file, new ImageDownloader.OnImageLoadedListener() {
			@Override
			public void imageLoaded(String uri, String file, Bitmap imageBitmap) {
				// The image can arrive after the view has been destroyed. It is then dropped.
				if (imageBitmap != null && mCover != null && mContentView != null)
					mCover.setImageBitmap(imageBitmap);
			}
		});
	}

	private void addToLibrary() {
		if (mManga == null || isStored())
			return;
		// A second tap while the task runs is ignored. The button is also disabled in
		// onPreExecute.
		if (mAddTask != null && mAddTask.getStatus() == AsyncTaskEx.Status.RUNNING)
			return;
		// Checked by catalog link on the UI thread. A manga already in the library only gets a
		// toast.
		if (mApp.DBAdapter.hasManga(mManga.MangaLink)) {
			Toast.makeText(mApp, getString(R.string.info_already_added) + " " + mManga.Title, Toast.LENGTH_SHORT).show();
			return;
		}
		mAddTask = new AddMangaTask();
		mAddTask.execute(mManga);
	}

	/**
	 * Writes the manga and its chapters into the database and puts the cover beside them as the
	 * manga's logo file (copied from the cache, or downloaded).
	 */
	class AddMangaTask extends AsyncTaskEx<MangaItem, Void, MangaItem> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mAddButton.setEnabled(false);
		}

		@Override
		protected MangaItem doInBackground(MangaItem... params) {
			MangaItem manga = params[0];

			String logo = manga.getImageFile();
			// An existing logo file is kept. The cache copy is preferred to a new download.
			if (!new File(logo).exists()) {
				if (!GlobalStringUtils.isEmpty(mCacheLogo) && new File(mCacheLogo).exists()) {
					GlobalFilesUtils.copyFile(mCacheLogo, logo, true, null);
				} else if (manga.ImageLink.startsWith("http")) {
					GlobalFilesUtils.createDirIfNotExist(manga.Directory);
					ImageDownloader.downloadAndSaveFile(manga.ImageLink, logo, null);
				}
			}

			mApp.DBAdapter.insertManga(manga);
			return manga;
		}

		@Override
		protected void onPostExecute(MangaItem manga) {
			super.onPostExecute(manga);
			// The library list is updated on the main thread, after the row is in the database.
			mApp.globalData.addManga(manga);
			Toast.makeText(mApp, mApp.getString(R.string.info_added) + " " + manga.Title, Toast.LENGTH_SHORT).show();

			// The fragment may have left its activity by now. The manga has still been added to
			// the database and the library list.
			Activity activity = getActivity();
			if (activity != null) {
				activity.setResult(Activity.RESULT_OK, new Intent().putExtra("manga", manga));
				activity.finish();
			}
		}
	}
}
