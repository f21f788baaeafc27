/*
 * Shows the info fragment for one manga. The manga comes from the database by the KEY_MANGA_ID
 * extra, or from the static GlobalManga when no id is given. addManga opens a manga that is not
 * yet stored through OpenMangaAsyncTask behind a progress dialog. startInfoActivity then puts the
 * result in GlobalManga and starts this activity, so that static field is the only handoff,
 * because the intent carries no manga.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.fragments.BaseMangaFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

public class MangaInfoActivity extends ActionBarActivity
{
    private static final int MANGA_ADD_ID = 1024;
    public static final String KEY_MANGA_ID = "mangaId";

    /**
     * Replaced outright by GlobalManga when no id extra is present.
     */
    private MangaItem manga = MangaItem.CreateMangaItem();

    public static MangaItem GlobalManga;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manga_info);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ApplicationEx mApp = (ApplicationEx) getApplication();

        Intent i = getIntent();
        // startInfoActivity never sets this extra, so activities it starts always take the
        // GlobalManga branch.
        manga.id = i.getLongExtra(KEY_MANGA_ID, Long.MAX_VALUE);
        if (manga.id != Long.MAX_VALUE)
        {
            Cursor c = mApp.DBAdapter.getMangaCursor(manga.id);
            try
            {
                // An empty cursor leaves the manga with only its id set; chapters are still loaded
                // below.
                if (c.moveToFirst())
                {
                    manga.loadDb(c, false);
                }
            }
            finally
            {
                // Runs even if loadDb throws, so the cursor is never left open.
                DBAdapter.closeCursor(c);
            }
            MangaItemHelper.loadChaptersDB(manga, mApp.DBAdapter, false);
        }
        else
        {
            // GlobalManga is null if nothing set it in this process, for example after the process
            // was recreated, so there is nothing to show.
            if(GlobalManga == null) {
                finish();
                return;
            }
            manga = GlobalManga;
        }
        actionBar.setTitle(manga.Title);

        BaseMangaFragment mInfoFragment = (BaseMangaFragment) getSupportFragmentManager().findFragmentByTag("fragm_info");
        // The layout must contain a fragment tagged fragm_info; a missing one would throw here.
        mInfoFragment.loadManga(manga);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    public static boolean addManga(final Activity activity, MangaItem manga)
    {
        final ApplicationEx app = (ApplicationEx) activity.getApplication();
        // An id other than Long.MAX_VALUE means the manga is already stored, so only a toast is
        // shown and false is returned; true means an open was started.
        if (manga.id != Long.MAX_VALUE)
        {
            Toast.makeText(app, "Manga \"" + manga.Title + "\" already installed", Toast.LENGTH_SHORT).show();
        }
        else
        {
            final ProgressDialog dialog = new ProgressDialog(activity);
            OpenMangaAsyncTask opener = new OpenMangaAsyncTask(app, new OpenMangaAsyncTask.IOpenProcessListener()
            {
                @Override
                public void onStart()
                {
                    dialog.setMessage("Open manga...");
                    dialog.show();
                }

                @Override
                public void onFinnish(MangaItem result, String cover)
                {
                    dialog.dismiss();
                    // On a null result the dialog is closed and nothing is opened.
                    if (result != null)
                    {
                        result.syncReaded();
                        startInfoActivity(activity, result, cover, MANGA_ADD_ID);
                    }
                }
            });
            opener.execute(manga);
            return true;
        }
        return false;
    }

    public static void startInfoActivity(Activity activity, MangaItem manga, String cover, int requestId)
    {
        // Must be set before the launch so that onCreate finds it; being static, the last call
        // wins if several launches overlap.
        GlobalManga = manga;
        Intent intent = new Intent(activity.getApplicationContext(), MangaInfoActivity.class);
        // These cache extras are not read by this class's onCreate.
        intent.putExtra("cache_logo", cover);
        intent.putExtra("cache_save", false);
        intent.putExtra("cache_add", true);
        activity.startActivityForResult(intent, requestId);
    }

}
