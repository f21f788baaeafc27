package org.welvovan.mangawatchman.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.common.ShareUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.CategoryEditActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.parser.ParserSDCard;

import yuku.iconcontextmenu.IconContextMenu;

public class MangaContextMenu extends IconContextMenu {

	final FragmentActivity activity;
	final ApplicationEx app;
	final Menu menu;
	MenuItem
		continueRead,
		delete,
		changeCategories,
		share,
		syncManga,
		downloadNew
		;

	public MangaContextMenu(final FragmentActivity activity) {
		super(activity, R.menu.manga_context);
		this.activity = activity;
		app = (ApplicationEx) activity.getApplication();
		menu = getMenu();
		continueRead = menu.findItem(R.id.mi_continue_read);
		delete = menu.findItem(R.id.mi_delete);
		changeCategories = menu.findItem(R.id.mi_change_categories);
		share = menu.findItem(R.id.mi_share);
		syncManga = menu.findItem(R.id.mi_sync_manga);
		downloadNew = menu.findItem(R.id.mi_download_new);

		setOnIconContextItemSelectedListener(onItemSelectedListener);

	}


	@Override
	public void show() {
		menu.removeItem(syncManga.getItemId());
		menu.removeItem(downloadNew.getItemId());
		final MangaItem manga = (MangaItem) getInfo();
		if (app.mw7sync.isAuth()
				&& manga.dateLong <= 0) {
			menu.add(0, syncManga.getItemId(), syncManga.getOrder(), syncManga.getTitle());
		}
		if (manga.newChapterCount > 0) {
			menu.add(0, downloadNew.getItemId(), downloadNew.getOrder(), downloadNew.getTitle());
		}
		super.show();
	}

	IconContextMenu.IconContextItemSelectedListener onItemSelectedListener = new IconContextMenu.IconContextItemSelectedListener() {
		@Override
		public void onIconContextItemSelected(MenuItem item, Object info) {
			final MangaItem manga = (MangaItem)getInfo();
			switch (item.getItemId()) {
			case R.id.mi_share:
				ShareUtils.ShareMessage(activity, activity.getString(R.string.title_share),
						"", manga.Title + " " + manga.MangaLink,
						PrefsStoreHelper.PrefSocialTag);
				break;
			case R.id.mi_continue_read:
				WatchActivity.readThisManga(activity, manga);
				break;
			case R.id.mi_delete:
				deleteManga(manga);
				break;
			case R.id.mi_change_categories:
				final Intent intent = new Intent()
				.setClass(app, CategoryEditActivity.class)
				.putExtra("action", 1)
				.putExtra("manga_id", manga.id);
				activity.startActivity(intent);
				break;
			case R.id.mi_sync_manga:
				app.mw7sync.makeSyncThisManga(manga, new MangaWatcherSync.OnSyncProcessListener() {

					@Override
					public void onStartSync() {
					}

					@Override
					public void onProgressSync(Object result) {
						if (result instanceof MangaItem) {
							MangaItem mangaNew = (MangaItem) result;
							manga.dateLong = mangaNew.dateLong;
						}
					}

					@Override
					public void onEndSync(boolean completed, long dateLong) {
						manga.dateLong = dateLong;
						app.globalData.setManga(manga, '\u0001');
					}

				});
				break;
			case R.id.mi_download_new:
				if (manga.newChapterCount > 0) {
					new AsyncTaskEx<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							final Cursor c = app.DBAdapter.getNewChaptersCursor(manga.id);
							if (c != null) {
								try {
									if (c.moveToFirst()) {
										do {
											final ChapterItem chapter = new ChapterItem();
											chapter.loadDb(c, false);
											chapter.checkDownload(manga.parserId);
											if (!chapter.isDownloaded) {
												DownloadService.startDownloading(app, new ServiceTask(manga, chapter));
											}
										} while (c.moveToNext());
									}
								} finally {
									DBAdapter.closeCursor(c);
								}
							}
							return null;
						}
					}.execute();
				}
				break;
			}
		}
	};

	private void deleteManga(final MangaItem Manga) {
	       CheckBox __check = null;
	        if (app.mw7sync.isAuth()
	                && Manga.dateLong > 0) {
	            __check = new CheckBox(activity);
	            final CheckBox check = __check;
	            check.setText(R.string.msg_delete_from_cloud);
	            if (MangaWatcherSync.PrefAllowMangasSync) {
	                check.setChecked(true);
	                check.setEnabled(false);
	            }
	        }
	        final CheckBox box = __check;

	        AppUtils.showYesNoDialog(activity,
	        		activity.getString(R.string.app_name),
	                activity.getString(R.string.msg_delete_manga),
	                __check,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        if (box != null && box.isChecked()) {
	                            app.mw7sync.makeRemoveMangaQuick(Manga.MangaLink, null);
	                        }
	                        DownloadService.cancelTasks(app, Manga.id);
	                        deleterAsyncTask = new MangaDeleter();
	                        deleterAsyncTask.execute(Manga);
	                    }
	                }, null);
	    }

	private MangaDeleter deleterAsyncTask;
	class MangaDeleter extends AsyncTaskEx<MangaItem, Void, MangaItem> {

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected MangaItem doInBackground(MangaItem... params) {
            if (params == null || params.length == 0)
                return null;

            publishProgress();
            MangaItem mItem = params[0];
            app.DBAdapter.removeManga(mItem.id);
            if (ApplicationEx.PrefDeleteAddFromSD ||
                    mItem.parserId != ParserSDCard.ID)
                mItem.Remove();

            System.gc();
            return mItem;
        }

        @Override
        protected void onPostExecute(MangaItem result) {
            super.onPostExecute(result);
            if (result != null) {
                app.globalData.removeManga(result);
            }
            DownloadService.announceDownloadFinish(activity, 0, 0);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            DownloadService.announceDownloadFinish(activity, 0, 0);
        }

    }

}
