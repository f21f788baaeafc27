/*
 * Loads a manga's full data on a background thread, using the parser that matches its parserId,
 * and reports the result to an optional listener. The listener gets onStart before the work and
 * onFinnish afterwards. onFinnish receives the item, or null on failure or cancellation, and a
 * cover cache file when the item has an image link. A failure also shows a long toast.
 */
package org.welvovan.mangawatchman.activity;

import android.util.Log;
import android.widget.Toast;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class OpenMangaAsyncTask extends AsyncTaskEx<MangaItem, Integer, MangaItem> {
    private ApplicationEx mApp;
    String parserDirName = "";
    IOpenProcessListener mListener;
    public OpenMangaAsyncTask(ApplicationEx app, IOpenProcessListener listener) {
        mApp = app;
        mListener = listener;
    }

    @Override
    protected MangaItem doInBackground(MangaItem... params) {
        Log.i("LoaderActivity", "doInBackground.begin");

        ParserClass parser = mApp.Parsers.getParserByLocalId(params[0].parserId);
        // The directory is the parser's directory plus the item's Uniq with a trailing slash.
        // SD-card items instead use their MangaLink as the directory.
        params[0].Directory = parser.directory + params[0].Uniq + "/";
        if(parser.parserId == ParserSDCard.ID) {
            params[0].Directory = params[0].MangaLink;
        }
        parserDirName = parser.getDirectoryName();

        // Only the first argument is processed. It is returned when getMangaComplete succeeds, and
        // null otherwise.
        return parser.getMangaComplete(params[0], null) ? params[0] : null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mListener != null) {
            // Listener exceptions are caught and printed, so they don't escape the UI-thread
            // callback.
            try {
                mListener.onStart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MangaItem result) {
        super.onPostExecute(result);
        String sCover = "";

        if (result != null) {
            if (!result.ImageLink.equals("")) {
                sCover = result.getCoverFileForCache();
            }
        }
        else {
            Log.e("LoaderActivity", "Can't add manga");
            Toast toast = Toast.makeText(mApp, "Can't add manga!", Toast.LENGTH_LONG);
            toast.show();
        }

        if(mListener != null) {
            try {
                mListener.onFinnish(result, sCover);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancellation still notifies the listener with null and an empty cover, but shows no toast.
     */
    @Override protected void onCancelled(){
        if(mListener != null) {
            mListener.onFinnish(null, "");
        }
    }

    public interface IOpenProcessListener {
        void onStart();
        void  onFinnish(MangaItem Manga, String sCover);
    }
}
