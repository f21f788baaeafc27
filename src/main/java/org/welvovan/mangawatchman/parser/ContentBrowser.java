package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * Store mangas in directory list
 */
public interface ContentBrowser {
    /**
     * The name given to the synthetic entry that points back to the parent directory.
     */
    String PARENT_DIR = "..";

    public static interface OnWrapFileListener {
        /**
         * Return true to keep a non-directory entry; directories are added without asking.
         */
        public boolean onFileAdd(String uri);
    }

    public WrapDir getFromUri(WrapFile dirUri, ContentBrowser.OnWrapFileListener fileAdapter);

    /**
     *
     * @return start directory
     */
    public WrapFile getStartDir();

    /**
     * synchronous download
     * @param uri source
     * @param filePath local path to file
     * @return 0 if not successful, downloaded size if download succeeded
     */
    public long downloadFile(String uri, String filePath);
}
