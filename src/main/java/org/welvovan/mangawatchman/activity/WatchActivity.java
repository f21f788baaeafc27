/*
 * Shows one manga chapter in a reader fragment picked by preference, and turns keys, taps, flings
 * and menu actions into page, chapter, share and settings actions. onCreate reads the launch Uri.
 * With a manga id, a loader resolves the manga and chapter in the background, and onLoadFinished
 * passes them to the fragment. Without one, it builds a chapter from folder query parameters and
 * loads it on the first onResume through runAfterStart. Touches pass through touchListener into a
 * GestureDetector whose callbacks are this class. The static Pref fields are shared settings read
 * at the moment each event is handled.
 */
package org.welvovan.mangawatchman.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileNotFoundException;

import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.ShareUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.common.wrap.WrapMethods;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.fragments.BaseReaderFragment;
import org.welvovan.mangawatchman.fragments.BaseReaderPagesFragment;
import org.welvovan.mangawatchman.fragments.ReaderDualPagesFragment;
import org.welvovan.mangawatchman.fragments.ReaderFragment;
import org.welvovan.mangawatchman.fragments.ReaderPagesFragment;
import org.welvovan.mangawatchman.fragments.ReaderPagesV2Fragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.MangaAsyncLoader;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.sys.UriHelper;

