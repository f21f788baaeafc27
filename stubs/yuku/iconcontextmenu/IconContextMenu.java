// Stand-in for yuku's IconContextMenu (not served by any registry): a dialog listing the visible
// items of a menu resource with their icons; choosing one calls the listener with the item and the
// info object set on the menu.
package yuku.iconcontextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates the menu resource once, in the constructor, into a menu taken from a PopupMenu; each
 * show() then builds a new cancelable dialog that draws every listed item as its title with its
 * icon scaled to 32 dp on the left, and hands the listener the info value held when show() ran, so
 * a later setInfo leaves an open dialog unchanged.
 */
public class IconContextMenu {

    public interface IconContextItemSelectedListener {
        void onIconContextItemSelected(MenuItem item, Object info);
    }

    private final Activity mActivity;
    private final Menu mMenu;
    private Object mInfo;
    private IconContextItemSelectedListener mListener;

    public IconContextMenu(Activity activity, int menuId) {
        mActivity = activity;
        // PopupMenu is the public way to get an empty framework Menu to inflate into.
        mMenu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.getMenuInflater().inflate(menuId, mMenu);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setInfo(Object info) {
        mInfo = info;
    }

    public Object getInfo() {
        return mInfo;
    }

    public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
        mListener = listener;
    }

    /** Shows the menu's visible and enabled items, in menu order, as a dialog list. */
    public void show() {
        final List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            if (item.isVisible() && item.isEnabled())
                items.add(item);
        }
        final Object info = mInfo;
        new AlertDialog.Builder(mActivity)
                .setAdapter(new ItemsAdapter(mActivity, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mListener != null)
                            mListener.onIconContextItemSelected(items.get(which), info);
                    }
                })
                .setCancelable(true)
                .show();
    }

    private static class ItemsAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<MenuItem> mItems;
        private final int mIconSize;
        private final int mPadding;

        ItemsAdapter(Context context, List<MenuItem> items) {
            mContext = context;
            mItems = items;
            float density = context.getResources().getDisplayMetrics().density;
            mIconSize = (int) (32 * density);
            mPadding = (int) (12 * density);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) View.inflate(mContext, android.R.layout.select_dialog_item, null);
            MenuItem item = mItems.get(position);
            text.setText(item.getTitle());
            Drawable icon = item.getIcon();
            if (icon != null)
                icon.setBounds(0, 0, mIconSize, mIconSize);
            text.setCompoundDrawables(icon, null, null, null);
            text.setCompoundDrawablePadding(mPadding);
            return text;
        }
    }
}
