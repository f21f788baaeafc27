package org.welvovan.mangawatchman.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.helpers.LockHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.items.UpdateTaskItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.sys.NotificationUtils;
import org.welvovan.mangawatchman.sys.SimpleNotification;
import org.welvovan.mangawatchman.sys.UpdateNotification;
import org.welvovan.mangawatchman.sys.UriHelper;

public class UpdateService extends IntentService {

    public static boolean isBusySerivce = false;

    private static long updatingMangaId = Long.MAX_VALUE;

    public static boolean isMangaUpdating(long mangaId) {
        return updatingMangaId == mangaId;
    }

    public UpdateService() {
        super("UpdaterMangaAsyncTask");
    }

    public static final String TAG = "UpdaterMangaAsyncTask";
    public static final String REPORT_FILE = ApplicationEx.AppDir + "update_report.html";

    public ApplicationEx app;
    NotificationUtils notifyManager;

    private UpdateReportMaker reportMaker = new UpdateReportMaker();

    /**
     * определяет кол-во обновлений
     */
    Integer newEpisodesCount = null;
    ArrayList<BaseChapterItem> newChapters = new ArrayList<BaseChapterItem>();

    @Override
    public void onCreate() {
        super.onCreate();
        updatingMangaId = Long.MAX_VALUE;
        app = (ApplicationEx) getApplication();
        isBusySerivce = true;
        notifyManager = new NotificationUtils(app);

        LockHelper.lockDevice(app);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updatingMangaId = Long.MAX_VALUE;
        isBusySerivce = false;
        stopForeground(true);

        if (newEpisodesCount != null && newEpisodesCount > 0) {

            app.globalData.addRecent(newChapters);

            String title = newEpisodesCount + " new chapters!";
            SimpleNotification sn = new SimpleNotification(app,
                    title, false);
            notifyManager.addNotificationEx(sn);
            notifyManager.mNotificationManager.notify(sn.id, sn.notification);

            reportMaker.save(app);
            // Send a broadcast to Activity
            app.sendBroadcast(new Intent("_tab_ind_")
                    .putExtra("tab_ind_name", "tab_upd")
                    .putExtra("tab_ind_value", newEpisodesCount));
        } else if (newEpisodesCount == null) {

            // some problem
            String title = app.getString(R.string.msg_refresh_some_problem);
            SimpleNotification sn = new SimpleNotification(app,
                    title, false);
            notifyManager.addNotificationEx(sn);
            notifyManager.mNotificationManager.notify(sn.id, sn.notification);

            reportMaker.save(app);
        }
        updatingMangaId = Long.MAX_VALUE;

        LockHelper.unlockDevice(app);
    }

    void beginNotificaiton() {
        UpdateNotification un = new UpdateNotification(app);

        notifyManager.addNotificationEx(un);
        startForeground(un.id, un.notification);
    }

