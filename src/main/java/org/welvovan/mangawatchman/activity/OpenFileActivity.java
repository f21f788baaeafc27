/*
 * Lets the user browse the file system and pick an image, a ZIP-style archive or, in directory
 * mode, a folder, and returns the choice to the caller through setResult. openFile handles every
 * navigation step. A directory refills the list through fileFilter and the name comparator. An
 * image returns a comma-joined list of the image paths beside it, with a start index. An archive
 * starts UnZipAsyncTask, which runs OpenZipArchive on a background thread and returns the
 * extracted image paths. LoadingUIProc shows and hides the progress dialog around extraction.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.adapters.OpenFileAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class OpenFileActivity extends ActionBarActivity {
    private static final String TAG = "OpenFileDialog";
    /**
     * Intent extra keys. KEY_START_DIR, KEY_OPEN_DIR and KEY_OPEN_ARCHIVE are read in onCreate,
     * and KEY_OPENED_DIR and KEY_OPENED_FILE are written into the result intent.
     */
    public static final String KEY_START_DIR = "start_dir";
    public static final String KEY_OPENED_DIR = "store_dir";
    public static final String KEY_OPENED_FILE = "open_file";
    public static final String KEY_OPEN_DIR = "open_dir";
    public static final String KEY_OPEN_ARCHIVE = "open_archive";

    /**
     * Static, so it is not tied to one instance. If it is non-null when onCreate runs, browsing
     * resumes there instead of at the start directory. openFile sets it only for directories, and
     * onDestroy resets it to null.
     */
    private static File currentDir = null;
    private OpenFileAdapter adapter;
    private ImageButton btParent;
    private ListView lvFiles;
    private TextView tvPath;
    /**
     * Backing list of the adapter. openFile fills it through adapter.add and then sorts it in
     * place, and the item click listener indexes it by list position.
     */
    private ArrayList<File> fItems = new ArrayList<>();
    private Comparator<File> comparator;

    /**
     * Chunk size in bytes for copying each archive entry to disk.
     */
    private static final int BUFFER = 2048;
    /**
     * Id for the managed dialog API. showDialog, dismissDialog and onCreateDialog all key on this
     * value.
     */
    private static final int PROGRESS_DIALOG = 513;
    private ProgressDialog progressDialog;
    private UnZipAsyncTask unzipper = null;

    /**
     * Lowercase extensions, compared with endsWith against the lowercased file name, so no dot is
     * required before them.
     */
    private ArrayList<String> extImages = new ArrayList<String>() {
        {
            add("jpg");
            add("png");
        }
    };

    /**
     * Archive extensions. fileFilter compares them as name suffixes, while openFile compares them
     * for exact equality with the text returned by GlobalFilesUtils.getFileExt.
     */
    private ArrayList<String> extArchive = new ArrayList<String>() {
        {
            add("zip");
            add("cbz");
        }
    };
    /**
     * Records whether the progress dialog is up, so LoadingUIProc(false) dismisses it at most once
     * per show.
     */
    private boolean progress_dialog_show = false;
    /**
     * Directory-pick mode: it shows the Add and Cancel buttons, and fileFilter hides every plain
     * file.
     */
    private boolean openDir = false;
    /**
     * When false, archives are hidden from the list in file mode.
     */
    private boolean openArchives = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_dialog);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.open_dialog);

        Intent intent = getIntent();
        String sDir = intent.getStringExtra(KEY_START_DIR);

        // Missing extras keep the field defaults, which give file mode with archives shown.
        openDir = intent.getBooleanExtra(KEY_OPEN_DIR, openDir);
        openArchives = intent.getBooleanExtra(KEY_OPEN_ARCHIVE, openArchives);

        // A missing or empty start directory falls back to the app's SD card directory.
        if (sDir == null || sDir.equals("")) {
            sDir = ApplicationEx.SDCardDir;
        }

        lvFiles = (ListView) findViewById(R.id.list_files);
        btParent = (ImageButton) findViewById(R.id.bt_parent);
        tvPath = (TextView) findViewById(R.id.text_path);

        ViewGroup ll_bottom = (ViewGroup) findViewById(R.id.open_dialog_bottom_layout);
        Button bt_add = (Button) findViewById(R.id.button_add);
        Button bt_cancel = (Button) findViewById(R.id.button_cancel);
        // In file mode the bottom bar keeps the visibility set in the layout, and its buttons get
        // no listener.
        if (openDir) {
            ll_bottom.setVisibility(View.VISIBLE);
            bt_add.setOnClickListener(buttonClick);
            bt_cancel.setOnClickListener(buttonClick);
        }

        adapter = new OpenFileAdapter(this, R.layout.open_dialog_row, fItems);
        lvFiles.setAdapter(adapter);

        comparator = new Comparator<File>() {
            public int compare(File object1, File object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        };

        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                openFile((File) fItems.get(position));
            }
        });

        btParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // openFile hides this button when the shown file has no parent, so a visible
                // button always has a parent to open.
                openFile(currentDir.getParentFile());
            }
        });

        // Reopens the directory held in the static field when it is set, and otherwise the start
        // directory.
        if (currentDir == null) {
            openFile(new File(sDir));
        } else {
            openFile(currentDir);
        }
    }

    @Override
    public void onDestroy() {
        // The static directory is cleared here too, so the next instance starts at the start
        // directory.
        unzipper = null;
        progressDialog = null;
        adapter = null;
        comparator = null;
        lvFiles = null;
        btParent = null;
        tvPath = null;
        currentDir = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // A running extraction is cancelled with interruption, and its spinner is dismissed before
        // the activity goes to the background.
        if (unzipper != null) {
            unzipper.cancel(true);
            LoadingUIProc(false);
        }
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case (PROGRESS_DIALOG):
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.process_unzip));
                return progressDialog;
        }
        return null;
    }

    /**
     * Wired only in directory mode. Add returns currentDir's absolute path under KEY_OPENED_DIR.
     * Cancel returns RESULT_CANCELED with no data.
     */
    View.OnClickListener buttonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_add: {
                    Intent data = new Intent();
                    data.putExtra(KEY_OPENED_DIR, currentDir.getAbsolutePath());
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
                }
                case R.id.button_cancel: {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                }
            }
        }
    };

    /**
     * Names starting with a dot are always rejected, and directories are always accepted. In
     * directory mode every other file is rejected. In file mode a file passes if its lowercased
     * name ends with an image extension, or with an archive extension when openArchives is set.
     * Example: "Page01.PNG" lowercases to "page01.png" and passes, while "notes.txt" fails.
     */
    FileFilter fileFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            boolean result = false;

            if (file.getName().startsWith(".")) {
                return false;
            } else if (file.isDirectory()) {
                result = true;
            } else if (!openDir) {
                String name = file.getName().toLowerCase(Locale.US);
                for (String ext : extImages) {
                    if (name.endsWith(ext)) {
                        return true;
                    }
                }

                if (openArchives) {
                    for (String ext : extArchive) {
                        if (name.endsWith(ext)) {
                            return true;
                        }
                    }
                }
            }

            return result;
        }
    };

    /**
     * Up navigation starts MainActivity with CLEAR_TOP rather than finishing, and sets no result.
     * Other items return false without calling super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                result = true;
            }
        }
        return result;
    }

    /**
     * There are three outcomes. A directory replaces the list and becomes currentDir. An archive,
     * matched by exact extension, starts UnZipAsyncTask. Any other file returns the list of files
     * beside it and finishes. The path label is always rebuilt from currentDir at the end, so
     * currentDir must already be set before a plain file is opened.
     */
    private void openFile(File file) {
        Log.i(TAG, "open dir " + file.getName());

        try {
            // At the file system root getParentFile returns null, so the parent button is hidden
            // there.
            btParent.setVisibility(file.getParentFile() == null ? View.GONE : View.VISIBLE);

            if (file.isDirectory()) {
                adapter.clear();

                currentDir = file;
                File[] currentFiles = currentDir.listFiles(fileFilter);

                // listFiles returns null when the directory can't be listed, and the list then
                // stays empty.
                if (currentFiles != null) {
                    // Folders are added first, then files.
                    for (File f : currentFiles)
                        if (f.isDirectory()) {
                            adapter.add(f);
                        }

                    for (File f : currentFiles)
                        if (!f.isDirectory()) {
                            adapter.add(f);
                        }

                    // Sorts the adapter's backing list in place. The comparator looks only at
                    // names, so after this step folders and files are ordered together by name.
                    Collections.sort(fItems, comparator);
                }
            } else {
                String file_ext = GlobalFilesUtils.getFileExt(file.getName()).toLowerCase(Locale.US);
                // indexOf uses equals, so an upper-case extension such as "CBZ" matches only
                // because of the lowercasing above.
                if (extArchive.indexOf(file_ext) >= 0) {
                    unzipper = new UnZipAsyncTask();
                    unzipper.execute(file.getAbsolutePath());
                } else {
                    String full_paths = "";
                    int i = 0;
                    int index = 0;

                    // all files of the current directory become pages, the chosen one gives the start index
                    File[] files = currentDir.listFiles(fileFilter);
                    // If the directory can't be listed, no result is set and the activity stays
                    // open.
                    if (files != null) {
                        ArrayList<File> f_list = new ArrayList<File>();
                        Collections.addAll(f_list, files);
                        Collections.sort(f_list, comparator);

                        // Only files count toward the index. Example: sorted entries [folder "a",
                        // "01.jpg", "02.jpg"] with a click on "02.jpg" give pages
                        // "…/01.jpg,…/02.jpg" and index 1.
                        for (File f : f_list) {
                            if (!f.isDirectory()) {
                                Log.i(TAG, "Add file: " + f.getName());
                                if (!full_paths.equals("")) {
                                    full_paths += ",";
                                }
                                full_paths += f.getAbsolutePath();
                                // Matching by name is enough because every candidate is in
                                // currentDir.
                                if (f.getName().equals(file.getName())) {
                                    index = i;
                                }
                                ++i;
                            }
                        }
                        Intent data = new Intent();
                        data.putExtra(KEY_OPENED_DIR, GlobalLinksUtils.addPathSlash(currentDir.getAbsolutePath()));
                        // The result carries the directory, the start page index, the comma-joined
                        // page paths and the chosen file name.
                        data.putExtra("page_index", index);
                        data.putExtra("pages", full_paths);
                        data.putExtra(KEY_OPENED_FILE, file.getName());
                        setResult(Activity.RESULT_OK, data);

                        finish();
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            Log.i(TAG, "Thrown when a security manager check fails.");

            // The list is emptied, and execution continues to the path label update below.
            adapter.clear();
        }

        Log.i(TAG, "finnaly");
        String s_path = currentDir.getAbsolutePath();
        // Appends '/' unless the path already ends with one. For example, "/sdcard" becomes
        // "/sdcard/", and "/" stays "/".
        if (s_path.length() > 0 && s_path.charAt(s_path.length() - 1) != '/') {
            s_path += "/";
        }

        tvPath.setText(s_path);

        Log.i(TAG, "end");
    }

    // Rejects archive entries that would resolve outside the extraction directory
    private static boolean isInsideDir(File file, String dir) throws IOException {
        // The separator is appended so that a sibling such as "/zipX/a.jpg" does not pass as being
        // inside "/zip". Canonical paths resolve ".." segments before the prefix test.
        String base = new File(dir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Streams the archive entry by entry. Directory entries become folders, png and jpg files are
     * written flat into ZipDir, and other entries are skipped. Returns the written paths joined by
     * commas. The result is empty when nothing was extracted or the archive is invalid, and holds
     * the paths written so far if an IOException stops extraction part-way.
     */
    private String OpenZipArchive(String fileName) {
        Log.i(TAG, "Zip File " + fileName);

        String result = "";

        ApplicationEx.clearZip();
        String zdir = ApplicationEx.ZipDir;

        byte data[] = new byte[BUFFER];

        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(fileName));
            ZipEntry ze;

            do {
                ze = zin.getNextEntry();
                if (ze != null) {
                    Log.i(TAG, ze.getName());
                    if (ze.isDirectory()) {
                        // zdir is joined directly to the entry name, so ZipDir must end with a
                        // separator.
                        File dir = new File(zdir + ze.getName());
                        if (isInsideDir(dir, zdir)) {
                            dir.mkdirs();
                        }
                    } else {
                        // Folders inside the archive are flattened ('/' to a space), because the
                        // reader looks for every page directly in the returned folder.
                        String s_fn = zdir + ze.getName().replace('/', ' ');
                        // The check runs on the lowercased flattened name. For example, the entry
                        // "ch1/p01.JPG" becomes ZipDir + "ch1 p01.JPG" and passes.
                        if ((s_fn.toLowerCase(Locale.US).endsWith("png")
                                || s_fn.toLowerCase(Locale.US).endsWith("jpg"))
                                && isInsideDir(new File(s_fn), zdir)) {
                            Log.i(TAG, "create file " + s_fn);

                            File F = new File(s_fn);
                            File dir_par = F.getParentFile();
                            if (dir_par != null && !dir_par.exists()) {
                                dir_par.mkdirs();
                            }

                            FileOutputStream out = new FileOutputStream(s_fn);

                            int count;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so this loop copies exactly one entry.
                            while ((count = zin.read(data, 0, BUFFER)) != -1) {
                                out.write(data, 0, count);
                            }
                            out.close();
                            Log.i(TAG, result);
                            if (!result.equals("")) {
                                result += ",";
                            }
                            result += s_fn;
                            Log.i(TAG, result);
                        }
                    }
                }
            } while (ze != null);

            zin.close();
        } catch (ZipException e) {
            // An invalid archive stops extraction, and the paths collected so far are returned.
            Log.i(TAG, "This runtime exception is thrown by ZipFile and ZipInputStream when the file or stream is not a valid ZIP file.");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs OpenZipArchive off the UI thread, with the spinner shown before and hidden after. When
     * paths come back, it returns ZipDir and the paths, starting at page 0, and finishes. An empty
     * result leaves the browser open.
     */
    private class UnZipAsyncTask extends AsyncTaskEx<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUIProc(true);
        }

        @Override
        protected String doInBackground(String... params) {
            return OpenZipArchive(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!result.equals("")) {
                Intent data = new Intent();
                data.putExtra(KEY_OPENED_DIR, ApplicationEx.ZipDir);
                data.putExtra("page_index", 0);
                data.putExtra("pages", result);
                data.putExtra("pages", result);
                setResult(Activity.RESULT_OK, data);

                finish();
            }
            LoadingUIProc(false);
        }
    }

    /**
     * showDialog builds the dialog through onCreateDialog on first use. dismissDialog throws
     * IllegalArgumentException if the dialog was never shown, and that is caught here.
     */
    private void LoadingUIProc(Boolean value) {
        if (value) {
            showDialog(PROGRESS_DIALOG);
            progress_dialog_show = true;
        } else {
            if (progress_dialog_show) {
                progress_dialog_show = false;
                try {
                    dismissDialog(PROGRESS_DIALOG);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
