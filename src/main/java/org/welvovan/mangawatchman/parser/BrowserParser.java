/*
 * Builds manga and chapter lists by walking a file store rather than scraping HTML. Subclasses
 * supply authentication, entry lookup, folder listing and downloads, and this class does the
 * walking. getMangaComplete lists the manga folder and turns archives, and image folders at any
 * depth, into chapters through getChaptersFromDir and addChapter. It then merges them into the
 * existing list. getChapterComplete fills pages from a folder listing or, for archives, by
 * downloading to temp.zip in the chapter directory and extracting it.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * sites with manga in zip archives
 */
public abstract class BrowserParser extends ParserClass implements ContentBrowser {
    /**
     * Extensions are compared against lowercased names, so they must stay lowercase.
     */
    public static String[] SUPPORTED_FILES = new String[] {".jpg", ".png", ".zip", ".cbz"};
    public static String[] IMAGES_FILES = new String[] {".jpg", ".png"};
    public static String[] ARCHIVES_FILES = new String[] {".zip", ".cbz"};


    static int ONE_MB = 1024*1024;
    static int FIVE_MB = ONE_MB*5;
    static int TEN_MB = ONE_MB*10;

    Comparator<PageItem> pageComparator = new Comparator<PageItem>() {
        @Override
        public int compare(PageItem lhs, PageItem rhs) {
            return AlphanumComparator.compareStrings(lhs.PageName, rhs.PageName);
        }
    } ;

    /**
     * Accepts a name when its lowercased form ends with any SUPPORTED_FILES extension, so images
     * and archives pass and other files are dropped. Whether folders pass is up to getFromUri.
     */
    ContentBrowser.OnWrapFileListener onChaptersFileListener = new ContentBrowser.OnWrapFileListener() {
        @Override
        public boolean onFileAdd(String name) {
            boolean result = false;
            final String s = name.toLowerCase();
            for (int i = 0, l = SUPPORTED_FILES.length; i < l; i++) {
                if (s.endsWith(SUPPORTED_FILES[i])) {
                    result = true;
                    break;
                }

            }

            return result;
        }
    };

    public BrowserParser(String aTitle, String aCatalogLink, String aDirectory, String aHost, String aCoverHost, Long aParseId, int aImageId) {
        super(aTitle, aCatalogLink, aDirectory, aHost, aCoverHost, aParseId, aImageId);
        canSync = false;
    }

    /**
     * When this is false, getMangaComplete returns false without listing anything.
     */
    public abstract boolean isAuth();


    @Override
    public String getLanguage() {
        return "";
    }

    @Override
    public String getDirectoryName() {
        return null;
    }