    protected void publishProgress(String... progress) {
        UpdateNotification un = (UpdateNotification) notifyManager
                .getNotification(512);
        if (un != null && progress.length == 1) {
            un.text = progress[0];
            un.update();
            notifyManager.updateNotification(512);
        }
        // Send a broadcast to Activity
         app.sendBroadcast(new Intent("MANGA_REFRESH"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Update doInBackground proc start...");
        if (app == null)
            return;

        beginNotificaiton();

        try {
            int result = 0;
            ArrayList<ServiceTask> downloadTasks = new ArrayList<ServiceTask>();

            ArrayList<ChapterItem> newChaptersForManga = new ArrayList<ChapterItem>();

            Cursor cursor = app.DBAdapter.getAllMangaCursor(UpdatingAlarmService.PrefUpdateOngoing);

            try {
                if (cursor == null || !cursor.moveToFirst())
                    return;

                MangaItem mItem = MangaItem.CreateMangaItem();

                do {

                    newChaptersForManga.clear();
                    mItem.loadDb(cursor, false);

                    UpdateTaskItem task = new UpdateTaskItem(mItem.Title, null,
                            mItem.id);

                    publishProgress(mItem.Title);

                    ParserClass parser = app.Parsers
                            .getParserByLocalId(mItem.parserId);

                    if (parser == null) {
                        Log.e(TAG, "Unknown PARSER for manga series: "
                                + mItem.ParserTitle + " parserId="
                                + mItem.parserId);
                    } else {
                        int resultManga = 0;
                        updatingMangaId = mItem.id;

                        // загружаем существующие главы в mItem
                        MangaItemHelper
                                .loadChaptersDB(mItem, app.DBAdapter, false);

                        if (MangaItemHelper.getMangaComplete(parser, mItem,
                                app.DBAdapter)) {
                            int mangaFoundChapters = 0;
                            for (BaseChapterItem chapter : mItem.Chapters) {
                                // найдена новая глава
                                if (chapter.id == Long.MAX_VALUE) {
                                    newChaptersForManga.add((ChapterItem) chapter);
                                    mangaFoundChapters++;
                                }
                            }
                            mItem.calc();
                            app.DBAdapter.insertManga(mItem);

                            // добавляем найденные главы в список обновлений
                            // результата
                            newChapters.addAll(newChaptersForManga);

                            if (ApplicationEx.getPrefDownloadNewChapter(mItem)) {

                                for (ChapterItem chapter : newChaptersForManga) {
                                    downloadTasks.add(new ServiceTask(mItem,
                                            chapter));
                                }
                            }

                            if (mangaFoundChapters > 0) {
                                final MangaItem winner = new MangaItem();
                                winner.assign(mItem);
                                ApplicationEx.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        app.globalData.setManga(winner,
                                                '\u0003');
                                    }
                                });
                            }

                            resultManga += mangaFoundChapters;
                            result += resultManga;
                        } else {
                            resultManga = -1;
                        }
                        mItem.Chapters.clear();

                        task.endUpdate();
                        reportMaker.addResult(task, resultManga);
                    }

                } while (cursor.moveToNext());

                for (ServiceTask task : downloadTasks) {
                    DownloadService.startDownloading(app, task);
                }

            } finally {
                DBAdapter.closeCursor(cursor);
            }

            System.gc();

            // переносим локальные изменения в облако
            if (MangaWatcherSync.PrefAllowReadedSync && app.mw7sync != null && app.mw7sync.isAuth()) {
                try {
                    app.mw7sync.partialSync(app);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            System.gc();

            newEpisodesCount = result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public class UpdateReportMaker {
        public static final String TAG = "UpdateReportMaker";
        public ArrayList<UpdateTaskItem> Tasks;

        private static final String KEY_REPORT_TITLE = "{REPORT_TITLE}";
        private static final String KEY_REPORT_SUCCESS_TITLE = "{REPORT_SUCCESS}";
        private static final String KEY_REPORT_CANCEL_TITLE = "{REPORT_CANCEL}";
        private static final String KEY_REPORT_HAVE_NEW_VALUE = "{have_new}";

        final String HTML_PATTERN = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><div align=\"center\"><b><span style=\"font-size: large;\"><span style=\"color: #3d85c6;\">{REPORT_TITLE}</span></span></b></div><br/><br/><span style=\"color: #3d85c6;\">{REPORT_SUCCESS}</span><br/>{have_new}<br/><br/><br/></html>";

        private String timeConst = "", hourConst = "", minConst = "", secConst = "";

        public UpdateReportMaker() {
            Tasks = new ArrayList<UpdateTaskItem>();
        }

        public void addResult(UpdateTaskItem task, int resultUpdating) {
            task.resultId = resultUpdating;
            Tasks.add(task);
        }

        public void save(Context context) {
            timeConst = UpdateService.this.app.getString(R.string.const_Time);
            hourConst = UpdateService.this.app.getString(R.string.const_hour);
            minConst = UpdateService.this.app.getString(R.string.const_min);
            secConst = UpdateService.this.app.getString(R.string.const_sec);

            String sDownload = "";
            String sMsg;

            for (UpdateTaskItem task : this.Tasks) {
                sMsg = String.format("\t<a href=\"%s\" >%s</a>",
                        UriHelper.makeShowMangaUri(task.mangaId, task.title).toString(),
                        task.title);

                sMsg += String.format("\t\t%s: %s\n", timeConst,
                        GlobalStringUtils.getTimeLength(task.startDt, task.endDt, hourConst, minConst, secConst));

                if (task.resultId > 0)
                    sDownload += sMsg + " " + task.resultId + " new chapters\n";
            }

            String sSave = HTML_PATTERN
                    .replace(KEY_REPORT_TITLE,
                            context.getString(R.string.download_log_title))
                    .replace(KEY_REPORT_SUCCESS_TITLE,
                            context.getString(R.string.update_log_have_new))
                    .replace(KEY_REPORT_CANCEL_TITLE,
                            context.getString(R.string.update_log_not_new))
                    .replace(
                            KEY_REPORT_HAVE_NEW_VALUE,
                            sDownload.replace("\t", "&nbsp; ").replace("\n",
                                    "<br/>"));

            FileWriter fw = null;

            try {
                try {

                    fw = new FileWriter(REPORT_FILE);
                    fw.write(sSave);
                    fw.flush();
                    fw.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {

                GlobalFilesUtils.closeQuietly(fw);
            }
        }
    }

}
