/*
 * A vertical list AdapterView stacks adapter views top to bottom, scrolls them by an accumulated
 * pixel offset, flings with friction, and forwards horizontal drags and two-finger pinches on a
 * single child to a listener. Touch moves add to currentScreenOffset and request layout. onLayout
 * then takes the distance moved since the last pass, and redrawLayout drops off-screen children
 * into a reuse cache, inserts new ones at either end, positions them and picks the main item to
 * report. infoItems runs parallel to the children and maps each view to its adapter index and last
 * height. safeRemoveStart, safeRemoveItem and safeRemoveEnd bracket item removals so the top
 * position survives the adapter change.
 */
package org.welvovan.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.sonyericsson.zoom.LongPressZoomListener;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Children are the visible adapter items in index order from firstItemIndex to lastItemIndex, and
 * topItemOffset is how many pixels of the first child lie above the view's top edge.
 */
public class CustomListView extends AdapterView {
	
	
	static final String TAG = "CustomListView";
	
	/**
	 * Kept in the same order as the children: top insertions go to position 0 and bottom
	 * insertions are appended.
	 */
	ArrayList<InfoItem> infoItems  = new ArrayList<InfoItem>();
	
	/**
	 * Velocities are in pixels per millisecond; a fling ends below 0.5, each step's speed is
	 * capped at 3.0, and speed is multiplied by 0.85 every frame.
	 */
	private static final float VELOCITY_MIN_THRESHOLD = 0.5f;
	private static final float VELOCITY_MAX_THRESHOLD = 3.0f;
	private static final float FRICTION_FACTOR = 0.85f;
	private static final float DISTANCE_CONVERT_FACTOR = 0.85f;
	
	/**
	 * Values match AbsListView.OnScrollListener's idle, touch-scroll and fling states, so they can
	 * be handed straight to onScrollStateChanged.
	 */
	int SCROLL_STATE_IDLE = 0;
	int SCROLL_STATE_TOUCH_SCROLL = 1;
	int SCROLL_STATE_FLING = 2;
	private static final int UNIT_PIXELS_PER_MILLI = 1;
	private static final long REDRAW_DELAY_IN_MILLI = 25;
	private static final int ADD_VIEW_AT_TOP = 1;
	private static final int ADD_VIEW_AT_BOTTOM = 2;
	
	/**
	 * Set only while onLayout runs; scrollList and ACTION_MOVE ignore input meanwhile so the
	 * offsets are not changed mid-pass.
	 */
	private boolean isDrawing = false;
	
	int firstItemIndex = 0;
	int lastItemIndex = 0;
	int topItemOffset = 0;
	/**
	 * currentScreenOffset accumulates requested scrolling and prevScreenOffset holds its value at
	 * the last layout; their difference is the distance each pass applies.
	 */
	int currentScreenOffset = 0;
	int prevScreenOffset = 0;
	
	private float mStartX = 0;
	private float mStartY = 0;

	private boolean isProcessed = false;
	private float mVelocityX = 0;
	private float mVelocityY = 0;
	private Runnable mScrollingRunnable;
	private long mPrevTime = 0;

	/**
	 * Gap in pixels added after every child when stacking.
	 */
	private int itemOffset = 0;
	/**
	 * oldDist is the finger spacing at the previous pinch step; mid is the pinch midpoint taken
	 * when the pinch starts.
	 */
	private float oldDist = 1f;
	private final PointF mid = new PointF();
	
	View zoomChild;
	View dragChild;
	
