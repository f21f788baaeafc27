/*
 * Shows a per-chapter context menu whose entries download or delete, mark read, mark read up to a
 * chapter, bookmark, share or open the chapter link. show must be called first: it stores the
 * manga and chapter the selection handler later acts on and retitles the items to match that
 * chapter's state. After each change to chapter data the handler calls the listener so the caller
 * can refresh its list.
 */
package org.welvovan.mangawatchman.helpers;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.common.ShareUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.fragments.ChaptersFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;

import yuku.iconcontextmenu.IconContextMenu;

public class ChapterContextMenu extends IconContextMenu {
	public interface OnDataSetChangedListener{
		public void notifyDataSetChanged();
	}
	
	public ChapterContextMenu(FragmentActivity activity, boolean needSetReadPrevs, OnDataSetChangedListener listener) {
		super(activity, R.menu.chapter_context);		
		this.activity = activity;
		this.app = (ApplicationEx) activity.getApplication();
		this.menu = this.getMenu();		
		this.listener = listener;
				
		download = menu.findItem(R.id.mi_download);			
		read = menu.findItem(R.id.mi_set_read);
		readPrevs = menu.findItem(R.id.mi_set_read_prevs);
		bookmark = menu.findItem(R.id.mi_bookmark);
		share = menu.findItem(R.id.mi_share);
		browse = menu.findItem(R.id.mi_browse);
		
		// Callers that pass false get a menu without the mark-previous entry, so its handler case
		// cannot be reached.
		if (!needSetReadPrevs){
			menu.removeItem(R.id.mi_set_read_prevs);
		}
		
		setOnIconContextItemSelectedListener(onItemSelectedListened);
	}
		
	final FragmentActivity activity;
	final ApplicationEx app;
	final Menu menu;	
	final OnDataSetChangedListener listener;
	
	final MenuItem download;
	final MenuItem read;
	final MenuItem readPrevs;
	final MenuItem bookmark;
	final MenuItem share;
	final MenuItem browse;
	
	private ChaptersFragment.ActionWorker mActionWorker;
	
	ChapterItem currentChapter;
	MangaItem currentManga;
	
	public void show(MangaItem manga, ChapterItem chapter){
		currentManga = manga;
		currentChapter = chapter;
		
		// The download item doubles as delete, so its title and icon follow whether the chapter is
		// already downloaded. The read and bookmark titles name the toggle a tap would perform.
		if (chapter.isDownloaded){
			download.setTitle(R.string.menu_chapter_delete).setIcon(R.drawable.ic_delete);
		} else {
			download.setTitle(R.string.menu_chapter_download).setIcon(R.drawable.ic_download);
		}
		read.setTitle(chapter.isRead ? R.string.menu_chapter_set_unread : R.string.menu_chapter_set_read);
		bookmark.setTitle(chapter.isBookmark ? R.string.menu_chapter_unbookmark : R.string.menu_chapter_bookmark);
		
		super.show();
	}
	
	IconContextItemSelectedListener onItemSelectedListened = new IconContextItemSelectedListener() {
		@Override
		public void onIconContextItemSelected(MenuItem item, Object info) {
			
			// Acts on the chapter stored by the last show call, held final so the dialog callback
			// below uses the same one.
			final ChapterItem chapter = currentChapter;
			MangaItem manga;
			switch (item.getItemId()) {
			case R.id.mi_download:				
				// When show received a null manga, it is looked up by the chapter's mangaId; if
				// that also yields null, nothing happens.
				if (currentManga == null){
					manga = app.globalData.getMangaById(chapter.mangaId);					
				} else {
					manga = currentManga;
				}
				
				if (manga != null) {
					if (chapter.isDownloaded) {
						final MangaItem chapterManga = manga;
						// Deletion asks for confirmation first. On yes, the chapter is removed
						// with the manga's parser id, chapter observers are told, the changed
						// record is written back through insertChapter and the list is refreshed.
						// A no answer does nothing.
						AppUtils.showYesNoDialog(activity, activity.getString(R.string.app_name),
								activity.getString(R.string.msg_delete_chapter), null, 
								new DialogInterface.OnClickListener() {								
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										chapter.remove(chapterManga.parserId);										
										app.globalData.chaptersDataObservable.setChanged();
										app.globalData.chaptersDataObservable.notifyObservers();										
										app.DBAdapter.insertChapter(chapter, chapter.mangaId);
										listener.notifyDataSetChanged();
									}
								},
								null);
					} else {
						// A chapter not yet downloaded is handed to the download service as a
						// task.
						DownloadService.startDownloading(activity,new ServiceTask(manga, chapter));	
						listener.notifyDataSetChanged();
					}
				}
				break;
			case R.id.mi_set_read:
				// Sets the read state to the opposite of its current value.
				app.globalData.setReadChapterAndSync(null, chapter, !chapter.isRead);
				listener.notifyDataSetChanged();
				break;
			case R.id.mi_set_read_prevs:
				// A second request while the previous worker is still running is ignored.
				if (mActionWorker != null && mActionWorker.getStatus() == AsyncTaskEx.Status.RUNNING) return;
				
				if (currentManga == null){
					manga = app.globalData.getMangaById(chapter.mangaId);					
				} else {
					manga = currentManga;
				}
				
				if (manga != null) {
					
					// Collects chapters from the start of manga.Chapters up to and including the
					// selected one, matched by id. With chapters a, b, c, d and c selected, the
					// list is a, b, c. If no id matches, every chapter ends up in the list.
					ArrayList<ChapterItem> subList = new ArrayList<ChapterItem>();
					for (int i = 0; i < manga.Chapters.size(); i++){
						ChapterItem ch = (ChapterItem) manga.Chapters.get(i);
						subList.add(ch);
						if (ch.id.equals(chapter.id)){
							break;
						}
					}
					mActionWorker = new ChaptersFragment.ActionWorker(app, manga, subList) {						
						@Override
						public void onFinish(ArrayList<ChapterItem> result) {
							listener.notifyDataSetChanged();	
						}
					};
					// The worker runs with the mark-read item id as its action over the sub-list;
					// when it finishes, the list is refreshed.
					mActionWorker.execute(R.id.mi_set_read);		
				}				
				break;
			case R.id.mi_bookmark:
				// Flips the bookmark and saves the chapter at once through insertChapter.
				chapter.setBookmark(!chapter.isBookmark);
				app.DBAdapter.insertChapter(chapter, chapter.mangaId);	
				listener.notifyDataSetChanged();
				break;
			case R.id.mi_share:
				// Share and browse change no chapter data, so they skip the listener call.
				ShareUtils.ShareMessage(activity, 
						activity.getString(R.string.title_share), "", 
						chapter.title + " " + chapter.linkDir, PrefsStoreHelper.PrefSocialTag);
				break;
			case R.id.mi_browse:
				AppUtils.BrowseUrl(activity, chapter.linkDir);
				break;
			}
		}
	};

}
