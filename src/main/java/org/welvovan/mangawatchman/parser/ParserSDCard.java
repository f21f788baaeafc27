/*
 * Lists and reads manga kept on local storage. getFromUri browses folders. Each chapter is either
 * a plain folder, read where it lies, or a zip archive whose pages are unpacked into a folder
 * under zipDir. makeChapterDir picks the store folder and getCompleteChapterFromZip fills it and
 * the page list, so the first must run before the second. clearChapterCahceIfNeeded removes that
 * extracted folder again. Nothing is fetched over a network: downloadFile only reports the local
 * file's size.
 */
package org.welvovan.mangawatchman.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

public class ParserSDCard extends BrowserParser
{
    final static String TAG = "ParserSDCard"; 

    public static final long ID = 5376L;
    
    /**
     * Root folder for extracted archives. It is joined to folder names by plain concatenation, so
     * it needs a trailing separator for getChapterDirZip paths to fall inside it.
     */
    String zipDir;

    public ParserSDCard(String title, 
            int image_id, String zip_dir) {
        super(title, "","", "", "", ID, image_id);
        this.zipDir = zip_dir;
    }
    
    @Override
    public String getDirectoryName() {
        return "";
    }
    
    
    @Override
    protected boolean getCompleteChapterFromZip(BaseChapterItem chItem, ArrayList<PageItem> pages)
    {
        // Wipes everything earlier archives unpacked under zipDir before this archive is
        // extracted.
        GlobalFilesUtils.deleteDirectory(new File(zipDir));
        
        File dir = new File(chItem.storeDir);
        if (!dir.exists())
            dir.mkdirs();
        
        boolean res = true;
        
        // For a zip chapter, linkDir is the path of the archive file itself.
        File ff = new File(chItem.linkDir);
        if (!ff.exists())
            res = false;
        else {            
            try {
                ZipInputStream zis = new ZipInputStream(
                        new FileInputStream(ff));
                ZipEntry ze = null;
                while ((ze = zis.getNextEntry()) != null) {
                    // Lowercases the entry name and flattens subfolders into the file name, so
                    // every page lands directly in storeDir; "Ch01/Page01.JPG" becomes "ch01
                    // page01.jpg".
                    String good_name = ze.getName().toLowerCase().replace('/', ' ');
                    
                    // Stops at the first supported ending that matches, so each entry yields at
                    // most one page.
                    for (String supported_file : SUPPORTED_FILES) {
                        if (good_name.endsWith(supported_file)) {
                            String ace_name = chItem.storeDir + good_name;
                            
                            // The page is listed even when its file already exists and is not
                            // rewritten below.
                            pages.add(new PageItem(ace_name, good_name));

                            File newFile = new File(ace_name);
                            if (!newFile.exists()) {
                                File nf_dir = newFile.getParentFile();
                                if (nf_dir != null)
                                    nf_dir.mkdirs();
                                
                                //create all non exists folders
                                //else you will hit FileNotFoundException for
                                // compressed folder
                                FileOutputStream fos = new FileOutputStream(
                                        newFile);

                                try {
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    // Reads from the current entry only, until that entry ends,
                                    // then copies those bytes into the new file.
                                    while ((len = zis.read(buffer)) > 0) {
                                        fos.write(buffer, 0, len);
                                    }
                                    fos.flush();
                                } catch (Exception e) {
                                    // Drops a partly written file so a later call sees it as
                                    // missing and extracts it again.
                                    newFile.delete();
                                } finally {
                                    GlobalFilesUtils.closeQuietly(fos);
                                }
                            }
                            break;
                        }
                    }
                }// while
                zis.closeEntry();
                zis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }         
        }
        // Comes out false only when the archive file is absent. Read errors are printed, and the
        // pages gathered up to that point stay in the list.
        return res;
    }
    
    
    @Override
    public void clearChapterCahceIfNeeded(BaseMangaItem mItem, BaseChapterItem chItem) {
        if (chItem.isZip()) {
            // Only zip chapters have an extraction folder. A plain folder chapter is its own
            // source and is never deleted here.
            File dir = new File(getChapterDirZip(chItem));
            if (dir.exists())
                GlobalFilesUtils.deleteDirectory(dir);
        }
    }
    
    @Override
    protected void makeChapterDir(BaseMangaItem mItem, BaseChapterItem chItem) {
        if (chItem.isZip())
            chItem.setStoreDir(getChapterDirZip(chItem));
        else 
            chItem.setStoreDir(chItem.linkDir);
    }

    String getChapterDirZip(BaseChapterItem chItem) {
        // Builds the extraction folder from the name GlobalLinksUtils.getPageName derives from the
        // archive link. makeChapterDir and clearChapterCahceIfNeeded both use it, so they always
        // agree on the path.
        return zipDir + GlobalLinksUtils.getPageName(chItem.linkDir) + "/";
    }

    @Override
    public WrapFile getStartDir() {
        return getWrapFile(AppDirectory);
    }

    @Override
    public WrapDir getFromUri(WrapFile file, ContentBrowser.OnWrapFileListener listener) {
        WrapDir result = null;
        final File dir = new File(file.getFileLink());
        // Returns null when the path is not a directory or cannot be listed.
        if (dir.isDirectory()) {
            final File[] arr = dir.listFiles();
            if (arr != null) {
                result = new WrapDir(file);
                // Adds a ".." entry pointing to the parent so the browser can go up. The
                // filesystem root gets none.
                if (dir.getParent() != null) {
                    final WrapFile parent = new WrapFile(dir.getParentFile());
                    parent.setName("..");
                    result.files.add(parent);
                }

                for (final File f : arr) {
                    // Subfolders are always shown. Files appear only if a listener is given and
                    // accepts the name, so a null listener hides every file.
                    if (f.isDirectory())
                        result.files.add(new WrapFile(f));
                    else {
                        final String name = f.getName();
                        if (listener != null && listener.onFileAdd(name) )
                            result.files.add(new WrapFile(f));
                    }
                }
            }
        }
        return result;
    }
    
    @Override
    public long downloadFile(String localLink, String fileLink)
    {
        final File f = new File(localLink);
        // No transfer takes place. The local file's length stands in for the downloaded size, and
        // File.length gives 0 for a missing file.
        return f.length();
    }

    @Override
    public boolean isAuth() {
        return true;
    }
    
    @Override
    protected WrapFile getWrapFile(String linkDir) {
        return new WrapFile(new File(linkDir));
    }
}
