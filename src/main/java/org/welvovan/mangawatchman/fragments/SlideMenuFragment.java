/*
 * Builds a sliding side menu as one sectioned list with two sections: six fixed navigation pages
 * under "library", and up to ten of the most recently read mangas under "last reading". Clicks are
 * routed by item kind: page and action items go to the registered OnSlideMenuClickListener, and
 * manga items open the reader or, on long press, the manga host screen. While resumed, the
 * fragment observes manga data changes and rebuilds the recent list. Pausing detaches the observer
 * and flushes the image fetcher cache. Each adapter highlights the item held in its current field,
 * which clicks and setSelectedById update.
 */
package org.welvovan.mangawatchman.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;
import org.welvovan.common.android.CategoryAdapter;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.GlobalDataHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.stat.MangaStatArray;

public class SlideMenuFragment extends ListFragment {

    ListView list;
    private SlideMenuAdapter pagesAdapter;
    private SlideMenuAdapter mangasAdapter;
    private OnSlideMenuClickListener listener;
    FragmentActivity activity;
    LayoutInflater inflater;
    View contentView;
    ImageFetcher imageFetcher;
    /**
     * Backing list handed to mangasAdapter, so fillMangas edits this list directly and then only
     * has to notify the adapter.
     */
    private ArrayList<SlideMenuItem> lastReadedMangas = new ArrayList<SlideMenuItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        this.inflater = inflater;
        contentView = inflater.inflate(R.layout.list, null);
        list = (ListView) contentView.findViewById(android.R.id.list);
        contentView = list;
        list.setDrawingCacheEnabled(false);

        // app must be set here before onResume and onPause, which both dereference it.
        app = (ApplicationEx) activity.getApplication();
        imageFetcher = app.getImageFetcher1(activity);

