/*
 * Shows the user's granted achievements as a grid of tiles, and tapping a tile opens the
 * GrantBadgeFragment dialog for that achievement. onCreateView filters the application's
 * achievementHelper list down to granted entries, wraps each one and binds the list to an
 * AchieveAdapter. Tile size depends on the grid's measured width, so it is computed after layout
 * by a one-shot global-layout listener that calls LibraryFragment.onGridLayout. The same listener
 * is registered again on every configuration change. BadgesAdapter renders the same wrappers with
 * the book tile layout.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.achieves.BaseAchievement;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class AchievesFragment extends Fragment {

    private AchieveAdapter adapter;
    Activity activity;
    ApplicationEx app;
    View contentView;

    GridView grid;

    /**
     * Item type for both adapters here. switched starts out false and is never set in this code.
     */
    public static class WrapAchievement{
        public BaseAchievement achievement;
        public boolean switched;
        public WrapAchievement( BaseAchievement achievement ){
            this.achievement = achievement;
        }
    }

    /**
     * This list lives on the fragment instance. If the view is created again, onCreateView
     * clears it before adding the granted achievements.
     */
    private ArrayList<WrapAchievement> list = new ArrayList<WrapAchievement>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        activity = getActivity();
        app = (ApplicationEx)activity.getApplication();
        // Inflated with a null parent, so the layout's root parameters are not resolved against a
        // container.
        contentView = inflater.inflate(R.layout.achieves, null);

        list.clear();
        for ( BaseAchievement achievement : app.achievementHelper.achievements ){
            // Only granted achievements enter the list, so this grid never shows the not-granted
            // icon, even though ViewHolder can draw it.
            if (achievement.getGranted()){
                list.add( new WrapAchievement( achievement ) );
            }
        }

        assert contentView != null;
        grid = ((GridView)contentView.findViewById(R.id.gridview));
        adapter = new AchieveAdapter(getActivity(), list);

        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Looks the tile up by position in the adapter, which is backed by the same list
                // built above.
                AchievesFragment.WrapAchievement w = adapter.getItem(position);
                GrantBadgeFragment.showDialog(getActivity(), w.achievement,null);
            }
        });

        // The tile size cannot be computed here because the grid has not been measured yet. The
        // listener applies it after the first layout pass.
        calcGridLayout(grid, adapter);
        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Registers a fresh one-shot listener so tile size is recomputed once the grid has its new
        // dimensions.
        calcGridLayout(grid, adapter);
    }

    private void calcGridLayout(final GridView grid, final AchieveAdapter adapter){
        // The listener removes itself on its first call, so each registration resizes tiles
        // exactly once. Before Jelly Bean only the deprecated removal method exists.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The single value from onGridLayout becomes both width and height, so tiles are
                // square.
                adapter.setItemSize( LibraryFragment.onGridLayout( activity , grid));
            }
        });
    }

    /**
     * Caches a tile's child views in the view's tag so a recycled view can be rebound without
     * calling findViewById again.
     */
    public static class ViewHolder{
        public ImageView cover;
        public TextView text;
        public TextView summary;
        public RelativeLayout switcher;

        public ViewHolder(View view){
            cover = (ImageView)view.findViewById(R.id.achieve_image);
            text = (TextView)view.findViewById(R.id.achieve_title);
            summary = (TextView)view.findViewById(R.id.achieve_text);
            switcher = (RelativeLayout)view.findViewById(R.id.switcher);
        }

        public void setAchievement( BaseAchievement achievement ) {
            text.setText( achievement.title );
            // A tile layout without achieve_text gives a null summary, and this step is then
            // skipped.
            if (summary != null)
                summary.setText( achievement.summary );

            if (achievement.getGranted()) {
                cover.setImageResource(achievement.iconGranted);
            } else {
                cover.setImageResource(achievement.iconNotGranted);
            }

        }
    }

    public static class AchieveAdapter extends ArrayAdapter<WrapAchievement>{
        LayoutInflater inflater;
        /**
         * Every tile this adapter creates holds this same LayoutParams object. setItemSize can
         * therefore resize all tiles at once by mutating it and then calling notifyDataSetChanged.
         */
        AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

        public AchieveAdapter(Activity activity, ArrayList<WrapAchievement> list ){
            // The resource id is 0 because getView inflates its own layout and never relies on
            // ArrayAdapter's default view.
            super(activity, 0, list);
            inflater = activity.getLayoutInflater();
        }

        @Override
        public boolean isEnabled(int position){
            // Every tile is enabled, so any position triggers the item click listener.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WrapAchievement achieve = getItem(position);
            ViewHolder holder;

            // A new view is inflated only when there is no recycled one. Otherwise the holder
            // stored in the tag is reused and only the data is rebound.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.achieve_tile, null);
                holder = new ViewHolder(convertView);
                assert convertView != null;
                convertView.setLayoutParams( itemLayoutParams );
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.setAchievement( achieve.achievement );

            return convertView;
        }

        /**
         * The value is used for both dimensions. For example, 240 makes each tile 240 by 240.
         */
        public void setItemSize(int value){
            itemLayoutParams.width = value;
            itemLayoutParams.height = value;
            notifyDataSetChanged();
        }

    }

    /**
     * Follows the AchieveAdapter pattern but uses the book tile layout with
     * MangaShelveAdapter.ViewHolder, filling only the title and the cover icon.
     */
    public static class BadgesAdapter extends ArrayAdapter<WrapAchievement>{
        LayoutInflater inflater;
        AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

        public BadgesAdapter(Activity activity, ArrayList<WrapAchievement> list ){
            super(activity, 0, list);
            inflater = activity.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WrapAchievement achieve = getItem(position);
            MangaShelveAdapter.ViewHolder holder;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.book_tile, null);
                // The second argument is passed as null, so the holder is built from the view
                // alone.
                holder = new MangaShelveAdapter.ViewHolder(convertView, null );
                convertView.setTag(holder);
                convertView.setLayoutParams( itemLayoutParams );

            } else {
                holder = (MangaShelveAdapter.ViewHolder) convertView.getTag();
            }

            holder.titleText.setText( achieve.achievement.title );
            // The cover icon is chosen from the granted state, the same way
            // ViewHolder.setAchievement chooses it.
            if (achieve.achievement.getGranted()) {
                holder.coverImage.setImageResource(achieve.achievement.iconGranted);
            } else {
                holder.coverImage.setImageResource(achieve.achievement.iconNotGranted);
            }
            return convertView;
        }

        /**
         * Like AchieveAdapter.setItemSize, this resizes every tile through the shared LayoutParams
         * object.
         */
        public void setItemSize(int value){
            itemLayoutParams.width = value;
            itemLayoutParams.height = value;
            notifyDataSetChanged();
        }

    }


}
