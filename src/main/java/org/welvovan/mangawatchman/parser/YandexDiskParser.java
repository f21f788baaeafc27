/*
 * Browses and downloads files from a Yandex Disk account through YandexDiskApi WebDAV listings.
 * Folders are WrapFile objects wrapping a WebDavFile; getFromUri lists one folder, puts a ".."
 * entry first when there is a parent, and lets the listener decide which plain files to show.
 * downloadFile writes one remote file to a local path. Listing works only while the API holds an
 * authorization; otherwise getFromUri returns null.
 */
package org.welvovan.mangawatchman.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.yandexdisk.WebDavFile;
import org.welvovan.common.yandexdisk.YandexDiskApi;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

public class YandexDiskParser extends BrowserParser {
    public static final String DIRECTORY_NAME="yandexdisk";
    public static final long ID=32800;
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String SECRET_ID = "YOUR_SECRET_ID";
    public static final String DIRECTORY=ParserClass.AppDirectory+ DIRECTORY_NAME+"/";
    /**
     * One API client per parser instance; it holds the token that isAuth checks.
     */
    public YandexDiskApi yandexDiskApi = new YandexDiskApi(CLIENT_ID);
    public YandexDiskParser(int image_id) {
        super("Яндекс Диск", "", DIRECTORY, "","",ID, image_id);
    }

    @Override
    public WrapFile getStartDir() {
        return getWrapFile("/");
    }

    @Override
    protected WrapFile getWrapFile(String link) {
        // Builds a folder entry for any path without contacting the server; isDir is always true,
        // so this is meant for directory links such as the root "/".
        WebDavFile dav_file=new WebDavFile();
        dav_file.path=link;
        dav_file.isDir=true;
        dav_file.name= GlobalLinksUtils.getPageName(link);
        return new WrapFile(dav_file);
    }

    @Override
    public WrapDir getFromUri(WrapFile wrapFile, ContentBrowser.OnWrapFileListener listener) {
        WrapDir result=null;
        // Null when not authorized or when the listing returns null, which callers must handle.
        if (yandexDiskApi.isAuthorization()) {
            ArrayList<WebDavFile> list=yandexDiskApi.getFiles(wrapFile.getFileLink());
            if (list!=null) {
                result=new WrapDir(wrapFile);
                String parent=wrapFile.getParent();
                // The ".." entry is added only when the folder has a parent, and it is marked as a
                // directory so it can be opened like any folder.
                if (parent!=null) {
                    WebDavFile file_top = new WebDavFile();
                    file_top.name = "..";
                    file_top.path = parent;
                    file_top.isDir = true;
                    WrapFile dir_top = new WrapFile(file_top);
                    result.files.add(dir_top);
                }
                for (int i=0;i<list.size();i++) {
                    WebDavFile file=list.get(i);
                    // The listing includes the requested folder itself, matched by path, so that
                    // entry is skipped.
                    if (file.path.equals(wrapFile.getFileLink())) { //само название папки игнорируется
                        continue;
                    }
                    if (file.isDir) {
                        result.files.add(new WrapFile(file));
                    } else {
                        // Plain files are shown only when a listener exists and accepts the name;
                        // with a null listener only folders appear.
                        if (listener!=null && listener.onFileAdd(file.name) ){
                            result.files.add(new WrapFile(file));
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public long downloadFile(String file_link, String create_file_path) {
        File f=new File(create_file_path);
        // An existing target is deleted first; otherwise missing parent folders are created.
        if (f.exists()) {
            f.delete();
        } else {
            File parent=f.getParentFile();
            if (parent!=null && !parent.exists()) {
                parent.mkdirs();
            }
        }

        FileOutputStream os;
        try {
            os = new FileOutputStream(f);
            // Downloads from offset 0 and returns the length reported by the API.
            long len= yandexDiskApi.downloadFile(file_link, os,0L,null);
            os.flush();
            GlobalFilesUtils.closeQuietly(os);
            return len;
        } catch (FileNotFoundException e) {
            // A partial or empty file is removed on any failure, and 0 is returned.
            f.delete();
            e.printStackTrace();
        } catch (IOException e) {
            f.delete();
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean isAuth() {
        return yandexDiskApi.isAuthorization();
    }
}