        // sectionAdapter is a field initializer, so it already exists here, and its header
        // inflation can use the inflater field assigned above.
        pagesAdapter = new SlideMenuAdapter(activity, imageFetcher, new ArrayList<SlideMenuItem>());
        sectionAdapter.addSection(activity.getString(R.string.library), pagesAdapter);
        fillPages(pagesAdapter, SlideMenuItem.SlideItemItemKind.page);
        // This section stays empty until onResume calls fillMangas.
        mangasAdapter = new SlideMenuAdapter(activity, imageFetcher, lastReadedMangas);
        sectionAdapter.addSection(app.getString(R.string.last_reading), mangasAdapter);
        list.setAdapter(sectionAdapter);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with onPause, which only flushes; the cache is closed when the view goes away.
        imageFetcher.closeCache();
    }

    CategoryAdapter sectionAdapter = new CategoryAdapter() {
        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            TextView result;
            // Item rows carry a ViewHolder tag, so the tag check keeps them from being reused as
            // header views.
            if (convertView == null || !(convertView.getTag() instanceof TextView)) {
                convertView = inflater.inflate(R.layout.slide_menu_section, null);
                result = ((TextView) convertView.findViewById(org.welvovan.mangawatchman.R.id.text_title));
                convertView.setTag(result);
            } else
                result = (TextView) convertView.getTag();
            result.setText(caption);

            return convertView;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position passed on to the listener is the row position in the combined list,
                // headers included, not the index inside pagesAdapter.
                SlideMenuItem item = (SlideMenuItem) adapterView.getItemAtPosition(i);
                // The whole switch sits behind this check, so without a listener even manga rows
                // do nothing.
                if (listener != null)
                    switch (item.kind) {
                        case page:
                            listener.onPageItemClick(item.id, i);
                            // Both adapters are notified, because the ListView observes
                            // sectionAdapter while the highlight is decided in
                            // pagesAdapter.getView.
                            pagesAdapter.current = item;
                            pagesAdapter.notifyDataSetChanged();
                            sectionAdapter.notifyDataSetChanged();
                            break;
                        case action:
                            listener.onActionItemClick(item.id, i);
                            break;
                        case manga:
                            WatchActivity.readThisManga(getActivity(), item.manga);
                            break;
                    }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                SlideMenuItem item = (SlideMenuItem) adapterView.getItemAtPosition(i);
                boolean result = false;
                // Only manga rows consume the long press, by returning true; every other kind
                // returns false and leaves the event unconsumed.
                if (listener != null)
                    switch (item.kind) {
                        case manga:
                            MangaHostActivity.openManga(getActivity(), item.manga.id, item.title, null);
                            result = true;
                            break;
                    }
                return result;
            }
        });
    }

    /**
     * Page ids equal their icon resource ids, so passing R.drawable.ic_search_white highlights the
     * Search row. An id with no match leaves the current selection unchanged.
     */
    public void setSelectedById(int id) {
        for (int i = 0; i < pagesAdapter.getCount(); i++) {
            SlideMenuItem item = pagesAdapter.getItem(i);
            if (item.id == id) {
                pagesAdapter.current = item;
                pagesAdapter.notifyDataSetChanged();
                sectionAdapter.notifyDataSetChanged();
                break;
            }
        }

    }

    /** The Observer of mangas change's to refresh menu Mangas lines. */
    private Observer mangasObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Only Syncer payloads are handled, and the cast assumes they carry MangaItem entries.
            if (o instanceof GlobalDataHelper.Syncer) {
                GlobalDataHelper.Syncer<MangaItem> syncer = (GlobalDataHelper.Syncer<MangaItem>) o;
                for (SlideMenuItem lastManga : lastReadedMangas) {
                    if (lastManga.manga != null && lastManga.manga.id == syncer.item.id) {
                        // The first entry with a matching id takes the changed part named by
                        // syncer.key. The list is then rebuilt so the order reflects any new
                        // LastRead.
                        lastManga.manga.assignPartial(syncer.item, syncer.key);
                        fillMangas(mangasAdapter);
                        // This break is required, because fillMangas clears the list being
                        // iterated; continuing the loop would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }                
            }
        }
    };

    private ApplicationEx app;

    @Override
    public void onResume() {
        super.onResume();
        // The observer is attached only while resumed, so this refill picks up changes made while
        // paused.
        app.globalData.mangasDataObservable1.addObserver(mangasObserver);
        fillMangas(mangasAdapter);
        // Lets image loads run again after onPause told them to stop early.
        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        app.globalData.mangasDataObservable1.deleteObserver(mangasObserver);
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    public void setOnMenuClickListener(OnSlideMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * The id given to both callbacks is the item's icon resource id, and position is the combined
     * list row.
     */
    public interface OnSlideMenuClickListener {
        void onPageItemClick(int id, int position);

        void onActionItemClick(int id, int position);
    }

    /**
     * The given kind is applied to all six rows. The first row, Library, becomes current, so it is
     * highlighted until another page is chosen.
     */
    void fillPages(SlideMenuAdapter adapter, SlideMenuItem.SlideItemItemKind kind) {
        adapter.clear();
        adapter.add(adapter.current = new SlideMenuItem(R.drawable.ic_home_white, getString(R.string.library), kind));
        adapter.add(new SlideMenuItem(R.drawable.ic_search_white, getString(R.string.search), kind));
        adapter.add(new SlideMenuItem(R.drawable.ic_recent_white, getString(R.string.recieve_update), kind));
        adapter.add(new SlideMenuItem(R.drawable.ic_catalogs_white, getString(R.string.catalogs), kind));
        adapter.add(new SlideMenuItem(R.drawable.ic_download_white, getString(R.string.download_queue), kind));
        adapter.add(new SlideMenuItem(R.drawable.ic_settings_white, getString(R.string.settings), kind));
        adapter.notifyDataSetChanged();
    }


    /**
     * Fills lastReadedMangas rather than the adapter argument, which works because mangasAdapter
     * wraps that list. Every entry from getPublicMangaList is cast to MangaItem.
     */
    private void fillMangas(SlideMenuAdapter adapter) {
        lastReadedMangas.clear();
        // getActivity must be non-null, so this runs only while the fragment is attached.
        final ApplicationEx app = (ApplicationEx) getActivity().getApplication();
        ArrayList<BaseMangaItem> list = new ArrayList<BaseMangaItem>();
        app.globalData.getPublicMangaList(list);
        Collections.sort(list, new Comparator<BaseMangaItem>() {
            @Override public int compare(BaseMangaItem m1, BaseMangaItem m2) {
                // Negating compareTo sorts newest LastRead first.
                return -((MangaItem) m1).LastRead.compareTo(((MangaItem) m2).LastRead);
            }
        });
        // Keeps at most ten entries: with 15 mangas the 10 newest are shown, and with 3 all 3 are
        // shown.
        for (int i = 0; i < 10 && i < list.size(); i++) {
            MangaItem manga = (MangaItem) list.get(i);
            lastReadedMangas.add(new SlideMenuItem(manga));
        }        
        adapter.notifyDataSetChanged();
    }

    /**
     * A row is either a fixed page or action built from an icon, or a manga entry. Manga rows
     * leave id and iconRes at zero.
     */
    static class SlideMenuItem {
        public int iconRes;
        public String title;
        public int id;
        public MangaItem manga;
        public SlideItemItemKind kind;

        public SlideMenuItem(int image, String title, SlideItemItemKind kind) {
            // The icon resource doubles as the id that setSelectedById and the listener use.
            id = image;
            iconRes = image;
            this.title = title;
            this.kind = kind;
        }

        public SlideMenuItem(MangaItem manga) {
            this.manga = manga;
            this.title = manga.Title;
            kind = SlideItemItemKind.manga;
        }


        public enum SlideItemItemKind {
            page,
            action,
            manga
        }
    }

    /**
     * Renders both sections. Manga rows show a cover and today's reading time, and other rows show
     * their icon.
     */
    static class SlideMenuAdapter extends ArrayAdapter<SlideMenuItem> {

        ApplicationEx app;
        /**
         * One MangaStatArray is shared by all rows of this adapter and is repointed at each manga
         * as it is bound.
         */
        MangaStatArray statArray;
        LayoutInflater inflater;
        SlideMenuItem current;
        ImageFetcher imageFetcher;

        public SlideMenuAdapter(Context context, ImageFetcher fetcher, List<SlideMenuItem> items) {
            super(context, 0, items);
            this.app = ((ApplicationEx) context.getApplicationContext());
            imageFetcher = fetcher;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SlideMenuItem item = getItem(position);
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.slide_menu_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            if (item.kind == SlideMenuItem.SlideItemItemKind.manga) {
                // The stats object is created lazily on the first manga row, then reused by
                // swapping its manga and reloading on every bind.
                if (statArray == null)
                    statArray = new MangaStatArray(app, item.manga);
                else
                    statArray.manga = item.manga;
                statArray.load();
                // Covers load from the local image file through a file URI.
                imageFetcher.loadImage("file://" + item.manga.getImageFile(), holder.icon);
                // Today's statistic is truncated to int before it is formatted as a time length.
                holder.value.setText(AppUtils.getTimeLengthToString((int) statArray.getToday(), true, false));
            } else {
                holder.icon.setImageResource(item.iconRes);
                // Clears text a recycled manga row may still show.
                holder.value.setText("");
            }
            holder.title.setText(item.title);
            // Identity comparison: only the exact object stored in current is highlighted.
            convertView.setBackgroundResource(current == item ? R.color.sliding_menu_sel2 : R.drawable.sliding_item_back);
            return convertView;
        }
    }

    /**
     * Caches the three child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        final TextView title;
        final ImageView icon;
        final TextView value;

        public ViewHolder(View convertView) {
            title = (TextView) convertView.findViewById(R.id.text_title);
            value = (TextView) convertView.findViewById(R.id.text_value);
            icon = (ImageView) convertView.findViewById(R.id.image_icon);
        }
    }
}
