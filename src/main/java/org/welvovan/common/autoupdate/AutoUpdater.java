/*
 * Checks a download listing page for a newer APK of the app, downloads it in the background and
 * hands it to the system installer. asyncCheckNewVersion runs getNewVersion off the UI thread,
 * which parses the page through getApks into ApkHref entries and compares the first entry's
 * version with the installed one. A listener that receives such an entry can pass it to
 * asyncDownloadApk. That method saves the file under a free name in the cache directory via
 * downloadFile, shows a notification meanwhile, then opens an install view from the given
 * activity. The static PrefAllowCheckNewVersion flag gates only automatic checks.
 */
package org.welvovan.common.autoupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.sys.NotificationUtils;
import org.welvovan.mangawatchman.sys.SimpleNotification;

public class AutoUpdater {
	private static final String TAG = "AutoUpdater";
	static final String FETCHING_PAGE = "https://downloads.example/manga-watcher-public/downloads";
	/**
	 * Lowercased so that getVersion, which lowercases the title first, can strip this prefix from
	 * it.
	 */
	static final String BASE_NAME = ("manga-watcher-").toLowerCase();
	
	ApplicationEx app;
    /**
     * Kept lowercase so the equality test in getNewVersion matches the lowercase strings that
     * getVersion returns.
     */
    String currentVersion = "";

	public AutoUpdater(ApplicationEx app){
		this.app = app;
        currentVersion = AppUtils.getVersionApp(app).toLowerCase();
    }

	/**
	 * Writes the stored preference only when it differs from the static flag; the static flag
	 * itself is not assigned here.
	 */
	public void setPrefAllowCheckNewVersion(boolean b){
        if(b==PrefAllowCheckNewVersion) return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("prefAllowCheckNewVersion", b);
        edit.commit();
    }
	
	/**
	 * Read by asyncCheckNewVersion; it defaults to true, so automatic checks run unless it is set
	 * false.
	 */
	public static boolean PrefAllowCheckNewVersion = true;

    public interface OnFoundNewVersionListener{
		void foundNewVersion(ApkHref apkHref);
	}
	
	/**
	 * With auto false the check always runs; with auto true it is skipped when the flag is off.
	 * The listener runs on the UI thread and only for a non-null result.
	 */
	public void asyncCheckNewVersion(final boolean auto, final OnFoundNewVersionListener listener){
		if (auto && !PrefAllowCheckNewVersion) return;
		new AsyncTask<Void, Void, ApkHref>(){
			@Override
			protected ApkHref doInBackground(Void... params) {
				return getNewVersion();
			}
			@Override
			protected void onPostExecute(ApkHref apk) {
				if (apk != null && listener != null) listener.foundNewVersion(apk);
			}
		}.execute();
	}
	
