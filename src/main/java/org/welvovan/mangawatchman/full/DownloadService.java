package org.welvovan.mangawatchman.full;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.helpers.LockHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.service.NetworkMonitorService;
import org.welvovan.mangawatchman.sys.BaseNotification;
import org.welvovan.mangawatchman.sys.DownloadNotification;
import org.welvovan.mangawatchman.sys.NotificationHelper;
import org.welvovan.mangawatchman.sys.NotificationUtils;
import org.welvovan.mangawatchman.sys.SimpleNotification;
import org.welvovan.mangawatchman.sys.UriHelper;

public class DownloadService extends IntentService {
	// =======================================================================
	// Constants
	// =======================================================================

	private static final String TAG = "DownloadService";

	// =======================================================================
	// Variables
	// =======================================================================

	private static volatile boolean BusyWork = false;
	private static volatile boolean StopWork = false;
	
	public static ServiceTask CurrentTask; // current task
	
	public static ArrayList<ServiceTask> taskQueue1 = new ArrayList<ServiceTask>();
	
	private ApplicationEx app;
	private long mParserId;

	public static volatile boolean DownloadingPause = false;

	// =======================================================================
	// Constructors
	// =======================================================================

	public DownloadService() {
		super("DownloadService");
	}

	// =======================================================================
	// Methods for/from SuperClass/Interfaces
	// =======================================================================
	@Override
	public void onCreate() {
		super.onCreate();
		DownloadService.BusyWork = true;
		DownloadService.StopWork = false;
		app = (ApplicationEx)getApplication();
		LockHelper.lockDevice(app);
		this.notifManager = new NotificationUtils(app);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadService.BusyWork = false;
		DownloadService.StopWork = false;
		removeNotification();
		notifManager.destroy();
		
		LockHelper.unlockDevice(app);
		
		int lCount = Report.count();
		if (lCount > 0) {
			SimpleNotification nt = new SimpleNotification(app, app.getString(downloadingResult)+" "+lCount+" chapter(s)", true);
			if (NotificationHelper.PrefUseSoundNotification)
				nt.notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			notifManager.addNotificationEx(nt);
			notifManager.mNotificationManager.notify(nt.id, nt.notification);

			Report.save(app);
		}
	}
	
	static final Object simaphore = new Object();
	
	static ServiceTask topTask() {
		synchronized (simaphore) {
			if (taskQueue1.size()>0)
				return taskQueue1.get(0);
			else return null;
		}
	}
	static ServiceTask popTask() {
		synchronized (simaphore) {
			if (taskQueue1.size()>0)
				return taskQueue1.remove(0);
			else return null;
		}
	}
	static void pushTask(ServiceTask task) {
		synchronized (simaphore) {
			taskQueue1.add(task);
		}
	}
	static void removeTask(long chapterId) {
		synchronized (simaphore) {
			for (ServiceTask task : taskQueue1) {
				if (task.chapterId == chapterId) {
					taskQueue1.remove(task);
					break;
				}
			}
		}
	}
	static void removeTasks(long mangaId) {
		synchronized (simaphore) {
			for (int i=taskQueue1.size()-1; i>=0; --i) {
				ServiceTask task = taskQueue1.get(i);
				if (task.mangaId == mangaId)
					taskQueue1.remove(task);
			}
		}
	}
	static void removeAll() {
		synchronized (simaphore) {
			taskQueue1.clear();
		}
	}
	public static int sizeTasks() {
		synchronized (simaphore) {
			return taskQueue1.size();
		}
	}
	
