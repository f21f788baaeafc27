/*
 * Shows manga rows with a cover, title, author, source and new-chapter badge, and filters and
 * sorts them through one lazily created filter. The genre set and sort flag live on that filter,
 * so addGenre, removeGenre and setSortAlphabetical only change how the next filter call works.
 * Filtering reads the public mangas list, matches text and genres off the UI thread and sorts the
 * result. publishResults then swaps the result into mFiltered, which getView reads, and refills
 * the adapter's own items with it.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;

public class MangaListAdapter extends ArrayAdapter<MangaItem> {
    private LayoutInflater mInflater;
    /**
     * Rows that getView draws; this starts as the constructor's list and is replaced by each
     * filter result.
     */
    private ArrayList<MangaItem> mFiltered;
    private ImageFetcher mImageFetcher;
    private Filter mFilter;
    public ArrayList<BaseMangaItem> mangas;

    public MangaListAdapter(
            Context context,
            ArrayList<MangaItem> mangas,
            ImageFetcher imageFetcher) {

        super(context, 0, mangas);
        this.mFiltered = mangas;
        this.mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mImageFetcher = imageFetcher;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;

        if (position < mFiltered.size()) {

            final MangaItem manga = mFiltered.get(position);

            ViewHolder holder;
            if (convertView == null) {
                row = mInflater.inflate(R.layout.manga_row, null);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }

            mImageFetcher.loadImage("file://"+manga.getImageFile(), holder.cover);

            if (position % 2 == 0)
                row.setBackgroundResource(R.drawable.list_color_white);
            else
                row.setBackgroundResource(R.drawable.list_color_grayed);

            holder.title.setText(manga.Title);
            holder.author.setText(manga.Author);
            holder.source.setText(manga.ParserTitle);

            int count = manga.newChapterCount;
            // A count of zero or less hides the badge; INVISIBLE keeps its space in the row.
            if (count > 0) {
                holder.count.setText(String.valueOf(count));
                holder.count.setVisibility(View.VISIBLE);
            } else {
                holder.count.setVisibility(View.INVISIBLE);
            }
        }

        return row;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so genre and sort settings persist between filter calls.
        if (mFilter == null)
            mFilter = new LoaderFilter();

        return mFilter;
    }

    public void addGenre(BaseMangaItem.MangaGenre genre) {
        ((LoaderFilter) getFilter()).Genres.add(genre);
    }

    public void removeGenre(BaseMangaItem.MangaGenre genre) {
        ((LoaderFilter) getFilter()).Genres.remove(genre);
    }

    public boolean containsGenre(BaseMangaItem.MangaGenre genre) {
        return ((LoaderFilter) getFilter()).Genres.contains(genre);
    }

    public void setSortAlphabetical(boolean value) {
        ((LoaderFilter) getFilter()).SortAlphabetical = value;
    }

    static class ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView author;
        final TextView source;
        final TextView count;

        public ViewHolder(View row) {
            cover = (ImageView) row.findViewById(R.id.manga_cover);
            title = (TextView) row.findViewById(R.id.manga_title);
            author = (TextView) row.findViewById(R.id.manga_author);
            source = (TextView) row.findViewById(R.id.manga_site);
            count = (TextView) row.findViewById(R.id.manga_count_new);
        }
    }

    /**
     * performFiltering matches and sorts the mangas, then publishResults hands the list to the
     * adapter; Genres and SortAlphabetical are read anew on each run.
     */
    private class LoaderFilter extends Filter
    {
        ArrayList<BaseMangaItem.MangaGenre> Genres = new ArrayList<BaseMangaItem.MangaGenre>();
        public boolean SortAlphabetical = true;
        @Override
        protected FilterResults performFiltering(CharSequence contraint) {
            // Matching ignores case, because the constraint, title and author are all lower-cased
            // with Locale.US.
            String prefix = contraint.toString().toLowerCase(Locale.US);

            org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre genre;

            FilterResults result = new FilterResults();

            // Filtering runs when there is text or at least one genre; otherwise the whole mangas
            // list is passed on without matching.
            if (prefix != null && (prefix.length() > 0 || Genres.size() > 0))
            {

                ArrayList<MangaItem> filt = new ArrayList<MangaItem>();
                ArrayList<BaseMangaItem> lItems = new ArrayList<BaseMangaItem>();

                // The list is copied under a lock on this filter, so the loop works on a snapshot.
                synchronized (this) {
                    lItems.addAll(mangas);
                }

                boolean filt_str = prefix.length() > 0;
                boolean filt_gen = Genres.size() > 0;
                boolean is_gen;

                for (int i = 0, l = lItems.size(); i < l; i++)
                {
                    MangaItem m = (MangaItem)lItems.get(i);

                    String title = m.Title.toLowerCase(Locale.US);
                    String author = m.Author.toLowerCase(Locale.US);

                    // A manga matches the genre filter only if it has every selected genre.
                    is_gen = filt_gen;
                    if (filt_gen)
                    {
                        // The loop stops at the first missing genre; with Action and Comedy
                        // selected, a manga that has only Action ends false.
                        for (Iterator<BaseMangaItem.MangaGenre> it= Genres.iterator(); it.hasNext() && is_gen;)
                        {
                            genre = it.next();

                            is_gen = is_gen && m.containGenre(genre);
                        }
                    }

                    // Text can match anywhere in the title or author, not only at the start, so
                    // "piece" matches "one piece".
                    if ((!filt_str || (title.contains(prefix) || author.contains(prefix))) &&
                            (!filt_gen || is_gen)) {
                        filt.add(m);
                    }
                }

                result.count = filt.size();
                result.values = filt;
            }
            else
            {
                synchronized(this) {
                    result.values = mangas;
                    result.count = mangas.size();
                }
            }

            // Sorts by Title with String.compareTo, so case counts, or by Rating in descending
            // order by negating the comparison; with no filter active this sorts the mangas list
            // itself in place.
            Collections.sort((ArrayList<MangaItem>) result.values, new Comparator<MangaItem>() {
                @Override
                public int compare(MangaItem mItem1, MangaItem mItem2) {
                    return SortAlphabetical ? mItem1.Title.compareTo(mItem2.Title)
                            : mItem1.Rating.compareTo(mItem2.Rating) * (-1);
                }
            });

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            mFiltered = (ArrayList<MangaItem>) results.values;
            notifyDataSetChanged();

            // After mFiltered is set, the adapter's own items are cleared and refilled from the
            // result, then listeners are told to redraw fully.
            clear();
            if (mFiltered != null) {
                for(int i = 0, l = mFiltered.size(); i < l; i++) {
                    add(mFiltered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }

}
