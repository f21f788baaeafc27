/*
 * Exposes a Dropbox account as a browsable manga source through the Dropbox client API. setSession
 * must be called before browsing, since every lookup goes through dropboxApi, and isAuth then lets
 * BrowserParser proceed. getWrapFile and getStartDir fetch single metadata entries. getFromUri
 * lists a folder for BrowserParser's scans, and downloadFile streams a file to local storage for
 * archive chapters.
 */
package org.welvovan.mangawatchman.parser;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class DropboxParser extends BrowserParser {

    public final static String DIRECTORY_NAME = "dropbox";
    public final static String DIRECTORY =  ParserClass.AppDirectory + DIRECTORY_NAME + "/";
    public final static long ID = 32784L;

    public final static String APP_KEY = "YOUR_APP_KEY";
    public final static String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Null until setSession is called, and isAuth is false while it is null.
     */
    public DropboxAPI<Session> dropboxApi = null;


    public DropboxParser(int aImageId) {
        super("Dropbox", "", DIRECTORY, "", "", ID, aImageId);

    }

    public void setSession(Session aSession) {
        dropboxApi = new DropboxAPI<Session>(aSession);
    }

    @Override
    public boolean isAuth() {
        return dropboxApi != null && dropboxApi.getSession() != null;
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        return null;
    }

    /**
     * Fetches metadata for uri, listing up to 1000 children. A missing entry or a Dropbox error
     * yields null.
     */
    @Override
    public WrapFile getWrapFile(String uri) {
        WrapFile result = null;
        try {
            DropboxAPI.Entry dirEntry = dropboxApi.metadata(uri, 1000, null, true, null);
            if (dirEntry == null) {
                result = null;
            } else {
                result = new WrapFile(dirEntry);
            }
        } catch (DropboxException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the root folder only when its metadata is a directory with contents. Otherwise, or
     * on a Dropbox error, it returns null.
     */
    @Override
    public WrapFile getStartDir() {
        WrapFile result = null;
        try {
            DropboxAPI.Entry dirEntry = dropboxApi.metadata("/", 1000, null, true, null);

            if (dirEntry.isDir && dirEntry.contents != null) {
                result = new WrapFile(dirEntry);
            } else {
                result = null;
            }
        } catch (DropboxException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists dirUri only while the session is linked. The result starts with the parent folder
     * renamed to .., which BrowserParser skips, then every subfolder and each file that
     * fileAdapter accepts by name. A non-directory entry, or a Dropbox error from the listing
     * call, gives null.
     */
    @Override
    public WrapDir getFromUri(WrapFile dirUri, ContentBrowser.OnWrapFileListener fileAdapter) {
        WrapDir result = null;

        if (!dropboxApi.getSession().isLinked()) {
            return null;
        }

        try {
            result = null;
            DropboxAPI.Entry dirEntry = dropboxApi.metadata(dirUri.getFileLink(), 1000, null, true, null);
            if (dirEntry.isDir && dirEntry.contents != null) {
                result = new WrapDir(dirUri);

                // Resolving the parent costs a second metadata call per listing.
                if (dirUri.getParent() != null) {
                    WrapFile wfParent = getWrapFile(dirUri.getParent());
                    // Skips the ".." entry if the parent lookup fails and returns null.
                    if (wfParent != null) {
                        wfParent.setName(ContentBrowser.PARENT_DIR);
                        result.files.add(wfParent);
                    }
                }


                for (DropboxAPI.Entry entry : dirEntry.contents) {
                    if (entry.isDir) {
                        result.files.add(new WrapFile(entry));
                        continue;
                    } else {
                        if (fileAdapter.onFileAdd(entry.fileName())) {
                            result.files.add(new WrapFile(entry));
                            continue;
                        }
                    }

                }


            }
        } catch (DropboxException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Deletes any existing file, streams uri through downloadStreamToFile and returns its byte
     * count. A Dropbox error or an interruption deletes the file and returns 0, which
     * BrowserParser treats as a failed download.
     */
    @Override
    public long downloadFile(String uri, String filePath) {
        long result = 0;
        DropboxAPI.DropboxInputStream fis = null;

        final File file = new File(filePath);

        try {
            if (file.exists()) {
                final boolean c = file.delete();
            }
            fis = dropboxApi.getFileStream(uri, null);
            result = downloadStreamToFile(fis, uri, filePath);
            GlobalFilesUtils.closeQuietly(fis);

        } catch (DropboxException e) {
            final boolean c = file.delete();
            e.printStackTrace();
        } catch (InterruptedException e) {
            final boolean c = file.delete();
            e.printStackTrace();
        }

        return result;
    }
}