	public static void fillTasksList(ArrayList<ServiceTask> tasks) {
		tasks.clear();
		synchronized (simaphore) {
			for (ServiceTask task : taskQueue1) {
				tasks.add(new ServiceTask(task));
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        while (true){
            final ServiceTask task = topTask();
            if (task == null) break;

            CurrentTask = task;

            final ChapterItem chapter = app.DBAdapter.getChapterById(task.chapterId);
            if (chapter != null)
            {
                chapter.setStartDt();
                Long sz = downloadProcess(task.parserId, task.mangaId, task.mangaLink, chapter);
                if (sz != null) {
                    chapter.setEndDt();
                    CurrentTask.size = sz;
                    CurrentTask.startDt = chapter.startDt;
                    CurrentTask.endDt = chapter.endDt;

                    app.DBAdapter.insertChapterAfterDownload(chapter);
                    // sync changes in main thread and call update
                    ApplicationEx.handler.post(new Runnable(){public void run(){app.globalData.setChapter(chapter, '\u0002');}});
                }
                else chapter.remove(task.parserId);
            }
            else downloadingResult = R.string.msg_download_unkn_error;

            synchronized (simaphore) { if (topTask() == task) popTask(); }// остальные параметры не сохраняем в очереди, а получаем заново из БД
            this.Report.addResultDownloading(task, downloadingResult);
			
			//чтоб обновить списки.
            announceDownloadFinish(app, task.mangaId, task.chapterId);

            StopWork = false;// обнуляем флаг если отмена...

        }

	}
	

	// =======================================================================
	// Methods
	// =======================================================================
	public static boolean isChapterDownloading(long chapterId) {
		synchronized (simaphore) {
			for (ServiceTask task : taskQueue1) {
				if (task.chapterId == chapterId)
					return true;
			}
		}
		return false;
	}
	
	Long downloadProcess(long parserId,long mangaId, String mangaLink, ChapterItem chapter) {
		Long result = 0L;
		downloadingResult = DOWNLOAD_RESULT_UNKN;
		if (StopWork) {
			downloadingResult = DOWNLOAD_RESULT_CANCEL;
			StopWork = false; // сбрасываем флаг
			return null;
		}
		mParserId = parserId;
		Context c = getApplicationContext();
		ParserClass pc = app.Parsers.getParserByLocalId(mParserId);
		// connection status: 1 - not connected, 3 - Wi-Fi
		int connStat = AppUtils.getConnectionStatus(c, ApplicationEx.PrefAllowRoamingInternet);
		publishProgress(0, 100);

		if (NetworkMonitorService.PrefAllowAutoPauseDownloading && connStat == 1){
			DownloadService.DownloadingPause = true;
			downloadPauseCheck();
			connStat = AppUtils.getConnectionStatus(c, ApplicationEx.PrefAllowRoamingInternet);
		}

		if (connStat == 1){
			downloadingResult = R.string.msg_download_not_connect;
			Log.d(TAG, "Abort: DOWNLOAD_RESULT_NOT_CONNECT");
			return null;
		}
		else if (ApplicationEx.PrefUseWiFiConnectionOnly && connStat != 3){
			downloadingResult = R.string.msg_download_not_wifi;
			Log.d(TAG, "Abort: DOWNLOAD_RESULT_NOT_WIFI");
			return null;
		}
		else if (!pc.getChapterComplete(chapter, mangaLink)) {
			downloadingResult = R.string.msg_download_not_load;
			Log.d(TAG, "Abort: ERROR Chapter complete proc!");
			return null;
		}
		else {

			if (!chapter.isZip()) {
				int ii = 0, count = chapter.pages.size();
				int count2 = count * 2;
				publishProgress(0, count2);
				Log.i(TAG, "begin " + chapter.linkDir + "_images: " + chapter.getPages());
				
				final File dir = new File(chapter.storeDir);
				if (!dir.exists()){dir.mkdirs();}
				
				try {
					refererLink = GlobalLinksUtils.getEncodeUrl(chapter.linkDir);
				}catch (Exception e){
					e.printStackTrace();
				}
				Log.d(TAG, "Encode referer: " + refererLink);
				
				for (PageItem page : chapter.pages) {
					//-- Пауза, либо ничего не качаем
					downloadPauseCheck();

					if (StopWork) {
						downloadingResult = DOWNLOAD_RESULT_CANCEL;
						StopWork = false; // сбрасываем флаг
						return null;
					}

					String pageLink = page.getLink();
					Log.i(TAG, "*BEGIN_LOAD*" + pageLink+"*" + page.LinkPage);
					
					if (pageLink.equals("")) {
						pageLink = pc.getChapterPageImage(page.LinkPage);
						if (pageLink == null) {
							Log.e(TAG, "Get Image Link FAIL!!!! And try again");
							pageLink = pc.getChapterPageImage(page.LinkPage);
						}
						if (pageLink == null) {
							Log.d(TAG, "Abort: \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
							return null;
						}
						page.setLink(pageLink);
					}

					String fn = chapter.storeDir + page.PageName;
					long size = downloadPageImage(pc, pageLink, fn);
					if (size == 0) {
						Log.d(TAG, "[DS] Abort: Bitmap1 size == 0!");
						return null;
					}
					result += size;

					//-- страница разрезана на две половины, поэтому
					//-- здесь скачивается вторая половина
					if (pc.useTwoHalfePage) {
						String pageLink2 = pc.getPageItemSecondHalf(pageLink);
						String fn2 = chapter.storeDir + ParserClass.getPageName(pageLink2);
						size = downloadPageImage(pc, pageLink2, fn2);
						if (size == 0) {
							Log.d(TAG, "[DS] Abort: Bitmap2 size == 0!");
							return null;
						}
						result += size;
					}
					ii += 2;
					publishProgress(ii, count2);

				}
				downloadingResult = R.string.msg_download_success;
			}
			else {
				result = 0L;
				for (PageItem pict : chapter.pages) {
					File f = new File(chapter.storeDir,pict.PageName);
					result += f.length();
				}
				if (result > 0) downloadingResult = R.string.msg_download_success;
			}
		}
		
		
		return result;
	};

	public final DownloadReportMaker Report = new DownloadReportMaker();
	
	public static final int DOWNLOAD_RESULT_UNKN = R.string.msg_download_unkn_error;
	public static final int DOWNLOAD_RESULT_CANCEL = R.string.msg_download_cancel;
	public static final int DOWNLOAD_RESULT_SUCCESS = R.string.msg_download_success;
	public static final int DOWNLOAD_RESULT_NOT_DOWNLOAD = R.string.msg_download_not_download;
	public static final int DOWNLOAD_RESULT_NOT_LOAD = R.string.msg_download_not_load;
	public static final int DOWNLOAD_RESULT_NOT_CONNECT = R.string.msg_download_not_connect;
	public static final int DOWNLOAD_RESULT_NOT_WIFI = R.string.msg_download_not_wifi;
	public static final int DOWNLOAD_RESULT_NO_SPACE = R.string.msg_download_not_space;
	public static final String REPORT_FILE = ApplicationEx.AppDir+"report.html";
	
	private int downloadingResult = DOWNLOAD_RESULT_UNKN;	
	
	public static class DownloadReportMaker {

		public static class DownloadTask {
			public DownloadTask(ServiceTask task, int result_downloading) {
				this.task = task;
				this.resultDownloading = result_downloading;
			}
			public final ServiceTask task;
			public int resultDownloading;			
		}
		
		public static final String TAG = "DownloadReportMaker";

		private static final String KEY_REPORT_TITLE = "{REPORT_TITLE}";
		private static final String KEY_REPORT_SUCCESS_TITLE = "{REPORT_SUCCESS}";
		private static final String KEY_REPORT_SUCCESS_VALUE = "{success_downloading}";
		private static final String KEY_REPORT_ERROR_TITLE = "{REPORT_ERROR}";
		private static final String KEY_REPORT_ERROR_VALUE = "{error_downloading}";
		private static final String KEY_REPORT_CANCEL_TITLE = "{REPORT_CANCEL}";
		private static final String KEY_REPORT_CANCEL_VALUE = "{cancel_downloading}";

		final String HTML_PATTERN = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
				"<div align=\"center\"><b><span style=\"font-size: large;\"><span style=\"color: #3d85c6;\">"+KEY_REPORT_TITLE+
				"</span></span></b></div><br/><br/>" +
				"<span style=\"color: #3d85c6;\">"+KEY_REPORT_SUCCESS_TITLE+"</span><br/>"+KEY_REPORT_SUCCESS_VALUE+"<br/><br/>" +
				"<span style=\"color: #3d85c6;\">"+KEY_REPORT_ERROR_TITLE+"</span><br/>"+KEY_REPORT_ERROR_VALUE+"<br/><br/>" +
				"<span style=\"color: #3d85c6;\">"+KEY_REPORT_CANCEL_TITLE+"</span><br/>"+KEY_REPORT_CANCEL_VALUE+"<br/>" +
				"</html>";

		public ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
		
		public DownloadReportMaker() {

		}
		
		public void addResultDownloading(ServiceTask task, int result_downloading){
			tasks.add(new DownloadTask(task, result_downloading));
		}
		
		public void clearReport(){
			tasks.clear();
		}
		
		public int count(){
			return tasks.size();
		}

		// escapes text placed into the html report; null stays null
		static String escapeHtml(Object value) {
			return value == null ? null : TextUtils.htmlEncode(value.toString());
		}
		
		public void save(Context context){
			String sMsg;
			String sErr = "";
			String sDownld = "";
			String sCancel = "";
			for (DownloadTask task : tasks) {

				sMsg = String.format("\t<a href=\"%s\">%s</a>, <a href=\"%s\">%s</a>\n",
						escapeHtml(UriHelper.makeShowMangaUri(task.task.mangaId, task.task.mangaTitle)), escapeHtml(task.task.mangaTitle),
						escapeHtml(UriHelper.makeReadMangaUri(task.task.mangaId, task.task.chapterId, task.task.chapterTitle)), escapeHtml(task.task.chapterTitle));
				
				sMsg += String.format("\t\t%s: %s\n",context.getString(R.string.const_Time),
						GlobalStringUtils.getTimeLength(task.task.startDt,task.task.endDt,context.getString(R.string.const_hour),
						context.getString(R.string.const_min), context.getString(R.string.const_sec)));
				
				sMsg += String.format("\t\t%s: %.2f %s\n",
						context.getString(R.string.const_Size),
						((float)task.task.size/(float)ONE_MEGABYTE),
						context.getString(R.string.const_Mb));
				
				switch (task.resultDownloading) {
				case DOWNLOAD_RESULT_SUCCESS:
					sDownld+=sMsg;
					break;
					
				case DOWNLOAD_RESULT_CANCEL:
					sCancel+=sMsg;
					break;
					
				default:
					sErr += sMsg+" "+context.getString(task.resultDownloading);
					break;

				}	
				
			}
			
			String s_save = HTML_PATTERN.replace(KEY_REPORT_TITLE, context.getString(R.string.download_log_title))
					.replace(KEY_REPORT_SUCCESS_TITLE, context.getString(R.string.download_log_downloaded))
					.replace(KEY_REPORT_ERROR_TITLE, context.getString(R.string.download_log_error))
					.replace(KEY_REPORT_CANCEL_TITLE, context.getString(R.string.download_log_cancel))
					.replace(KEY_REPORT_SUCCESS_VALUE, sDownld.replace("\t","&nbsp; ").replace("\n","<br/>"))
					.replace(KEY_REPORT_ERROR_VALUE, sErr.replace("\t","&nbsp; ").replace("\n","<br/>"))
					.replace(KEY_REPORT_CANCEL_VALUE, sCancel.replace("\t","&nbsp; ").replace("\n","<br/>"));
			try {
				FileWriter fw = new FileWriter(DownloadService.REPORT_FILE);
		        fw.write(s_save);
		        fw.flush();
		        fw.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }			
		
		}
		
	}
	
	private static final long ONE_MEGABYTE = 1024*1024;
	
	String refererLink = "";
	
	ImageDownloader.OnHttpHeaderSet onHeaderSetListener = new ImageDownloader.OnHttpHeaderSet() {
		public void setHttpProperty(HttpURLConnection httpConnection) {
			
			if (mParserId == 16640L || mParserId == 512L || mParserId == 28688L){
				httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.97 Safari/537.11");
				httpConnection.setRequestProperty("Referer", refererLink);
				Log.d(TAG, "Use referer: " + refererLink);
			}

		}
	};
	
	
	void downloadPauseCheck(){
		//-- Пауза, либо ничего не качаем
		while(DownloadingPause)
			try {
				Thread.sleep(500);
			}catch (InterruptedException e){e.printStackTrace(); break;}
	}



	long downloadPageImage(ParserClass parser, String imgLnk, String imgFn){
		long res = 0;
		if (parser instanceof ContentBrowser) {
			ContentBrowser cb = (ContentBrowser) parser;
			res = cb.downloadFile(imgLnk, imgFn);
		}else {
			res = ImageDownloader.downloadAndSaveFile(imgLnk, imgFn, onHeaderSetListener);
			if (res <= 0) {
				Log.i(TAG, "[DS] Can't download file!!! TRY AGAIN!");

				res = ImageDownloader.downloadAndSaveFile(imgLnk, imgFn, onHeaderSetListener);
				if (res <= 0) {
					if (isNotHasFreeSpace(imgFn)){
						downloadingResult = DOWNLOAD_RESULT_NO_SPACE;
					}
					else if (NetworkMonitorService.PrefAllowAutoPauseDownloading) {
						DownloadingPause = true;
						downloadPauseCheck();
						res = ImageDownloader.downloadAndSaveFile(imgLnk, imgFn, onHeaderSetListener);
					}
				}
			}
		}

		return res;
	}

	
	Boolean isNotHasFreeSpace(String path){
		long space = ONE_MEGABYTE;
        try {
            StatFs sf = new StatFs(path);
            space = (long) sf.getAvailableBlocks() * sf.getBlockSize();
        }catch (Exception e){}

		return (space < ONE_MEGABYTE);
	}

	// =======================================================================

	NotificationUtils notifManager;
	
	void removeNotification(){
		stopForeground(true);
		notifManager.removeNotificationEx(256);
		notifManager.destroy();
	}


	int lastDownloadNotificationProgress = 0;
	long lastDownloadNotificationUpdate = 0;
	
	protected void publishProgress(int _progress, int _max) {
		
		CurrentTask.progress = _progress;
		CurrentTask.maxProgress = _max;
		
		announceDownloadProgress(getBaseContext(), CurrentTask.chapterId, CurrentTask.progress, CurrentTask.maxProgress);
		
		BaseNotification nt = notifManager.getNotification(256);
		
		String text = "Downloading \""+CurrentTask.chapterTitle+"\"";
		ApplicationEx app = ((ApplicationEx)getApplication());
		
		long curtime = System.currentTimeMillis();

		if (nt == null) {
			
			nt = new DownloadNotification(app, text);
			
			notifManager.addNotificationEx(nt);
			startForeground(nt.id, nt.notification);
			
			lastDownloadNotificationProgress = CurrentTask.progress;
			lastDownloadNotificationUpdate = System.currentTimeMillis();
			
		} else if (lastDownloadNotificationProgress >= CurrentTask.progress || lastDownloadNotificationUpdate <= curtime-2000){
			
			((DownloadNotification)nt).text = text;
			((DownloadNotification)nt).update(CurrentTask.progress, CurrentTask.maxProgress);
			
			notifManager.updateNotification(nt.id);
			lastDownloadNotificationProgress = CurrentTask.progress;
			lastDownloadNotificationUpdate = curtime;
		}
	}

	public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
	public static final String DOWNLOAD_FINISH = "DOWNLOAD_FINISH";
	public static final String KEY_PROGRESS = "PROGRESS";
	public static final String KEY_MAX_PROGRESS = "MAX";
	

    public static void announceDownloadProgress(Context context, long chapterId, int progress, int maxProgress) {

        Intent intent = new Intent(DOWNLOAD_PROGRESS);

        intent.putExtra("id", chapterId);
        intent.putExtra(KEY_PROGRESS, progress);
        intent.putExtra(KEY_MAX_PROGRESS, maxProgress);

        context.sendBroadcast(intent);

    }

    public static void announceDownloadFinish(Context context, long mangaId, long chapterId) {

        Intent intent = new Intent(DOWNLOAD_FINISH);

        intent.putExtra("manga_id", mangaId);
        intent.putExtra("chapter_id", chapterId);

        context.sendBroadcast(intent);

    }


    static void startWork(Context c, ServiceTask task) {

        Intent intent = new Intent(c.getApplicationContext(), DownloadService.class);
		c.startService(intent);
    }

    static void stopWork(Context c) {
        StopWork = true;
    }

	public static void startDownloading(Context c, ServiceTask task){
		pushTask(task);
		if (!BusyWork)
            startWork(c, task);

		announceDownloadProgress(c, task.chapterId, 0, 100);
	}

	public static void cancelTask(Context c, long mangaId, long chapterId) {
        if (BusyWork && CurrentTask.chapterId == chapterId)
            stopWork(c);
        else {
            removeTask(chapterId);
            announceDownloadFinish(c, mangaId, chapterId);
        }
	}

    public static void cancelTasks(Context c, long mangaId) {
        removeTasks(mangaId);
        if (BusyWork && CurrentTask.mangaId == mangaId)
            stopWork(c);
        announceDownloadFinish(c, 0, 0);
    }

	public static void cancelAllTask(Context c){
        removeAll();
        stopWork(c);
        announceDownloadFinish(c, 0, 0);
	}

}