	public void asyncDownloadApk(final Activity activity, final ApkHref apkHref){
		final NotificationUtils notifManager = new NotificationUtils(app);
		AsyncTask<ApkHref, Void, ApkHref> downloadTask = new AsyncTask<ApkHref, Void, ApkHref>(){
			SimpleNotification sn;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Created on the UI thread before the download starts and kept in sn so
				// onPostExecute can remove it by id.
				sn = new SimpleNotification(app, "Downloading new version "+app.getString(R.string.app_name)+" "+apkHref.getVersion(), true);
				notifManager.addNotificationEx(sn);
				notifManager.mNotificationManager.notify(sn.id, sn.notification);
			}
			@Override
			protected ApkHref doInBackground(ApkHref[] objects) {		
				if(objects==null) return null;
				if(objects.length==0) return null;
				ApkHref apk = objects[0];
				
				// pick the first file name not yet present in the cache dir
				int n=0;
				// For example, if "1.2.apk" and "1.2-1.apk" already exist, n reaches 2 and the
				// file becomes "1.2-2.apk".
				File file = new File(ApplicationEx.CacheDir + apk.getFileName(n));
				while (file.exists()) file = new File(ApplicationEx.CacheDir + apk.getFileName(++n));
					
				// Stored on the shared ApkHref so onPostExecute can build the file URI for the
				// installer.
				apk.file = file.getAbsolutePath();
				if(downloadFile(apk.href, apk.file))return apk; 
				return null;
			}
			@Override
			protected void onPostExecute(ApkHref apk) {
				super.onPostExecute(apk);
				// The notification is removed whether the download succeeded or failed.
				if(sn!=null) notifManager.removeNotificationEx(sn.id);
				if(apk!=null){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(apk.file)), "application/vnd.android.package-archive");
					activity.startActivity(intent); 
				} 
			}			
		};
		// From API 11 plain execute runs tasks one at a time, so the thread pool lets the download
		// run alongside other tasks.
		if (Build.VERSION.SDK_INT < 11) downloadTask.execute(apkHref);
	    else downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkHref);
	}
	
	/**
	 * Blocking network call that must run off the UI thread; the page can be overridden by the
	 * autoupdater.page system property. The first listed entry is taken as the newest and returned
	 * whenever its version string differs from the installed one.
	 */
	public ApkHref getNewVersion() {
		ArrayList<ApkHref> apks = getApks(System.getProperty("autoupdater.page", FETCHING_PAGE));	

		if(apks==null) return null;
		if(apks.size()==0) return null;
		ApkHref last = apks.get(0);
		if(currentVersion.equals(last.getVersion())) return null;
		return last;
	}

	/**
	 * Reads the page line by line and makes an entry for each anchor whose href ends in ".apk".
	 * Returns null if the stream cannot be opened, and the entries read so far if reading fails.
	 */
	static ArrayList<ApkHref> getApks(String link){
		InputStream downloadStream = GlobalLinksUtils.getStreamFromUri(link, null);
		if(downloadStream==null) return null;
		ArrayList<ApkHref> apks = new ArrayList<AutoUpdater.ApkHref>();
		
		BufferedReader rd;
		try {
			rd = new BufferedReader(new InputStreamReader(downloadStream));
			for(String line = rd.readLine(); line!=null; line = rd.readLine()) {
				if(!line.contains("<a ")) continue;
				
				String href = ParserClass.getLineValueAfterUniq(line, "<a ", "href=\"", "\"");
				if(href==null) continue;
				if(!href.endsWith(".apk")) continue;
				
				ApkHref apk = new ApkHref();
				// Relative hrefs are resolved against the page link.
				apk.href = GlobalLinksUtils.getAbsolutTrueUrl(link, href);
				// The anchor line with HTML removed becomes the title, which getVersion parses.
				apk.title = GlobalStringUtils.fromHtmlToString(line).trim();
				Log.d(TAG, "Apk file: "+apk.title+" link: "+apk.href);
				
				// the two lines after the link hold the size and the date
				line = rd.readLine();
				// These two lines are consumed even when they lack the expected class, so an
				// anchor on them is not examined.
				if(line!=null) if(line.contains("class=\"size\"")) 
					apk.size = GlobalStringUtils.fromHtmlToString(line).trim();
				
				line = rd.readLine();
				if(line!=null) if(line.contains("class=\"date\""))
					apk.date = ParserClass.getLineValueAfterUniq(line, "<time ", "datetime=\"", "\"").trim();
				
				apks.add(apk);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return apks;
	}
	
	/**
	 * A non-200 response is retried against the last Location header through a recursive call with
	 * a fresh client. Returns true only when the saver returns more than 1; any exception aborts
	 * the request and yields false.
	 */
	private static boolean downloadFile(String link, String fileName){
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		HttpGet request = new HttpGet(link);
		
		try {
			HttpResponse httpResp = httpClient.execute(request);
			if(httpResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				// follow the redirect given by the last Location header
				Header[] headers = httpResp.getHeaders("Location");
                if(headers == null) return false;
                if(headers.length == 0) return false;
                String newUrl = headers[headers.length-1].getValue();
                return downloadFile(newUrl, fileName);
			}else{
				HttpEntity entity = httpResp.getEntity();
				if(entity==null) return false;

                InputStream is = null;
                try {
                    // get the content stream
                    is = entity.getContent();
                    long worked = ImageDownloader.download_save_file(is, fileName);
                    return worked>1;
                } finally{
                    if (is != null) is.close();
                    // Runs even if saving throws, so the response body is released before the
                    // client closes.
                    entity.consumeContent();
                }
			}
		} catch (Exception e) {
			request.abort();
		} finally {
			// Closes the client on every path, including the redirect return.
			if(httpClient!=null)  httpClient.close();
		}

		return false;	
	}
	
    public static class ApkHref{
    	String href;
    	String title;
    	String date;
    	String size;
    	String file;
    	
    	public String getVersion(){
    		// Uses the title, or the href's directory name when the title is null. For example,
    		// "Manga-Watcher-1.5.apk" becomes "manga-watcher-1.5.apk", then "1.5".
    		String v = title==null? GlobalLinksUtils.getDirName(href): title;
    		if(v==null) return null;
    		return v.toLowerCase().replace(BASE_NAME, "").replace(".apk", "");
    	
    	}
    	public String getFileName(int n){
    		// Zero or a negative n gives the plain name; positive n appends "-n".
    		if(n<=0) return getVersion() + ".apk";
    		return getVersion() + "-" + n + ".apk";
		}
    }
}
