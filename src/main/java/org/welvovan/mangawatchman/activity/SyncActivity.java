package org.welvovan.mangawatchman.activity;

/**
 * The MangaWatcher Sync account screen as opened from the main menu; it is AccountActivity.
 */
public class SyncActivity extends AccountActivity {
}
