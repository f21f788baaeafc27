/*
 * Shows a dialog for editing one manga's text fields, reading status, reading direction, storage
 * directory, cover and per-manga preferences, then saves the edits in the background. onCreateView
 * fills the dialog in a fixed order: initCtrls finds the views and wires the listeners, loadCtrls
 * copies the manga's values in, initPrefs builds the preference rows and loadPrefs sets them. The
 * spinner listeners and the cover picker record only real changes in the new* fields. The OK
 * button writes the text fields and preferences straight into the manga and hands the new* values
 * to MangaSaverAsyncTask, which moves files, writes the database and closes the dialog on success.
 * The search button looks up mangas by title and can fill the empty author and description fields
 * and download a new cover.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.android.bitmap.ImageCache;
import org.welvovan.common.AppUtils;
import org.welvovan.common.DebugUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.OpenFileActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.FakePrefsHelper;
import org.welvovan.mangawatchman.helpers.StatListening;
import org.welvovan.mangawatchman.helpers.ThemeHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.stat.MangaStatArray;

public class EditFragment extends DialogFragment {
    private final static String TAG = "EditFragment";

    ApplicationEx app;
    ParserClass mParser;
    FragmentActivity activity;

    MangaItem mManga;
    /**
     * newCoverFile, newMangaDir, newReadDir and newStatus hold pending changes only. Null means
     * keep the manga's current value, and the saver task skips each null one.
     */
    String newCoverFile;
    String newMangaDir;
    Boolean newReadDir;
    Integer newStatus;

    BitmapHackFactory factory = new BitmapHackFactory(true);

    View contentView;

    ImageView cover;
    ImageButton searchCover;
    EditText title;
    EditText author;
    EditText summary;
    EditText link;
    Spinner status;
    Spinner readDir;
    Spinner directory;
    ArrayAdapter<CharSequence> mDirsAdapter;

    private CheckedTextView allowLocalPrefs;

    private FakePrefsHelper.CheckBoxFakePref deleteReaded;
    private FakePrefsHelper.CheckBoxFakePref downloadNew;
    private FakePrefsHelper.ListFakePref viewerKind;

    Button resetStats;
    View resetStatsLayout;
    private MangaStatArray mangaStats;
    private MangaContentLoaderAsyncTask loaderContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThemeHelper.setTheme(this, inflater);
        app = (ApplicationEx) getActivity().getApplication();
        // Without a manga none of the setup below can run, so the fragment closes itself and
        // returns no view.
        if (mManga == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // The parser's directory name is used later by refreshMangaDir to build the candidate
        // storage paths.
        mParser = app.Parsers.getParserByLocalId(mManga.parserId);
        activity = getActivity();

        contentView = inflater.inflate(R.layout.edit_manga, null);

        getDialog().setTitle(mManga.Title);

        // initCtrls must run before loadCtrls because loadCtrls uses the views and the directory
        // adapter created there; initPrefs must likewise create the preference rows before
        // loadPrefs sets them.
        initCtrls();
        loadCtrls();
        initPrefs();
        loadPrefs();

        Button btnOk = (Button) contentView.findViewById(R.id.button_add);
        Button btnCancel = (Button) contentView.findViewById(R.id.button_cancel);

        // The layout's add button is reused as the OK button. Both buttons share one listener that
        // tells them apart by view id.
        btnOk.setText(R.string.ok_caption);
        btnOk.setOnClickListener(okCancelClickListener);
        btnCancel.setOnClickListener(okCancelClickListener);

        return contentView;
    }

    /**
     * Request code for the file picker started from the cover image; onActivityResult acts only on
     * results that carry it.
     */
    private final static int OPEN_COVER_CODE = 0x1200;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_COVER_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the directory and the file name separately, and they are
                // joined by plain concatenation, so the path is right only if store_dir ends with
                // a separator.
                String srcDir = data.getStringExtra("store_dir");
                String srcFile = data.getStringExtra("open_file");

                // If no file was chosen, the cover and newCoverFile stay as they were. A picked
                // file is only displayed here; the saver copies it over the manga's image file
                // when OK is pressed.
                if (srcFile != null) {
                    newCoverFile = srcDir + srcFile;
                    reopenLogo(mManga.ImageLink, newCoverFile);
                }
            }
        }
    }

    void initCtrls() {
        cover = (ImageView) contentView.findViewById(R.id.image_cover);
        searchCover = (ImageButton) contentView.findViewById(R.id.button_search);
        title = (EditText) contentView.findViewById(R.id.edit_title);
        author = (EditText) contentView.findViewById(R.id.edit_author);
        summary = (EditText) contentView.findViewById(R.id.edit_summary);
        link = (EditText) contentView.findViewById(R.id.edit_link);
        status = (Spinner) contentView.findViewById(R.id.spinner_status);
        directory = (Spinner) contentView.findViewById(R.id.spinner_directory);
        readDir = (Spinner) contentView.findViewById(R.id.spinner_read_dir);
        resetStatsLayout = contentView.findViewById(R.id.layout_reset_stats);
        resetStats = (Button) contentView.findViewById(R.id.button_reset_stats);

        cover.setOnClickListener(coverClickListener);
        searchCover.setOnClickListener(coverClickListener);
        status.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking the manga's current status clears the pending change. For example, with
                // a stored status of 2, picking 3 sets newStatus to 3, and picking 2 again sets it
                // back to null. loadCtrls selects position 0 for a stored status above 4, so this
                // listener then records 0 as a change.
                if (mManga != null)
                    if (mManga.Status == position)
                        newStatus = null;
                    else
                        newStatus = position;

            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        readDir.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (mManga != null) {
                    // Position 1 means right-to-left and position 0 means left-to-right.
                    // Re-picking the stored direction cancels the change, in the same way as for
                    // status.
                    if (mManga.ReadIsRightToLeft == (position == 1))
                        newReadDir = null;
                    else
                        newReadDir = position == 1;
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The adapter holds the candidate directory paths that refreshMangaDir fills in; it is
        // built on the application context.
        mDirsAdapter = new ArrayAdapter<CharSequence>(app, R.layout.dir_item, R.id.dir_item_text);
        directory.setAdapter(mDirsAdapter);
        directory.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each selection goes through setMangaDir, which records a change only when the
                // path differs from the manga's current directory.
                setMangaDir(mDirsAdapter.getItem(position).toString());
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        resetStatsLayout.setVisibility(StatListening.PrefAllowStatCount ? View.VISIBLE : View.GONE);
        resetStats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // After confirmation, this manga's statistics are cleared and saved at once,
                // whether the dialog later ends with OK or Cancel.
                if (mangaStats != null)
                    AppUtils.showYesNoDialog(getActivity(),
                            getString(R.string.reset), getString(R.string.reset_stats), null,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mangaStats.clear();
                                    mangaStats.save();
                                }
                            }, null);
            }
        });
    }

    /**
     * Cancel dismisses without saving. On OK the text fields and preferences are written into
     * mManga itself, so they stay changed in memory even if the save that follows fails.
     */
    View.OnClickListener okCancelClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view.getId() == R.id.button_cancel) {
                dismiss();
                return;
            }
            // A second OK tap is ignored while a save is running, so two tasks never move the same
            // directory at the same time.
            if (saverTask != null && saverTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
                return;
            }
            mManga.setTitle(title.getText().toString());
            mManga.setAuthor(author.getText().toString());
            mManga.setDescription(summary.getText().toString());
            mManga.setMangaLink(link.getText().toString());

            // With the local switch on, the flag and all three values are stored. With it off, the
            // three values are set to null, so no per-manga values remain stored.
            if (allowLocalPrefs.isChecked()) {
                mManga.params.setParam("pref_use_local", true);

                mManga.params.setParam("pref_del_readed", deleteReaded.check.isChecked());
                mManga.params.setParam("pref_download_new", downloadNew.check.isChecked());

                mManga.params.setParam("pref_viewer", viewerKind.value);
            } else {
                mManga.params.setParam("pref_use_local", false);

                mManga.params.setParam("pref_del_readed", null);
                mManga.params.setParam("pref_download_new", null);
                mManga.params.setParam("pref_viewer", null);
            }

            // The listener shows the loading view when the save starts. It hides the view at the
            // end and dismisses the dialog only on a true result, so after a failure or a cancel
            // the dialog stays open for another try.
            saverTask = new MangaSaverAsyncTask(app, mManga, newMangaDir, newCoverFile, newReadDir, newStatus, new OnSaverListener() {
                View loading;
                public void start() {
                    loading = contentView.findViewById(R.id.view_loading);
                    if (loading != null)
                        loading.setVisibility(View.VISIBLE);
                }
                public void finish(Boolean result) {
                    if (loading != null)
                        loading.setVisibility(View.GONE);

                    if (result != null && result)
                        dismiss();
                }
            });
            saverTask.execute(mManga.Directory, newMangaDir);
        }
    };

    /**
     * Tapping the image opens the file picker with archives turned off. The search button starts a
     * title search, and a tap is ignored while an earlier search is still running.
     */
    View.OnClickListener coverClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_cover:
                    Intent i = new Intent().setClass(app, OpenFileActivity.class)
                            .putExtra("open_archive", false);
                    startActivityForResult(i, OPEN_COVER_CODE);
                    break;
                case R.id.button_search:
                    if (loaderContent != null && loaderContent.getStatus() == AsyncTaskEx.Status.RUNNING)
                        return;
                    loaderContent = new MangaContentLoaderAsyncTask();
                    loaderContent.execute(mManga.Title);
                    break;
            }
        }
    };

    void loadCtrls() {
        // The statistics object is created here so that the reset button has data to clear.
        mangaStats = new MangaStatArray(app, mManga);
        title.setText(mManga.Title);
        author.setText(mManga.Author);
        // The description is stored as HTML and shown formatted. On save, getText().toString()
        // writes back only the plain text.
        summary.setText(Html.fromHtml(mManga.Description));
        link.setText(mManga.MangaLink);

        readDir.setSelection(mManga.ReadIsRightToLeft == true ? 1 : 0);
        // A stored status above 4 has no spinner entry, so position 0 is shown instead.
        status.setSelection(mManga.Status <= 4 ? mManga.Status : 0);

        // the local parser's mangas keep their directory
        directory.setEnabled(mManga.parserId != ParserSDCard.ID);

        reopenLogo(mManga.ImageLink, mManga.getImageFile());
        refreshMangaDir();
    }

    void initPrefs() {
        // The three preference rows are built in code and appended to prefs_layout. Both
        // checkboxes default to false, and the list row takes a pair of arrays, one of ids and one
        // of labels.
        allowLocalPrefs = (CheckedTextView) contentView.findViewById(R.id.pref_allow_local_prefs);
        ViewGroup layoutPrefs = (ViewGroup) contentView.findViewById(R.id.prefs_layout);

        deleteReaded = new FakePrefsHelper.CheckBoxFakePref(getActivity(),
                R.string.pref_delete_after_reading,
                R.string.pref_delete_after_reading_summery, false);
        downloadNew = new FakePrefsHelper.CheckBoxFakePref(getActivity(),
                R.string.pref_download_new,
                R.string.pref_download_new_summery, false);
        viewerKind = new FakePrefsHelper.ListFakePref(getActivity(),
                R.string.pref_reader_kind,
                R.string.pref_reader_kind_summery,
                getResources().getStringArray(R.array.arr_reader_kind_id),
                getResources().getStringArray(R.array.arr_reader_kind_str));

        layoutPrefs.addView(deleteReaded.layout);
        layoutPrefs.addView(downloadNew.layout);
        layoutPrefs.addView(viewerKind.layout);

        allowLocalPrefs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A CheckedTextView does not toggle itself when clicked, so the listener flips it
                // and then enables or disables the rows to match.
                allowLocalPrefs.setChecked(!allowLocalPrefs.isChecked());
                updatePrefs();
            }
        });
    }

    void loadPrefs() {
        // The switch comes from the stored pref_use_local flag, defaulting to false. The row
        // values come from helper methods that are given the manga.
        allowLocalPrefs.setChecked(mManga.params.getParam("pref_use_local", false));

        deleteReaded.setChecked(ApplicationEx.getPrefDeleteAfterReadChapter(mManga));
        downloadNew.setChecked(ApplicationEx.getPrefDownloadNewChapter(mManga));
        viewerKind.setItem(WatchActivity.getReaderKind(mManga));

        // The rows stay greyed out unless the switch is checked.
        updatePrefs();
    }

    void updatePrefs() {
        boolean val = allowLocalPrefs.isChecked();
        deleteReaded.setEnabled(val);
        downloadNew.setEnabled(val);
        viewerKind.setEnabled(val);
    }

    /**
     * Called from loadCtrls with the manga's own image file, and from onActivityResult with the
     * picked file; the callback puts the loaded bitmap into the cover view.
     */
    void reopenLogo(String link, String file) {
        factory.loadImageAsync(link, file, new ImageDownloader.OnImageLoadedListener() {
            public void imageLoaded(String uri, String bitmapLink, Bitmap imageBitmap) {
                Log.w(TAG, "set Bitmaps " + imageBitmap);
                cover.setImageBitmap(imageBitmap);
            }
        });
    }

    /**
     * Entry 0 is the app directory path. Each additional root gets the same parser/Uniq suffix. If
     * the manga's directory matches no entry exactly, it is appended and selected. Example: with
     * roots ["/sd2/"], parser directory "x" and Uniq "42", the entries are AppDir+"x/42/" and
     * "/sd2/x/42/", and a directory of "/sd2/x/42/" selects position 1. A directory of
     * "/other/42/" is added as entry 2 and selected.
     */
    void refreshMangaDir() {
        int pos = 0;
        mDirsAdapter.clear();
        mDirsAdapter.add(ApplicationEx.AppDir + mParser.getDirectoryName() + "/" + mManga.Uniq + "/");
        for (int i = 0; i < ApplicationEx.AdditionalDirs.size(); i++) {
            String dir = ApplicationEx.AdditionalDirs.get(i);
            dir = GlobalLinksUtils.addPathSlash(dir)
                    + mParser.getDirectoryName() + "/" + mManga.Uniq + "/";
            mDirsAdapter.add(dir);
            // A prefix match only sets pos. If the directory is not an exact entry, the append
            // below overrides pos with the appended entry's position.
            if (mManga.Directory.startsWith(dir))
                pos = i + 1;
        }

        if (mDirsAdapter.getPosition(mManga.Directory) < 0) {
            mDirsAdapter.add(mManga.Directory);
            pos = mDirsAdapter.getCount() - 1;
        }

        mDirsAdapter.notifyDataSetChanged();
        // The selection fires the directory listener; because it picks the current directory,
        // newMangaDir stays null.
        directory.setSelection(pos);
    }

    /**
     * Re-selecting the current directory resets newMangaDir to null, which cancels any earlier
     * pick.
     */
    private void setMangaDir(String newDir) {
        newMangaDir = null;
        if (!mManga.Directory.equals(newDir)) {
            newMangaDir = newDir;
        }
    }

    /**
     * mManga is set directly on the new instance, so it is null if the system recreates the
     * fragment, and onCreateView then closes the dialog.
     */
    public static void showEditMangaDialog(FragmentActivity context, MangaItem manga) {
        EditFragment dialog = new EditFragment();
        dialog.mManga = manga;
        dialog.show(context.getSupportFragmentManager(), TAG);
    }

    interface OnSaverListener {
        public void start();
        public void finish(Boolean result);
    }

    private MangaSaverAsyncTask saverTask;
    /**
     * The task is a static class, so it holds no implicit reference to the fragment and reports
     * back only through the listener. The pending values are copied when it is built, so spinner
     * changes made during a save do not affect it.
     */
    private static class MangaSaverAsyncTask extends AsyncTaskEx<String, Void, Boolean> {
        ApplicationEx app;
        final MangaItem mManga;
        final String newMangaDir;
        final String newCoverFile;
        final Boolean newReadDir;
        final Integer newStatus;
        OnSaverListener onSaverListener;
        public MangaSaverAsyncTask(ApplicationEx app, MangaItem manga, String newMangaDir,
                                   String newCoverFile, Boolean newReadDir, Integer newStatus,
                                   OnSaverListener onSaverListener) {
            this.app = app;
            this.mManga = manga;
            this.newMangaDir = newMangaDir;
            this.newCoverFile = newCoverFile;
            this.newReadDir = newReadDir;
            this.newStatus = newStatus;
            this.onSaverListener = onSaverListener;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            onSaverListener.start();
            app.removeFromCache("file://" + mManga.getImageFile());
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Status and direction are applied only when they changed.
            if (newStatus != null)
                mManga.setStatus(newStatus);
            if (newReadDir != null)
                mManga.setReadingIsRightToLeft(newReadDir);

            // Chapter store dirs are rewritten by plain text replacement of the old manga
            // directory, after the files move and before the manga directory changes, so every
            // path points at the new place.
            if (newMangaDir != null) {
                Log.i(TAG, "ChangeMangaDir " + mManga.Directory + " -> " + newMangaDir);
                String srcDir = mManga.Directory;
                GlobalFilesUtils.move(srcDir, newMangaDir, null);
                // A file that could not be copied stays behind, and with it the old directory.
                if (new File(srcDir).exists())
                    return false;
                // The replace still sees the old mManga.Directory. For example, with "/a/m/"
                // moving to "/b/m/", a chapter in "/a/m/ch1/" becomes "/b/m/ch1/".
                for (BaseChapterItem chItem : mManga.Chapters) {
                    chItem.setStoreDir(chItem.storeDir.replace(mManga.Directory, newMangaDir));
                }
                mManga.setDirectory(newMangaDir);
            }
            // The cover is copied only when the picked file is not already the manga's image file.
            // The cached copy under CoversDir is then deleted so the new file is read in its
            // place.
            if (newCoverFile != null && !newCoverFile.equals(mManga.getImageFile())) {
                GlobalFilesUtils.copyFile(newCoverFile, mManga.getImageFile(), true, null);

                String file = "file://" + mManga.getImageFile();
                file = ImageCache.getImageCachedFilename(app, ApplicationEx.CoversDir, file);
                File f = new File(file);
                if (f.exists())
                    f.delete();
            }

            // The whole manga item is written to the database, including the text and preference
            // changes made in the OK listener.
            app.DBAdapter.insertManga(mManga);

            return true;
        }

        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The global manga entry is updated after every completion, including a failed
            // directory move.
            app.globalData.setManga(mManga, '\0');
            // The toast shows for a directory move, with the fail message when the move failed.
            if (newMangaDir != null && result != null)
                Toast.makeText(app.getApplicationContext(), result
                        ? R.string.msg_move_folder_complete
                        : R.string.msg_move_folder_fail, Toast.LENGTH_LONG).show();
            onSaverListener.finish(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancel is treated like a failure: the loading view is hidden and the dialog stays
            // open.
            onSaverListener.finish(false);
        }
    }

    /**
     * params[0] is the image URL and params[1] is the target file. The request carries the manga
     * page as its Referer, and the bitmap is opened only when the download reported more than zero
     * bytes.
     */
    private class MangaCoverLoaderAsyncTask extends AsyncTaskEx<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            DebugUtils.Logging(Log.VERBOSE, TAG, "RefreshingAsyncTask_doInBackground");

            long len = ImageDownloader.downloadAndSaveFile(params[0], params[1], new ImageDownloader.OnHttpHeaderSet() {
                public void setHttpProperty(HttpURLConnection httpConnection) {
                    if (mManga != null && httpConnection != null)
                        httpConnection.addRequestProperty("Referer", mManga.MangaLink);

                }
            });
            Bitmap result = null;
            if (len > 0) {
                result = ImageDownloader.openBitmapFromUri(params[1], 1, true);
            }
            System.gc();
            return result;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                // A null result leaves the cover view unchanged.
                cover.setImageBitmap(result);
            }
        }
    }

    /**
     * Searches by title on app.ParserContent. A null result and an empty result get different
     * toasts; otherwise the user picks one match from a list.
     */
    private class MangaContentLoaderAsyncTask extends AsyncTaskEx<String, Void, ArrayList<MangaItem>> {
        View loading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = contentView.findViewById(R.id.view_loading);
            if (loading != null)
                loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            return app.ParserContent.GetSearchMangas(params[0]);
        }

        protected void onPostExecute(final ArrayList<MangaItem> result) {
            super.onPostExecute(result);
            if (loading != null)
                loading.setVisibility(View.GONE);

            if (result == null) {
                Toast.makeText(app, "Can't load Manga description!", Toast.LENGTH_SHORT).show();
            } else if (result.size() == 0) {
                Toast.makeText(app, "Can't found Manga description!", Toast.LENGTH_SHORT).show();
            } else {
                ArrayList<String> list = new ArrayList<String>();
                for (MangaItem m_item : result) {
                    // Each entry reads "Title [Author]" and keeps the order of result, so a
                    // clicked index maps straight back to its MangaItem.
                    list.add(String.format("%s [%s]", m_item.Title, m_item.Author));
                }
                CharSequence[] items = list.toArray(new CharSequence[list.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Set Manga Info");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        MangaItem m_item = result.get(item);
                        // Author and description are filled in only when empty, and genres only
                        // when the manga has none. Status is always overwritten on mManga
                        // directly, without updating the spinner or newStatus.
                        if (mManga.Author.trim().length() == 0) mManga.Author = m_item.Author;
                        if (mManga.Description.trim().length() == 0) mManga.Description = m_item.Description;
                        mManga.Status = m_item.Status;
                        author.setText(mManga.Author);
                        summary.setText(Html.fromHtml(mManga.Description));

                        // A new cover is fetched only when the match has a non-empty link that
                        // differs from the current one.
                        if (m_item.ImageLink.length() > 0
                                && !m_item.ImageLink.equals(mManga.ImageLink)) {
                            mManga.ImageLink = m_item.ImageLink;

                            MangaCoverLoaderAsyncTask loaderCover = new MangaCoverLoaderAsyncTask();
                            // The download targets the manga's own image file, so the cover file
                            // on disk is replaced right away rather than when OK is pressed.
                            loaderCover.execute(mManga.ImageLink, mManga.getImageFile());
                        }

                        if (mManga.GenreList.size() == 0)
                            mManga.setGenreLine(m_item.getGenreLine());
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        protected void onCancelled() {
            super.onCancelled();
            if (loading != null)
                loading.setVisibility(View.GONE);
        }
    }
}