public class WatchActivity extends ActionBarActivity 
implements LoaderManager.LoaderCallbacks<MangaAsyncLoader.WrapResult>,
	GestureDetector.OnGestureListener, 
	GestureDetector.OnDoubleTapListener{
	
	public static final String TAG = "WatchActivity";
	/**
	 * Item ids for the chapter menu entries added in code; onOptionsItemSelected maps both to
	 * readerFragment.nextChapter.
	 */
	private static final int MENU_CHAPTER_SHARE = 1001;
	private static final int MENU_CHAPTER_NEXT = 1003;
	private static final int MENU_CHAPTER_PREV = 1004;
	/**
	 * Dialog id handled by onCreateDialog and shown from the share menu item.
	 */
	private static final int SHARE_DIALOG = 512;
	/**
	 * Query parameter name; its presence in the launch Uri picks the loader path in onCreate over
	 * the folder path.
	 */
	public static final String KEY_MANGA_ID = "manga_id";
	
	/**
	 * Global reader settings. Key, tap and fling handlers read them on every event, so a changed
	 * value applies from the next event. PrefShowStatusBar and the reader kind are also read when
	 * the activity is set up.
	 */
	public static boolean PrefUseVolumeButtons = false;
	public static boolean PrefUseTapping = true;
	public static boolean PrefUseFlipping = true;
	public static boolean PrefUseTrackPad = true;
	public static boolean PrefUseArrowsButtons = false;
	public static boolean PrefToggleTapMode = false;
	public static boolean PrefAutoRotate = false;
    public static boolean PrefLandscapeOrientation = true;
    public static boolean PrefZoomCtrls = false;
    public static boolean PrefShowPageNum = false;
    public static boolean PrefLockScreenMode = true;
    public static boolean PrefShowStatusBar = false;
    public static String PrefBackgroundColor = "white";
    public static String PrefReadingDir = "left_to_right";
    /**
     * Recognised values are "pagination", "pagination_vert" and "pagination_dual"; any other value
     * makes onCreate use ReaderFragment.
     */
    public static String PrefReaderKind = "pagination";
    public static String PrefScaleMode = "fit_width";
    
    
    
	private GestureDetector mGestureDetector;
	/**
	 * Tap zone bounds set by initScreenVars. For example, a width of 1000 gives mFirstPartX 400
	 * and mThirdPartX 600, and a height of 800 gives mFirstPartY 320 and mThirdPartY 480.
	 */
	private int mScreenWidth;
	private int mFirstPartX;
	private int mThirdPartX;
	private int mFirstPartY;
	private int mThirdPartY;
    private ActionBar actionBar;
    /**
     * Starts false, so initActionBar hides the bar; a tap in the centre zone flips it.
     */
    private boolean mShowActionBar = false;

    /**
     * False for the vertical and dual readers, which turns off tap and fling page turning here;
     * key navigation in dispatchKeyEvent does not check it.
     */
    boolean allowNavigation = true;
    ApplicationEx mApp;
    

    /**
     * Set only on the folder path; it runs once from onResume and then clears itself.
     */
    Runnable runAfterStart;
    
    // параметры-интент	
	long chapterId;
	/**
	 * Parsed with Long.MAX_VALUE as the default, which is also the chapter id that readThisManga
	 * sends.
	 */
	long mangaId;
	String folder;
	String pages;
	String link;
	String title;
	int fileIndex;
	/**
	 * True after the first finger goes down, false after a cancel or a second finger, so a pinch
	 * is not taken as a tap in onSingleTapConfirmed.
	 */
	boolean allowTap;
	
	

	
	private BaseReaderFragment readerFragment; 
	
	/**
	 * Installed on the reader fragment; it records allowTap and hands every event to the gesture
	 * detector.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			// Masking the action lets ACTION_POINTER_DOWN from extra fingers match, since the raw
			// value also carries the pointer index.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN : 
					allowTap = true;
					break;

				case MotionEvent.ACTION_CANCEL :
				case MotionEvent.ACTION_POINTER_DOWN :
					allowTap = false;
					break;

				case MotionEvent.ACTION_UP:
			}
			
			mGestureDetector.onTouchEvent(event);

	    	// Consuming every event keeps the whole sequence coming here, which the detector needs
	    	// to recognise taps and flings.
	    	return true;
		}
	};
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Volume keys that are not used for page turning then change media volume instead of
		// ringer volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(savedInstanceState);
        
        
        // Fullscreen is set before the content is laid out; initScreenVars applies
        // PrefShowStatusBar again on each resume.
        if (!PrefShowStatusBar) {
            getWindow().setFlags(
            			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Window features must be requested before setContentView, otherwise Android throws. The
        // overlay lets the action bar show over the page without resizing it.
        if (AppUtils.isHoneycomb())
    			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        
        screenOrientation();
        setContentView(R.layout.watch);
        
        MangaItem manga = null;
        ChapterItem chapter = null;
        
        mApp = (ApplicationEx)getApplication();
        
        Intent intent = getIntent();
        
        // Created before initLoader, because initLoader calls onCreateLoader right away when no
        // loader exists, and that calls loadingViewer.begin().
        loadingViewer = new ViewHelper.LoadingViewer(this, R.id.view_loading);
        
        
        Uri uri = intent.getData();
        
        // Java asserts are off unless enabled, so a launch without data fails on the next line
        // instead.
        assert uri!=null;
        
        String strMangaId = uri.getQueryParameter(KEY_MANGA_ID);
        
        String chapterIdStr = uri.getQueryParameter("chapter_id"); 
        
    	this.title = uri.getQueryParameter("title");
        
        {
        	
        	if (strMangaId!=null) {
	    		
	    		{
	    			mangaId = GlobalTypeUtils.getLongDef(strMangaId, Long.MAX_VALUE);
	    			this.chapterId = GlobalTypeUtils.getLongDef(chapterIdStr, Long.MAX_VALUE);
	    			
		    		// Used here only to choose the reader kind and may be null. chapter stays null
		    		// on this path, so runAfterStart is not set and the loader supplies the
		    		// content.
		    		manga =	mApp.globalData.getMangaById(mangaId);
		    		
		    		
		    		getSupportLoaderManager().initLoader(0, null, this);
		    		
		    		  
	    		}
	        } 
        	
        	
    		else {
    			// Folder path: the chapter comes entirely from query parameters, and index
    			// defaults to -1 when missing or unparseable.
    			this.folder = uri.getQueryParameter("folder");
	            this.pages = uri.getQueryParameter("pages");
	            this.link = uri.getQueryParameter("link");
	            fileIndex = GlobalTypeUtils.getIntDef(uri.getQueryParameter("index"), -1);
	            
	            
		        chapter = new ChapterItem();
		        chapter.title = this.title;
		        chapter.storeDir = folder;
		        chapter.linkDir = link;
		        chapter.pageIndex = fileIndex;
		        chapter.setPages(pages);
		        
		        manga = new MangaItem();
		        manga.Title = title;
		        manga.parserId = ParserSDCard.ID;
		        
		        // Chapters opened this way always read left to right.
		        manga.ReadIsRightToLeft = false;
            }
        }
        
        

        String readerKind = getReaderKind(manga);
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (readerKind.equals("pagination")) {
        	allowNavigation = true;
        	ft.add(R.id.manga_actionbar_layout, readerFragment = new ReaderPagesFragment());
        }
        else if (readerKind.equals("pagination_vert")) {
        	allowNavigation = false;
        	ft.add(R.id.manga_actionbar_layout, readerFragment = new ReaderPagesV2Fragment());
        }
        else if (readerKind.equals("pagination_dual")) {
        	allowNavigation = false;
        	ft.add(R.id.manga_actionbar_layout, readerFragment = new ReaderDualPagesFragment());
        }
        else {
	        allowNavigation = true;
	        ft.add(R.id.manga_actionbar_layout, readerFragment = new ReaderFragment());
        }
        // commit is asynchronous, so the fragment is configured through the readerFragment
        // reference instead of waiting for it to attach.
        ft.commit();
        
        
        readerFragment.loadingViewer = loadingViewer;
        
        readerFragment.setOnTouchListener(touchListener);
        
        // Both are non-null only on the folder path.
        if (manga!=null && chapter!=null) 
        {
        	final MangaItem startManga = manga;
        	final ChapterItem startChapter = chapter;
        	
        	this.runAfterStart = new Runnable() {
				public void run() {
					loadManga(startManga, startChapter);
					// Cleared so that later resumes, for example after returning from settings, do
					// not load the chapter again.
					runAfterStart = null;
				}
			};
        }
        
        // Needs readerFragment already assigned, because it passes the action bar and touch
        // listener to it.
        initActionBar();
        mGestureDetector = new GestureDetector(this, this);
    }
    
    
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
    	super.onDestroy();
    	
    	System.gc();
    }
    
    
    
    
    /**
     * Shared end point for the deferred folder start and for onLoadFinished.
     */
    void loadManga(MangaItem manga, ChapterItem chapter) {
    	readerFragment.loadManga(manga, chapter);
    }
    
    
    
    
    
	/**
	 * Orientation and tap zones are worked out again on each resume, so Pref changes apply when
	 * the user comes back to the reader.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		screenOrientation();
        initScreenVars();
        
        if (runAfterStart!=null)
        	runAfterStart.run();
	}
	
	
	/**
	 * A non-empty "pref_viewer" param on the manga overrides PrefReaderKind; a null manga, or an
	 * empty or missing param, falls back to the global value.
	 */
	public static String getReaderKind(MangaItem manga) {
		String readerKind;
    	if (manga==null)
    		readerKind = PrefReaderKind;
    	else 
    	{
    		readerKind = manga.params.getParam("pref_viewer");					    		
    		if (GlobalStringUtils.isEmpty(readerKind))
    		{
    			readerKind = PrefReaderKind;
    		}
    	}
    	return readerKind;
	}
	
	
	/**
	 * Width and height usually swap on rotation, so the tap zones are recomputed before the
	 * fragment is told.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        initScreenVars();
        if (readerFragment!=null)
        	readerFragment.onConfigChanged();
	}

	
	
    void initActionBar() {
    	actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
        
        if (mShowActionBar)
        {
        	actionBar.show();
        }
        else {
        	actionBar.hide();
        }
        
        
        actionBar.setBackgroundDrawable(	getResources().getDrawable(R.drawable.actionbar_overlay_back));
        
        readerFragment.setOnTouchListener(touchListener);
        
        readerFragment.actionBar = this.actionBar;
	}
	/**
	 * The zones split each axis 40/20/40, and the middle band of both axes together is the centre
	 * zone. Keep-screen-on is only ever added here, never cleared.
	 */
	private void initScreenVars() {
		Display display = getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        int mScreenHeight = display.getHeight();
        mFirstPartX =  (int) (mScreenWidth * 0.4);
        mThirdPartX =  mScreenWidth - mFirstPartX;
        
        mFirstPartY =  (int) (mScreenHeight * 0.4);
        mThirdPartY =  mScreenHeight - mFirstPartY;
        

        if (PrefShowStatusBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        if(PrefLockScreenMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	}
	
    
    
    /**
     * With auto-rotate on and a specific orientation requested, it switches to sensor. Without
     * auto-rotate, it forces landscape or portrait if not already requested. It returns true only
     * when it forced an orientation and the display rotation does not already match; on SDK below
     * 8, rotation stays -1, so that case returns true.
     */
    private boolean screenOrientation() {
        Display display;
        int rotation = -1;
        int orientation = getRequestedOrientation();
        
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (AppUtils.getVersionSDK() >= 8) {
            rotation = WrapMethods.getRotation(display);
        }
        if (PrefAutoRotate && orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            
        } else if (!PrefAutoRotate) {
            if (PrefLandscapeOrientation) {
                if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270;
                }
            } else {
                if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180;
                }
            }
        }
        return false;
    }
    
    
    
    /**
     * DPAD and volume key codes never reach super. They turn a page on key down when their setting
     * is on, and otherwise return false. Every other key goes to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	
    	boolean result = false;
    	
    	int i = event.getKeyCode();
        switch (i) {
        // Volume & Arrow navigation
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (PrefUseTrackPad && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Right arrow moves forward and left arrow moves back.
                readerFragment.nextPage((i == KeyEvent.KEYCODE_DPAD_RIGHT));
                result = true;
            }
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (PrefUseVolumeButtons && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Volume down moves forward and volume up moves back.
                readerFragment.nextPage(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN);
                result = true;
            }
            break;
        default:
        	result = super.dispatchKeyEvent(event);
    	}
        
        return result;
    	
    }
    
    
    
    
    
    
	/**
	 * Only called when AppUtils.UpToHoneycomb is set, which is why the NewApi lint check is
	 * suppressed.
	 */
	@SuppressLint("NewApi") public static class WrapFunction11 {
		public static void wrapShowAsAction(MenuItem mi, int icon) {
			mi.setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
    
    
    @Override
	protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
    	// SHARE_DIALOG is the only id built here; any other id returns null.
    	switch (id) {
		case SHARE_DIALOG:{
			final CharSequence[] items = {	getString(R.string.dialog_share_message),
											getString(R.string.dialog_share_page)	}; // 2 пункта

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_share_title));
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // Item 0 shares the current chapter's title and link as text. Item 1 writes
			        // the current page bitmap to watch.jpg in the cache dir, overwriting any
			        // earlier one, and shares it as a file Uri.
			        if (item ==0)
			        {
			        	ShareUtils.ShareMessage(WatchActivity.this, 
			        					getString(R.string.title_share),
			        					"",
			        					readerFragment.currentChapter.title + " " + readerFragment.currentChapter.linkDir, 
			        					PrefsStoreHelper.PrefSocialTag);
			        }
			        else  if (item == 1)
			        {
			        	String filePath = ApplicationEx.CacheDir+"watch.jpg";
			        	
						try {
							ImageDownloader.saveBitmap(readerFragment.getBitmapPage(), filePath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "Can't share this page!", Toast.LENGTH_LONG).show();
							// Stops before sharing, because the file was not written.
							return;
						}
			        	
			        	ShareUtils.ShareThisScreen(WatchActivity.this,
                           	 				"file://"+filePath,
                           	 				getString(R.string.title_share),
                           	 				"",
                           	 				readerFragment.currentChapter.title + " " + readerFragment.currentChapter.linkDir);
			        }
			    }
			});
			dialog = builder.create();
		}
		break;
    	}
    	return dialog;
    }
    
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();       
        
		inflater.inflate(R.menu.watch_menu, menu);

		// Previous and next chapter items are added only on this path; on others the menu holds
		// just the inflated items.
		if (AppUtils.UpToHoneycomb) {
			WrapFunction11.wrapShowAsAction(menu.add(0, MENU_CHAPTER_PREV, 0, getString(R.string.menu_prev_chapter)), R.drawable.ic_prev_chapter);
			WrapFunction11.wrapShowAsAction(menu.add(0, MENU_CHAPTER_NEXT, 0, getString(R.string.menu_next_chapter)), R.drawable.ic_next_chapter);
		}
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		int id = item.getItemId();
		switch (id) {
			case MENU_CHAPTER_PREV:
			case MENU_CHAPTER_NEXT:{
				// Either direction opens the new chapter at its first page.
				readerFragment.nextChapter(id==MENU_CHAPTER_NEXT, BaseReaderFragment.ChangeChapterRule.toFirstPage);
			}
			break;
			case android.R.id.home: {
				finish();
			}
			break;
			case R.id.mi_share:{
				showDialog(SHARE_DIALOG);
			}
			break;
			case R.id.mi_refresh_page:{
				readerFragment.refreshPage();
			}
			break;
			case R.id.mi_settings_watch:{
				Intent i = new Intent();
				i.setClass(getApplicationContext(), SettingsActivity.class);
				startActivity(i);
			}
			break;
	
			default:
			    result = super.onOptionsItemSelected(item);	
			}
		return result;
	}
	
	
	//// Gesture Listener
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		// Flings turn pages only in readers that are not BaseReaderPagesFragment, and only when
		// navigation and flipping are on.
		if (allowNavigation && PrefUseFlipping  && !(readerFragment instanceof BaseReaderPagesFragment))
		{
	    	int swipeMinDistance = 70;
	        float e1X = e1.getX();
	        float e2X = e2.getX();
	        
	        float screenChangeDistance = Math.abs(e2X - e1X);
		    
	        // horizontal swipe that was not used for panning turns the page
	        if (readerFragment.zoomView !=  null && (!readerFragment.zoomView.zoomControl.ChangedPanX)
	        		&& screenChangeDistance>swipeMinDistance
	        				)
	        {
	        	// Leftward movement counts as forward. For example, e1X 500 and e2X 300 give a
	        	// distance of 200, which is over the 70 px minimum, so the page turns forward if
	        	// the vertical movement is under 200.
	        	boolean IsForward = (e1X>e2X);

				if (screenChangeDistance > Math.abs(e2.getY() - e1.getY())) {
	                readerFragment.nextPage(IsForward);
				}
	        }
		}
		// Returns true even when no page is turned.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * The if on allowTap guards the whole following block. With no zoom view, the zone checks run
	 * even when PrefUseTapping is off; the centre toggle never checks PrefUseTapping.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		
		boolean result = false;
		
		float x = e.getX();
		float y = e.getY();
		
		if (allowTap)
		
	    if (readerFragment.zoomView ==  null ||   (PrefUseTapping && (!readerFragment.zoomView.zoomControl.ChangedPanX && !readerFragment.zoomView.zoomControl.ChangedPanY) )) {

	    	// срабатывают условия тэпа
	    	
			if (x > mFirstPartX && x < mThirdPartX && y > mFirstPartY	&& y < mThirdPartY) 
			{
		        // это центр
				
				mShowActionBar = ! mShowActionBar;
		        if (mShowActionBar)
		        {
		        	actionBar.show();
		        }
		        else {
		        	actionBar.hide();
		        }
			} 
			else 
			{	
	        	// On a 1000x800 screen, a tap at (200,400) is left of centre and goes back a page.
	        	// A tap at (500,100) does nothing in normal mode, but in toggle mode its y of 100
	        	// is at most 320, so it goes back.
	        	if (allowNavigation && PrefUseTapping) {

		    		if (PrefToggleTapMode) {
	    				if (y <= mFirstPartY) {
	    		    		readerFragment.nextPage(false); 
	        		} else if (y >= mThirdPartY) {
	        			readerFragment.nextPage(true); 
	            	}
        		} 
        		else if (x >= 0 && x <= mFirstPartX) 
        		{
        			readerFragment.nextPage(false);
	            } 
        		else if (x >= mThirdPartX && x <= mScreenWidth) {
	    			readerFragment.nextPage(true);
	            }
	    	}
	            
	        } 
			

			// Reached whenever the tap conditions hold, even if no zone matched, so the tap is
			// consumed either way.
			result = true;
	    } 
		return result;
	}
	

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	/**
	 * start params for new the activity
	 * 
	 * @param index
	 * @param folder
	 * @param pages
	 * @param title
	 * @param link
	 * @param readDir
	 */
	public static void ShowWatchChapter(Activity activity, int index, String folder, String pages, String title, String link, boolean readDir) {
		// Builds a Uri from the folder details and starts this activity with ACTION_VIEW.
		Log.d(TAG, "ShowWatchChapter.long");
		
        Uri data = UriHelper.makeReadMangaUri(folder, pages, link, index, title);
              
        Intent i = new Intent(android.content.Intent.ACTION_VIEW, data);
        activity.startActivity(i);

	}
	public static void readThisChapter(Activity activity, MangaItem manga, ChapterItem chapter)
	{
        Uri data = UriHelper.makeReadMangaUri(manga.id, chapter.id, chapter.title);
              
        Intent i = new Intent(android.content.Intent.ACTION_VIEW, data);
        activity.startActivity(i);
	}
	
	
	public static void readThisManga(Activity activity, MangaItem manga)
	{
        // Long.MAX_VALUE as the chapter id leaves the choice of chapter to the loader; if it finds
        // none, onLoadFinished shows "No unread chapters!" and closes.
        Uri data = UriHelper.makeReadMangaUri(manga.id, Long.MAX_VALUE, manga.Title);
              
        Intent i = new Intent(android.content.Intent.ACTION_VIEW, data);
        activity.startActivity(i);
	}

	
	/**
	 * Shows the loading view and builds the loader from the ids parsed in onCreate.
	 */
	@Override
	public Loader<MangaAsyncLoader.WrapResult> onCreateLoader(int id, Bundle args) {
		
		loadingViewer.begin();
		return new MangaAsyncLoader(this, mApp, mangaId, chapterId);
	}

	ViewHelper.LoadingViewer loadingViewer;
	
	@Override
	public void onLoadFinished(Loader<MangaAsyncLoader.WrapResult> loader, MangaAsyncLoader.WrapResult data) {
		
		
		// A null chapter means nothing could be opened, so the activity closes instead of showing
		// an empty reader.
		if (data.chapter==null) {
	      		Toast.makeText(mApp.getApplicationContext(), "No unread chapters!", Toast.LENGTH_LONG).show();
	      		this.finish();
		} else 
		{
	    	
	    	// A failure while hiding the loading view is only logged, so the chapter still loads.
	    	try {
	    		loadingViewer.end();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	loadManga(data.manga, data.chapter);
		}
	}

	@Override
	public void onLoaderReset(Loader<MangaAsyncLoader.WrapResult> loader) {
	}

	
	
	
	
	
	
}