	private int lastScrollMove;
	private Adapter mAdapter;
	/**
	 * Detached item views waiting to be handed back to the adapter as convertView.
	 */
	private final LinkedList<View> mViewCache = new LinkedList<View>();
	private View.OnTouchListener onTouchListener;
	private VelocityTracker mVelocityTracker;
	private OnChildEventListener onChildEventListener;
	/**
	 * Last index reported through onItemChanged; -1 until the first report.
	 */
	int currentMainItem = -1;
	private AbsListView.OnScrollListener onScrollListener;
	private OnItemChangeListener onItemChangeListener;
	boolean isScrolling;
	private boolean isZooming;
	
	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}

	@Override
	public void setSelection(int position) {	
	}
	
	@Override
	public View getSelectedView() {
		return null;
	}
	
	/**
	 * Linear search over the tracked items; returns null when that adapter index is not currently
	 * a child.
	 */
	public View getViewByIndex(int value) {
		View result = null;
		for (InfoItem item : infoItems) {
			if (item.index == value) {
				result = item.view;
				break;
			}
		}		
		
		return result;
	}

	public int getLastScrollMove() {
		return lastScrollMove;
	}
	
	public int getTopItemOffset() {
		return topItemOffset;
	}
	
	public void setTopItemOffset(int value) {
		topItemOffset = value;
	}
	
	public int getTopItemIndex() {
		return firstItemIndex;
	}

	/**
	 * Picks whichever of the first two children shows more pixels, and ties go to the first; for
	 * example visible heights 300 and 500 give firstItemIndex + 1. Returns -1 with no adapter or
	 * an empty one.
	 */
	public int getCurrentItem() {
		int result = -1;
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return result;
		}
		if (getChildCount() <= 1) {
			result = firstItemIndex;
		} else {
			View child1 = getChildAt(0);
			View child2 = getChildAt(1);
			int visibleHeight1 = getVisibleHeight(child1);
			int visibleHeight2 = getVisibleHeight(child2);
			if (visibleHeight1 >= visibleHeight2) {
				result = firstItemIndex;
			} else {
				result = firstItemIndex + 1;
			}
		}
		
		return result;
	}

	/**
	 * An offset of 0 puts the item's top at the view's top.
	 */
	public void setCurrentItem(int index) {
		setCurrentItem(index, 0);
	}
	
	/**
	 * The index range and offset are reset and the children removed here; the observer call then
	 * rebuilds children from that position. Without an adapter nothing changes.
	 */
	public void setCurrentItem(int index, int offset) {
		if (mAdapter != null) {
			firstItemIndex = index;
			lastItemIndex = index;
			topItemOffset = offset;
			removeAllViewsInLayout();
			// With no children left, insertListItems fills downward from the given index until the
			// height is covered, and every child is rebound.
			adapterDataSetObserver.onChanged();
		}
	}
	
	/**
	 * Drag dx values are fractions of the child's width, and zoom scale is relative to the
	 * previous pinch step.
	 */
	public interface OnChildEventListener {
		void onDragEvent(View child, MotionEvent event, float dx, float dy);
		void onZoomEvent(View child, MotionEvent event, float scale, PointF mid);
		void onZoomingEnd(View child, MotionEvent event);
		
	}

	/**
	 * onItemChanged fires only while a finger is scrolling and outside a safe-remove bracket;
	 * onItemNonVisible fires when removeChildView detaches an item.
	 */
	public interface OnItemChangeListener {
		void onItemChanged(int index);
		void onItemNonVisible(int index, View view);
	}
	
	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}
	
	@Override
	public void setAdapter(Adapter adapter) {
		// Setting the same adapter again does nothing; the observer moves from the old adapter to
		// the new one, and setting null clears the children without requesting layout.
		if (mAdapter != adapter) {
			if (mAdapter != null) {
				mAdapter.unregisterDataSetObserver(adapterDataSetObserver);
			}
			
			mAdapter = adapter;
			removeAllViewsInLayout();
			if (mAdapter != null) {
				mAdapter.registerDataSetObserver(adapterDataSetObserver);
				requestLayout();
			}
		}
	}
	

	@Override
	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		// The listener is stored instead of passed to super; onTouchEvent calls it first, ignores
		// its result and still processes the event itself.
		this.onTouchListener = onTouchListener;
		
	}
	
	public void setOnChildEventListener(OnChildEventListener listener) {
		this.onChildEventListener = listener;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		this.onItemChangeListener = listener;
	}
	
	/**
	 * This view is not an AbsListView, so the listener always receives null as its view argument.
	 */
	public final void setOnScrollListener(AbsListView.OnScrollListener l) {
		this.onScrollListener = l;
	}
	
	/**
	 * onChanged redraws synchronously, remeasuring and rebinding every child; onInvalidated drops
	 * all children and rebuilds on the next layout.
	 */
	private DataSetObserver adapterDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
				super.onChanged();
				redrawLayout(true,true);
		}
		
		@Override
		public void onInvalidated() {
			super.onInvalidated();
            removeAllViewsInLayout();
            requestLayout();			
		}
	};
	
	void setCurrentMainItem(int index) {
		
		// isScrolling is true only between ACTION_DOWN and lift-off or a second finger, so flings
		// and programmatic relayouts neither report nor update currentMainItem.
		if (!isScrolling) return;
		if (currentMainItem != index && !safeStarted) {
			currentMainItem = index;
			if (onItemChangeListener != null) {
				onItemChangeListener.onItemChanged(currentMainItem);
			}
		}
	}


	
	
	
	/**
	 * Removes the pending fling step; the velocities stay, but nothing reposts the runnable.
	 */
	public void stopFling() {
		isScrolling = false;
		if (mScrollingRunnable != null) 
			removeCallbacks(mScrollingRunnable);
	}

	public void removeAllViewsInLayout() {
		// Each child goes through removeChildView, so the listener hears onItemNonVisible and the
		// view is cached before super clears the layout.
		for (int i = getChildCount(); i >= 0; i--) {
			View view = getChildAt(i);
			removeChildView(view);				
		}
		
		super.removeAllViewsInLayout();
		
	}
	
	/**
	 * Only records the offset; it takes effect at the next layout pass, which this call does not
	 * request.
	 */
	public void scrollByOffset(int dy) { 
		currentScreenOffset += dy;
	}
	
	/**
	 * Positive offsets move content up. The int field takes the float sum truncated, so 10 + 2.7
	 * becomes 12.
	 */
	private void scrollList(float offset) {
		if (isDrawing) return;
		currentScreenOffset += offset;
		requestLayout();
	
		lastScrollMove = (int) offset;
		
		if (onScrollListener != null) {
			onScrollListener.onScroll(null, firstItemIndex, lastItemIndex-firstItemIndex, mAdapter.getCount());
		}
		
	}
	
	/**
	 * Applies the scroll accumulated since the last pass, first cancelling movement that would
	 * pass either end of the list.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (mAdapter != null) {
			isDrawing = true;
			int movedDistance = currentScreenOffset - prevScreenOffset;

			// At the first item, a move that would show space above it is dropped entirely by
			// syncing the offsets, and the top is pinned; for example offset 10 with a move of -30
			// gives no movement and offset 0.
			if (firstItemIndex == 0 && topItemOffset + movedDistance < 0) {
				prevScreenOffset = currentScreenOffset; 
				topItemOffset = 0;
			}
			
			// At the last item, a move that would lift the last child's bottom above the view's
			// bottom is cancelled rather than shortened; with height 800, bottom 820 and a move of
			// 40, 780 < 800 so nothing moves.
			if (movedDistance > 0 &&
				lastItemIndex == mAdapter.getCount()-1) {
				View child = getChildAt(getChildCount() - 1); 
				if (child.getBottom() - movedDistance < getHeight()) {
					prevScreenOffset = currentScreenOffset;
				}
			}
			redrawLayout(false,false);
			invalidate();
			// Syncing here makes the next pass see only new movement.
			prevScreenOffset = currentScreenOffset;
			isDrawing = false;
		}
	}
	/**
	 * Clamps the index range to the adapter, drops off-screen children, inserts new ones, lays
	 * them out, then chooses the main item to report.
	 */
	public void redrawLayout(boolean remeasure, boolean forceInvalidateViews) {
		boolean fromUpToDown = true;
		boolean invalidateViews = forceInvalidateViews;
		if (mAdapter == null) {
			// No adapter: reset to defaults
			firstItemIndex = lastItemIndex = 0;
			topItemOffset = 0;
		} else {
				int adapterCount = mAdapter.getCount();
				// When the adapter shrank below the shown range, layout runs bottom-up anchored on
				// the last valid item and every child is rebound.
				if (firstItemIndex >= adapterCount) {
					invalidateViews = true;
					fromUpToDown = false;
					lastItemIndex = firstItemIndex = adapterCount-1;
				} else if (lastItemIndex >= adapterCount) {
					invalidateViews = true;
					fromUpToDown = false;
					lastItemIndex = adapterCount-1;
				}
				removeNonVisibleViews();
		}
		
		insertListItems();		
		layoutItems(fromUpToDown,invalidateViews, remeasure);
		int childCount = getChildCount();
		
		if (childCount == 0) return;
		if (childCount == 1) {
			setCurrentMainItem(firstItemIndex);
		} else 
		if (firstItemIndex == lastItemIndex) {
			setCurrentMainItem(firstItemIndex);
		} else {
			View child = getChildAt(0);
			int currentMainItem = firstItemIndex;
			// If the top child is fully visible, it is the main item; otherwise the decision
			// compares visible parts.
			if (child.getTop() < 0) {
				// Top child is partly hidden, so compare visible parts
				float topVisibleHeight = child.getBottom()/(float) child.getHeight (); 
				child = getChildAt(getChildCount() - 1);
				currentMainItem = lastItemIndex;
				// If the last child fits on screen it becomes the main item; otherwise the top
				// child's visible fraction competes with the second child's. For example, a 400 px
				// top child with bottom 100 shows 0.25 and loses to a fully shown middle child at
				// 1.0.
				if (child.getBottom() > getHeight()) {
					child = getChildAt(1);
					currentMainItem = firstItemIndex + 1; 
					float bottomVisibleHeight;
					if (currentMainItem == lastItemIndex) {
						// When the second child is also the last, its fraction counts only its
						// on-screen part: top 100, height 800 in a 600 px view gives 0.625.
						bottomVisibleHeight = (getHeight() - child.getTop())/(float) child.getHeight (); 
						currentMainItem = lastItemIndex;
					} else {
						bottomVisibleHeight = child.getHeight()/(float) child.getHeight (); 
					}
					if (topVisibleHeight > bottomVisibleHeight) {
						currentMainItem = firstItemIndex;
					}
				}
				
			} 

			setCurrentMainItem(currentMainItem);
		}
		
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Removes children that the pending movement would push off screen and recycles them, keeping
	 * at least one child in the directional cases.
	 */
	private void removeNonVisibleViews() {

		int movedDistance = currentScreenOffset - prevScreenOffset;
		int childCount = getChildCount();
		int adapterCount = mAdapter == null ? 0 : mAdapter.getCount();
		
		// If the adapter now has fewer items than there are children, children are trimmed from
		// the end until the counts match, and the position resets to the very top.
		if (adapterCount < childCount) {
			while (adapterCount < childCount) {
				View child = getChildAt(childCount-1);
				removeChildView(child);
				childCount--;
				lastItemIndex--;
			}
			topItemOffset = 0;
			firstItemIndex = 0;
			lastItemIndex = 0;
			currentScreenOffset = 0;
			prevScreenOffset = 0;
		} else if (movedDistance > 0 && childCount > 1) {
			// Moving from up to down
			View child = getChildAt(0);
			// topItemOffset does not yet include this pass's movement. For example, offset 450,
			// child height 400 and gap 10 remove the child, leave 40 and advance firstItemIndex.
			while (child != null && topItemOffset > getMeasuredHeight(child)) {
				removeChildView(child);
				childCount--;
				topItemOffset -= getMeasuredHeight(child) + itemOffset;
				firstItemIndex++;
				if (childCount > 1)
					child = getChildAt(0);
				else child = null;
			}
		} else if (movedDistance < 0 && childCount > 1) {
			// Moving from down to up
			View child = getChildAt(childCount-1);
			// movedDistance is negative here, so with height 800 and a move of -50 every trailing
			// child whose top is below 750 goes.
			while (child != null && child.getTop() > (getHeight() + movedDistance)) {
				removeChildView(child); 
				childCount--;
				lastItemIndex--;
				if (childCount > 1)
					child = getChildAt(childCount-1);
				else child = null;
			}
		} else
			if (isZooming && getChildCount() > 1) {
				View firstChild = getChildAt(0);
				View lastChild = getChildAt(getChildCount() - 1);
				if (firstChild != zoomChild && firstChild.getBottom() < 0) {
					removeChildView(firstChild);
					topItemOffset -= getMeasuredHeight(firstChild) + itemOffset;
					firstItemIndex++;
				} 
					
				if (lastChild != zoomChild && lastChild.getTop() > getHeight()) {
					removeChildView(lastChild);
					lastItemIndex--;
				}
					
		}

		// Tracked items whose index now falls outside the range are detached and cached without an
		// onItemNonVisible call.
		for (int index = infoItems.size()-1; index >= 0; index--) {
			InfoItem	 item = infoItems.get(index);
			if (item.index < firstItemIndex || item.index > lastItemIndex) {
				infoItems.remove(item);

				removeViewInLayout(item.view);
				mViewCache.addLast(item.view);
			}
		}

	}
	

	/**
	 * Fills the screen from an empty state, or adds children at the end that the pending movement
	 * or a zoom will uncover.
	 */
	private void insertListItems() {

		int movedDistance = currentScreenOffset - prevScreenOffset;
		int childCount = getChildCount();
		if (mAdapter == null) {
			return;
		}
		if (childCount < 1) {
			int top = 0;
			int index = firstItemIndex < 0 ? 0 : firstItemIndex;
			// The first fill runs top-down from firstItemIndex until the view height is covered or
			// the adapter runs out.
			while (getHeight() > top &&
					index < mAdapter.getCount()) {				
					View newChild = mAdapter.getView(index, getCachedView(), this);
					addViewAndMeasure(newChild, ADD_VIEW_AT_BOTTOM, index);
					top += getMeasuredHeight(newChild) + itemOffset; 
					lastItemIndex = index;
					index++;
			}
		} else {

			if (isZooming || movedDistance > 0) {
					View child = getChildAt(getChildCount() - 1);
					int bottom = child.getBottom() + itemOffset;
					// Appends while the last child's bottom, after moving, would sit above the
					// view's bottom.
					while ((getHeight() + movedDistance) > bottom &&
							lastItemIndex < (mAdapter.getCount()-1)) {
						lastItemIndex++;
						View newChild = mAdapter.getView(lastItemIndex, getCachedView(), this);
						addViewAndMeasure(newChild, ADD_VIEW_AT_BOTTOM, lastItemIndex);
							bottom += getMeasuredHeight(newChild) + itemOffset;
					}
				}
				if (isZooming ||movedDistance < 0) {
					View child = getChildAt(0);
					int top = child.getTop() - itemOffset;
					// Each prepended child raises topItemOffset by its height plus gap, so the
					// existing children stay where they are when layoutItems places the first
					// child at -topItemOffset.
					while (top - movedDistance > 0 && firstItemIndex > 0) {
						firstItemIndex--;
						View newChild =  mAdapter.getView(firstItemIndex, getCachedView(), this);
						addViewAndMeasure(newChild, ADD_VIEW_AT_TOP, firstItemIndex);
						int childHeight = getMeasuredHeight(newChild) + itemOffset;
						topItemOffset += childHeight;
						top -= childHeight;
					}
					
				}
			}
		
	}
	
	private View getCachedView() {
		// Reuses the oldest cached view; null lets the adapter inflate a new one.
		return mViewCache.size() != 0 ? mViewCache.remove() : null;
	}

	private void addViewAndMeasure(View view, int where, int index) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
        view.setDrawingCacheEnabled(false);
        // Index 0 puts the view before the existing children and -1 appends it, keeping child
        // order equal to adapter order.
        addViewInLayout(view, where == ADD_VIEW_AT_TOP ? 0 : -1, layoutParams, true);
        final int itemWidth = getWidth();
        // OR-ing EXACTLY with the width builds an exact-width spec, while an unspecified height
        // lets the item pick its own.
        view.measure(MeasureSpec.EXACTLY | itemWidth, MeasureSpec.UNSPECIFIED);
        if (where == ADD_VIEW_AT_TOP) infoItems.add(0,new InfoItem(view, index));
        else infoItems.add(new InfoItem(view, index));
        
	}
	
	/**
	 * Adds the pending movement to topItemOffset, then positions every child either down from the
	 * top or up from the bottom, rebinding any whose index shifted.
	 */
	private void layoutItems(boolean fromUpToDown, boolean invalidateViews, boolean remeasure) { 

		if (mAdapter == null) return;
		final int layoutWidth = getWidth();
		final int ListHeight = getHeight();
		final int adapterCount = mAdapter.getCount();
		final int itemWidth = getWidth();
		int movedDistance = currentScreenOffset - prevScreenOffset;
		topItemOffset += movedDistance;
		// Top-down is used unless a bottom anchor was requested, and it is always used when the
		// list is exactly at its start.
		if (fromUpToDown || (firstItemIndex == 0 && topItemOffset == 0)) {
			int top = -topItemOffset;
			int index = firstItemIndex;

			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				InfoItem ii = getInfoForView(child);
				int measuredWidth = child.getMeasuredWidth();
				int height = getMeasuredHeight(child);
				int left = (layoutWidth - measuredWidth)/2;
				if (remeasure)
					child.measure(MeasureSpec.EXACTLY | itemWidth, MeasureSpec.EXACTLY | height);
				// When the partly hidden first child or the zoomed child changed height, the
				// position is shifted. For the first child the full delta keeps its bottom fixed,
				// so 400 to 460 moves its top up 60.
				if ((i == 0 && top < 0 || child == zoomChild) && ii.height != height) {
					int delta = height - ii.height;
					if (child == zoomChild && zoomChild != null) {
						float midY = (mid.y - child.getTop());
						// For the zoomed child, the delta is scaled by where the pinch midpoint
						// sits inside it, so the content under the fingers stays put; a delta of
						// 60 with midY 100 in a 400 px child shifts by 15.
						delta = (int) (delta * (midY /height));
						Log.i(TAG, "Mid.Y: " + delta + ", " + midY + ", " + height + ", " + (height-ii.height));
					}
					topItemOffset += delta;
					top -= delta;
				}
				child.layout(left, top, left + measuredWidth, top + height);
				if (!invalidateViews) {
					// Once one child's stored index disagrees with its position, this child and
					// every later one are rebound.
					if (ii.index != index) {
						invalidateViews = true;
						ii.index = index;
					}
				}
				if (invalidateViews && index < adapterCount) {
					// The child is passed as convertView so the adapter rebinds it in place; the
					// returned view is not used.
					mAdapter.getView(index, child, this);
				}
				// The stored height is the baseline for detecting the next size change.
				ii.height = getMeasuredHeight(child);
				top += ii.height + itemOffset;
				lastItemIndex = index;
				index++;
			}
			
		} else {

			// Bottom-up: the last child's bottom sits on the view's bottom, and topItemOffset ends
			// as minus the first child's top.
			int bottom = ListHeight;
			
			int index = lastItemIndex;
			for (int i = getChildCount() - 1; i >= 0; i--) {
				View child = getChildAt(i);
				InfoItem ii = getInfoForView(child);
				int measuredWidth = child.getMeasuredWidth();
				int height = getMeasuredHeight(child);
				int left = (layoutWidth - measuredWidth)/2;
				if (remeasure)
					child.measure(MeasureSpec.EXACTLY | itemWidth, MeasureSpec.EXACTLY | height);
				child.layout(left,bottom - height,left+measuredWidth,bottom);
				topItemOffset = height - bottom;
				
				if (!invalidateViews) {
					if (ii.index != index) {
						invalidateViews = true;
						ii.index = index;
					}
				}
				if (invalidateViews && index < adapterCount) {
					mAdapter.getView(index, child, this);
				}
				ii.height = getMeasuredHeight(child);
				bottom -= ii.height + itemOffset;
				firstItemIndex = index;
				index--;
			}
			
			
		}		
	} 

	/**
	 * The child is drawn either way; only the reported result becomes false when it has a drawing
	 * cache and vertical speed is at least 0.5 px/ms.
	 */
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result;
		
		Bitmap bitmap = child.getDrawingCache();
		if (bitmap != null && !(mVelocityY < VELOCITY_MIN_THRESHOLD && mVelocityY > -VELOCITY_MIN_THRESHOLD)) {
			super.drawChild(canvas, child, drawingTime);
			result = false;
		} else {
			result = super.drawChild(canvas, child, drawingTime);
		}
		return result;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (onTouchListener != null) {
			onTouchListener.onTouch(this, event);
		}
		if (getChildCount() == 0) return false;

		processTouch(event);
		return true;
	}
	
	/**
	 * Intercepting everything means children never receive touches, and all gestures go through
	 * processTouch.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	/**
	 * A negative direction asks about moving toward earlier items. The result is true except at an
	 * end whose edge child is fully inside the view. Needs at least one child.
	 */
	public boolean canScrollVerticallyEx(float direction) {
		boolean result = true;
		if (direction < 0) {
			if (firstItemIndex == 0) {
				View child = getChildAt(0);
				result = child.getTop() < 0;
			}
		} else {

			if (lastItemIndex == mAdapter.getCount()-1) {
				View child = getChildAt(getChildCount() - 1);
				result = child.getBottom() > getHeight();
			}
		}
		return result;
	}
	
	private void processTouch(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		float x = event.getX();
		float y = event.getY();
		
	 
	    switch (action) { //here we are processing all the different touch events

		// A new gesture stops any fling and starts tracking scroll and velocity from this point.
		case MotionEvent.ACTION_DOWN: {
			mVelocityX = 0;
			mVelocityY = 0;
			
	    	removeCallbacks(mScrollingRunnable);
	    	mVelocityTracker = VelocityTracker.obtain();
	    	mVelocityTracker.addMovement(event);
			mStartX = x;
			mStartY = y;
			isProcessed = false;
			isZooming = false;
			isScrolling = true;
			dragChild = null;
			zoomChild = null;
			break;

		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// Lifting a pinch ends the zoom with no fling.
			if (zoomChild != null) {
				endZooming(event);
			} else {
				// Unit 1 makes the tracker report pixels per millisecond, matching the thresholds.
				mVelocityTracker.computeCurrentVelocity(UNIT_PIXELS_PER_MILLI);
				mVelocityX = mVelocityTracker.getXVelocity();
				mVelocityY = mVelocityTracker.getYVelocity();
				mPrevTime = AnimationUtils.currentAnimationTimeMillis();
				
				if (mScrollingRunnable == null) {
					// Created once and reused; it reads the velocity fields each run, so a later
					// fling uses the new values.
					mScrollingRunnable = new Runnable() {
						
						@Override
						public void run() {
							long time = AnimationUtils.currentAnimationTimeMillis();
							if (Math.abs(mVelocityY) > 0) {
								float velocity = mVelocityY;
								if (Math.abs(velocity) > VELOCITY_MAX_THRESHOLD) {
									velocity = velocity < 0 ? -VELOCITY_MAX_THRESHOLD : VELOCITY_MAX_THRESHOLD;
								}
								// Distance is capped velocity times elapsed milliseconds times
								// 0.85; 2 px/ms over 25 ms gives 42.5 px, negated because a
								// downward fling moves content down.
								float dy = velocity * (time - mPrevTime) * DISTANCE_CONVERT_FACTOR;
								scrollList(-1*dy);
							} 
							
							if (onChildEventListener != null &&
								dragChild != null &&
								Math.abs(mVelocityX) > 0) {
								float velocity = mVelocityX;
								if (Math.abs(velocity) > VELOCITY_MAX_THRESHOLD) {
									velocity = velocity < 0 ? -VELOCITY_MAX_THRESHOLD : VELOCITY_MAX_THRESHOLD;
								}
								float dx = velocity * (time - mPrevTime) * DISTANCE_CONVERT_FACTOR;
								dx*=-1;
								// Converted to a fraction of the dragged child's width, like the
								// move-time drag events.
								dx = dx / dragChild.getWidth();

								onChildEventListener.onDragEvent(dragChild, null, dx, 0);
							}
							
							// Starting at 3.0, twelve frames of 0.85 friction bring speed to about
							// 0.43, under the 0.5 cutoff.
							mVelocityY *= FRICTION_FACTOR;
							mVelocityX *= FRICTION_FACTOR;
							Log.i(TAG, "Fling: " + mVelocityX +", " + mVelocityY);
							
							mPrevTime = time;
							if (Math.abs(mVelocityY) <= VELOCITY_MIN_THRESHOLD) mVelocityY = 0; 
							if (Math.abs(mVelocityX) <= VELOCITY_MIN_THRESHOLD) mVelocityX = 0; 
							if (Math.abs(mVelocityX) > VELOCITY_MIN_THRESHOLD ||
								Math.abs(mVelocityY) > VELOCITY_MIN_THRESHOLD) {
								postDelayed(this, REDRAW_DELAY_IN_MILLI);
							} else {
								setScrollState(SCROLL_STATE_IDLE);
							}
						}
					};
				};

				// A fling starts only if either component exceeds the minimum; otherwise the state
				// goes idle.
				if (Math.abs(mVelocityX) > VELOCITY_MIN_THRESHOLD ||
					Math.abs(mVelocityY) > VELOCITY_MIN_THRESHOLD) {
					Log.i(TAG, "StartFling: " + mVelocityX +", " + mVelocityY);
					setScrollState(SCROLL_STATE_FLING);
					post(mScrollingRunnable);
				} else {
					setScrollState(SCROLL_STATE_IDLE);
				}
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// Clearing this stops item-change reports while the fling coasts.
			isScrolling = false;
			break; 
		} case MotionEvent.ACTION_MOVE: {
			// Moves arriving during a layout pass are dropped.
			if (isProcessed || isDrawing) break;
			if (isZooming) {

				if (zoomChild != null && onChildEventListener != null) {
					float newDist = LongPressZoomListener.spacing(event);
					// Scale is 1 plus twice the change in spacing over the child's width; a 400 px
					// child with spacing grown by 20 gives 1.1.
					float scale = 1f + (2 * (newDist - oldDist)/zoomChild.getWidth());

					onChildEventListener.onZoomEvent(zoomChild, event, scale, mid);
					oldDist = newDist;
				}
				
			} else
			if (isScrolling) {
				mVelocityTracker.addMovement(event);
				setScrollState(SCROLL_STATE_TOUCH_SCROLL);
				// Scrolls by the finger's change since the last event, positive when the finger
				// moves up.
				scrollList(mStartY - y);
				dragChild = null;
				if (onChildEventListener != null) {
					// Only the child under the finger gets the horizontal drag, as a negated
					// fraction of its width.
					dragChild = getChildFromPoint(x, y);
				}
				if (dragChild != null) {
					float dx = (x - mStartX)/dragChild.getWidth();
					onChildEventListener.onDragEvent(dragChild, event, -dx, 0);
				}
				// Resetting the start point makes each move a delta from the previous event.
				mStartX = x;
				mStartY = y;
			} 
			

			break;
		}
		// A second finger turns the gesture into a pinch and stops scrolling for the rest of it.
		case MotionEvent.ACTION_POINTER_DOWN : {
			startZooming(event);
			isScrolling = false;
			break;
		}

		case MotionEvent.ACTION_POINTER_UP : {
			// A pointer count of 2 or less at this event means at most one finger remains.
			if (event.getPointerCount() <= 2) { // at most one finger stays on screen
				endZooming(event);
			}

			// Resetting the start point avoids a jump when the remaining finger moves.
			mStartX = x;
			mStartY = y;
	       break;
		}
			
		}
	}

	/**
	 * The listener hears only actual changes of state.
	 */
	void setScrollState(int value) {
		if (scrollState != value) {
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(null, value);
			}
			scrollState = value;
		}
	
	}
	int scrollState;
	/**
	 * The pinch applies to the child under the event's first pointer; if none is there, isZooming
	 * stays false and moves do nothing, because scrolling was already cleared.
	 */
	void startZooming(MotionEvent event) {
		oldDist = LongPressZoomListener.spacing(event);
		
		LongPressZoomListener.midPoint(mid, event);
		zoomChild = getChildFromPoint(event.getX(), event.getY());
		isZooming = zoomChild != null; 
		setScrollState(SCROLL_STATE_IDLE);
	}

	void endZooming(MotionEvent event) {
		if (onChildEventListener != null && zoomChild != null) {
			onChildEventListener.onZoomingEnd(zoomChild, event);
		}
		zoomChild = null;
		isZooming = false;
		// 1 is the neutral spacing used before the next pinch sets a real one.
		oldDist = 1;
	}

	/**
	 * Only the vertical position is compared; the first match wins, so on a shared edge the upper
	 * child is returned.
	 */
	View getChildFromPoint(float x, float y) {
		View result = null;
		for (int child = 0; child < getChildCount(); child++) {
			View view = getChildAt(child);
			if (view.getTop() <= y && view.getBottom() >= y) {
				result = view;
				break;
			}
		}
		
		return result;
	}

	
	InfoItem getInfoForView(View v) {
		InfoItem result = null;
		for (InfoItem ii : infoItems) {
			if (ii.view == v) {
				result = ii;
				break;
			}
		}
		return result;
	}

	/**
	 * Reports the item as no longer visible, then detaches the view and caches it for reuse.
	 */
	void removeChildView(View v) {
		
		for (InfoItem ii : infoItems) {
			if (ii.view == v) {
				infoItems.remove(ii);
				
				if (onItemChangeListener != null) {
					onItemChangeListener.onItemNonVisible(ii.index, v);
				}
				
				break;
			}
		}
		
		removeViewInLayout(v);
		mViewCache.addLast(v);	
	}
	
	/**
	 * safeStarted suppresses item-change reports; safeTopIndex and safeTopOffset hold the position
	 * to restore.
	 */
	boolean safeStarted;
	int safeTopIndex;
	int safeTopOffset;
	boolean changed;
	
	/**
	 * Call before one or more safeRemoveItem calls, and finish with safeRemoveEnd after the
	 * adapter reflects the removals.
	 */
	public void safeRemoveStart() {
		safeStarted = true;
		changed = false;
		safeTopIndex = getTopItemIndex();
		safeTopOffset = getTopItemOffset();
	}
	
	/**
	 * If no removals happened, the saved position is discarded; either way item-change callbacks
	 * are allowed again.
	 */
	public void safeRemoveEnd() {
		if (changed) {
			firstItemIndex = safeTopIndex;
			topItemOffset = safeTopOffset;
			// Clamping keeps the rebuilt range inside the smaller adapter.
			if (lastItemIndex >= mAdapter.getCount()) {
				lastItemIndex = mAdapter.getCount()-1;
			}
			redrawLayout(true, true);
		}
		safeStarted = false;
	}
	
	/**
	 * Shifts later tracked indices down one so they match the adapter after removal. The saved top
	 * index drops when at or above the removed index: top 5 becomes 4 whether item 3 or item 5 is
	 * removed.
	 */
	public void safeRemoveItem(int index) {
		changed = true;
		for (InfoItem item : infoItems) {
			if (item.index > index) item.index--;
		}
		if (safeTopIndex >= index) safeTopIndex--;
	}
	
	static int getMeasuredWidth(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		return lp != null && lp.height > 0 ? 
				lp.width : v.getMeasuredWidth();
	}
	
	/**
	 * A positive fixed layout height wins over the measured one; MATCH_PARENT and WRAP_CONTENT are
	 * negative, so they fall back. For example lp.height 300 yields 300.
	 */
	static int getMeasuredHeight(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		return lp != null && lp.height > 0 ? 
				lp.height : v.getMeasuredHeight();
	}
	
	/**
	 * Changing the gap redraws at once with remeasuring and rebinding.
	 */
	public void setItemOffset(int value) {
		itemOffset = value;
		adapterDataSetObserver.onChanged();
	}
	
	/**
	 * height is taken at creation and refreshed after each layout, so layoutItems can detect items
	 * that resized.
	 */
	static class InfoItem {
		
		public InfoItem(View v, int index) {
			view = v;
			this.index = index;
			height = getMeasuredHeight(v);
		}
		
		public View view;
		public int index;
		public int height;
		
	}

	/**
	 * Subtracts the parts above the top and below the bottom; a 400 px child at top -100 shows
	 * 300, and one ending at 700 in a 600 px view loses another 100.
	 */
	int getVisibleHeight(View child) {
		int result = getMeasuredHeight(child);
		int top = child.getTop();
		int bottom = child.getBottom();
		
		if (top < 0) {
			result += top;
		}
		if (bottom > getHeight()) {
			result += getHeight() - bottom;
		}
		
		return result;

	}
	
}
