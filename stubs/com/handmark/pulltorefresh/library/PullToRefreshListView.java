// Stand-in for Android-PullToRefresh's PullToRefreshListView (old 1.x API, not served by any
// registry): PullToRefreshBase over a ListView (android.R.id.list) that can be pulled while it
// shows its first row at the top.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = mRefreshableView;
        if (list.getCount() == 0 || list.getChildCount() == 0)
            return true;
        View first = list.getChildAt(0);
        return list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop();
    }
}