    /**
     * Chapters here come from folder listings in getMangaComplete, so this string-parsing hook
     * yields null.
     */
    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader br, ArrayList<String> tempList) {
        return null;
    }

    /**
     * Resolves a stored link to one store entry, which getFromUri then lists.
     */
    protected abstract WrapFile getWrapFile(String uri);

    /**
     * Rescans the manga folder and returns false when not authenticated, or when the folder is
     * missing, not a directory or empty. Existing chapter objects are kept. A scanned chapter that
     * matches an old one by link, or failing that by title, is not added again, and a title match
     * moves the old chapter to the new link. Old chapters for which getChapterFromList finds no
     * counterpart in the scan go into delChapters.
     */
    @Override
    public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> delChapters) {
        if (!isAuth()) {
            return false;
        }
        WrapFile startDir = getWrapFile(mItem.MangaLink);
        WrapDir dir = getFromUri(startDir, onChaptersFileListener);

        if (dir == null || !dir.dir.isDir() || dir.files.size() == 0) {
            return false;
        }



        if (GlobalStringUtils.isEmpty(mItem.Title)) {
            mItem.Title = dir.dir.getName();
        }


        // addChapter appends to mItem.Chapters, so a fresh list is installed to collect only this
        // scan. The previous list is held aside for the merge.
        final ArrayList<BaseChapterItem> oldChapters = mItem.Chapters;
        mItem.Chapters = new ArrayList<BaseChapterItem>();
        //load data
        for (WrapFile f : dir.files) {
            final String fn = f.getFileName().toLowerCase();

            if (f.isDir()) {
                // Skips the parent entry a listing may contain, so the scan never climbs above the
                // manga folder.
                if (!f.getName().equals(PARENT_DIR)) { //depth search
                    getChaptersFromDir(mItem, f.getName(), f);
                }
            } else {
                //if it is archive
                if (fn.endsWith(".zip") || fn.endsWith(".cbz")) {
                    addChapter(f.getName(), mItem, f);
                } else {
                    //assume that manga image is root folder image
                    for (int i = 0, l=IMAGES_FILES.length; i < l; i++) {
                        if (fn.endsWith(IMAGES_FILES[i])) {
                            mItem.ImageLink = f.getFileLink();
                            break;
                        }
                    }
                }

            }
        }
        final ArrayList<BaseChapterItem> addedChapters = new ArrayList<BaseChapterItem>();
        for (BaseChapterItem ch : mItem.Chapters) {
            BaseChapterItem addedTemp = ch;
            // Example: an old chapter Vol 1 at link A, and the scan finds Vol 1 at link B. The
            // link test fails and the title test matches, so the old chapter's link becomes B and
            // nothing is added.
            for (BaseChapterItem oldCh : oldChapters) {
                if (oldCh.linkDir.equals(ch.linkDir)) {
                    addedTemp = null;
                    break;
                }
                if (oldCh.title.equals(ch.title)) {
                    addedTemp = null;
                    oldCh.setLinkDir(ch.linkDir);
                    break;
                }
            }
            if (addedTemp != null) {
                addedChapters.add(addedTemp);
            }
        }
        //main list is oldChapters
        oldChapters.addAll(addedChapters);
        // Deletions are only checked when the scan found at least one chapter, so an empty scan
        // never marks the whole list as deleted.
        if ((delChapters != null) && (mItem.Chapters.size() > 0)) {
            //oldChapters - old, mItem.Chapters - new
            for (BaseChapterItem oldCh : oldChapters) {
                final BaseChapterItem newCh = BaseMangaItem.getChapterFromList(mItem.Chapters, oldCh.linkDir, oldCh.title);
                if (newCh == null) {
                    delChapters.add(oldCh);
                }
            }
        }

        mItem.Chapters = oldChapters;

        final long time = System.currentTimeMillis();
        // A StartDate of zero marks the first scan. It is stamped now and every chapter found is
        // flagged isOldest.
        if (mItem.StartDate == 0) {
            mItem.setStartDate(time);

            for (BaseChapterItem ch : mItem.Chapters) {
                ch.isOldest = true;
            }

        }
        mItem.setLastUpdate(time);



        Collections.sort(mItem.Chapters, new BaseMangaItem.ChaptersComparator());

        return true;
    }

    /**
     * Replaces chItem.pages only on success. A folder chapter is listed with a .jpg/.png filter,
     * and each image becomes a page linking to its store entry. Archives go to
     * getCompleteChapterFromZip. Returns false for a missing, non-directory or empty folder, or
     * for a failed archive read.
     */
    @Override
    public boolean getChapterComplete(BaseChapterItem chItem, String mangaUri) {

        final ArrayList<PageItem> fPages = new ArrayList<PageItem>();

        if (!chItem.isZip()) {
            final WrapFile startDir = getWrapFile(chItem.linkDir);
            final WrapDir dir = getFromUri(startDir, new OnWrapFileListener() {
                @Override
                public boolean onFileAdd(String name) {
                    boolean result = false;
                    final String s = name.toLowerCase();
                    if (s.endsWith(".jpg") || s.endsWith(".png")) {
                        result = true;
                    }
                    return result;
                }
            });

            if (dir == null || !dir.dir.isDir() || dir.files.size() == 0) {
                return false;
            }


            for (WrapFile f : dir.files) {
                if (f.isDir()) {

                } else {
                    final String fn = f.getFileName().toLowerCase();
                    if (fn.endsWith(".jpg") ||
                            fn.endsWith(".png")) {
                        fPages.add(new PageItem(f.getFileLink(), f.getFileName()));
                    }
                }

            }
        } else {
            if (!getCompleteChapterFromZip(chItem, fPages)) return false;
        }

        chItem.pages.clear();
        chItem.pages.addAll(fPages);
        Collections.sort(chItem.pages, pageComparator);
        return true;
    }

    /**
     * Each entry whose name ends with a SUPPORTED_FILES extension becomes a page, linked to its
     * local path and named by its lowercased entry name. An existing temp.zip is reused rather
     * than downloaded again, and entries already extracted are not rewritten. Returns false when
     * the download yields zero bytes or the archive cannot be read; read failures also delete
     * temp.zip, as does success.
     */
    protected boolean getCompleteChapterFromZip(final BaseChapterItem chItem, ArrayList<PageItem> fPages) {
        //create temp dir
        final File tempFolder = new File(chItem.storeDir);
        if (!tempFolder.exists()) {
            final boolean c = tempFolder.mkdirs();
        }
        final File tempFile = new File(chItem.storeDir, "temp.zip");

        if (!tempFile.exists()) {
            //download archive
            long fileSize = downloadFile(chItem.linkDir, tempFile.getAbsolutePath());
            if (fileSize == 0) {
                return false;
            }
        }
        //read archive
        try{
            FileInputStream fis = new FileInputStream(tempFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null){

                final String fn = ze.getName();
                final String fnLower = fn.toLowerCase();
                final String zipFn = fnLower;
                for (int i = 0, l=SUPPORTED_FILES.length; i < l; i++) {
                    String compareStr = SUPPORTED_FILES[i];
                    if (zipFn.endsWith(compareStr)) {
                        // With a storeDir from makeChapterDir, which ends in a slash, an entry
                        // img/01.jpg lands in an img subfolder of the chapter directory.
                        final String expFolder = chItem.storeDir + zipFn;
                        File expFile = new File(expFolder);
                        // An entry resolving outside the chapter directory, such as ../x.jpg, is
                        // skipped and gives no page.
                        if (!isInsideDir(tempFolder, expFile)) {
                            break;
                        }
                        fPages.add(new PageItem(expFolder, zipFn));

                        // ZipInputStream.read stops at the end of the current entry, so this
                        // copies exactly one entry.
                        if (!expFile.exists()) {
                            final File parentFolder = expFile.getParentFile();
                            if (parentFolder != null) {
                                final boolean c = parentFolder.mkdirs();
                            }

                            FileOutputStream fout = new FileOutputStream(expFile);

                            try {
                                byte[] buffer = new byte[1024];
                                int len;
                                while(( len = zis.read(buffer)) > 0){
                                    fout.write(buffer,0,len);
                                }

                                fout.flush();
                            } catch (Exception e) {
                                final boolean b = expFile.delete(); //if error, remove broken file
                            } finally {
                                GlobalFilesUtils.closeQuietly(fout);
                            }

                        }

                        break;


                    }
                }

            }

            zis.closeEntry();
            zis.close();

        } catch(FileNotFoundException e) {
            e.printStackTrace();
            final boolean d = tempFile.delete();
            return false;
        } catch(IOException e) {
            e.printStackTrace();
            final boolean d = tempFile.delete();
            return false;
        }

        //remove archive, save space for user
        final boolean c =  tempFile.delete();


        return true;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links. Adding the separator means that with
     * base /data/ch1, /data/ch10/a.jpg is rejected and /data/ch1/a.jpg accepted. An IOException
     * counts as outside.
     */
    public static boolean isInsideDir(File dir, File file) {
        try {
            final String base = dir.getCanonicalPath();
            final String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recurses into each subfolder except the parent entry, adding a space and the subfolder name
     * to the title. Each archive becomes a chapter titled baseName, a space and its name. The
     * folder itself becomes a chapter only when it holds more than one image. Returns true when at
     * least one image was found, even if a single image made no chapter.
     */
    boolean getChaptersFromDir(BaseMangaItem mItem, final String baseName, WrapFile baseFile) {
        final WrapDir dir = getFromUri(baseFile, onChaptersFileListener);
        if (dir == null || !dir.dir.isDir() || dir.files.size() == 0) {
            return false;
        }

        final ArrayList<PageItem> dirPages = new ArrayList<PageItem>();
        for (WrapFile f : dir.files) {
            if (f.isDir()) {
                if (!f.getName().equals(PARENT_DIR)) { //depth search
                    getChaptersFromDir(mItem, baseName + " " + f.getName(), f);
                }
            } else {
                final String fn = f.getFileName().toLowerCase();

                if (fn.endsWith(".zip") || fn.endsWith(".cbz")) {
                    addChapter(baseName + " " + f.getName(), mItem, f);
                } else  if (fn.endsWith(".jpg") ||
                        fn.endsWith(".png")) {
                    dirPages.add(new PageItem(f.getFileLink(), f.getFileName()));
                }

            }
        }

        if (dirPages.size() > 1) {
            BaseChapterItem chItem = addChapter(baseName, mItem, baseFile);
            chItem.pages.addAll(dirPages);
            Collections.sort(chItem.pages, pageComparator);

        }

        return dirPages.size() > 0;
    }

    /**
     * Points the new chapter at the source entry's link and stamps it with the manga's id and
     * title and the current time. Appends it to mItem.Chapters and returns it so callers can
     * attach pages.
     */
    protected BaseChapterItem addChapter(String name, BaseMangaItem mItem, WrapFile fileSrc) {
        BaseChapterItem chItem = platformWrap.createChapterItem();
        chItem.setTitle(name);
        chItem.setLinkDir(fileSrc.getFileLink());
        if (chItem.isZip() && fileSrc.isDir()) {
            chItem.linkDir = chItem.linkDir + "/"; //save directory mark
        }
        makeChapterDir(mItem, chItem);

        chItem.date = System.currentTimeMillis();
        chItem.mangaId = mItem.id;
        chItem.mangaTitle = mItem.Title;

        chItem.date = System.currentTimeMillis();
        mItem.Chapters.add(chItem);

        return chItem;
    }

    protected void makeChapterDir(BaseMangaItem mItem, BaseChapterItem chItem) {
        // The trailing slash lets getCompleteChapterFromZip append entry names directly.
        chItem.setStoreDir(mItem.Directory + chItem.title + "/");
    }

    /**
     * Deletes any existing file, creates the parent folders and copies in 512-byte chunks,
     * returning the bytes written. The 1 ms sleep per chunk lets an interrupt surface as
     * InterruptedException. An IOException returns 0, as does an empty source. The input stream is
     * left for the caller to close.
     */
    public static long downloadStreamToFile(InputStream is, String path, String filePath) throws InterruptedException {
        long result = 0;
        final File file = new File(filePath);
        if (file.exists()) {
            final boolean c = file.delete();
        }
        final File dirFile = file.getParentFile();
        if (dirFile != null) {
            final boolean c = dirFile.mkdirs();
        }

        BufferedInputStream fin = new BufferedInputStream(is);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            byte[] buff = new byte[512];
            int len = 0;
            while ((len = fin.read(buff)) > 0) {
                fout.write(buff, 0, len);
                result += len;
                Thread.sleep(1);
            }

            fout.flush();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        } finally {
            GlobalFilesUtils.closeQuietly(fout);
        }


        return result;
    }
}
