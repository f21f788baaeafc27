/*
 * Draws manga covers for a shelf or grid, with badges for new chapters, new manga, cloud,
 * bookmark, mature content and a running update. The cover mode and layout choice are static, so
 * setCoverSizeStr and PrefLibraryClassic affect every instance, and each recycled view is checked
 * against the current mode. setItemSize swaps in new square layout params and passes the size to
 * the image fetcher. getView applies whichever params object is current to each row it returns.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.service.UpdateService;

public class MangaShelveAdapter extends ArrayAdapter<MangaItem> {
    public static final String TAG = "MangaShelveAdapter";

    /**
     * Shared by all instances; each ViewHolder records the mode it was built for.
     */
    public static CoverModeKind CoverMode = CoverModeKind.Normal;
    public static boolean PrefLibraryClassic = true;

    private LayoutInflater mInflater;
    private ImageFetcher mImageFetcher;
    /**
     * Stays WRAP_CONTENT until setItemSize gets a nonzero size, since itemSize starts at 0 and a
     * size equal to the current one is ignored.
     */
    AbsListView.LayoutParams mImageViewLayoutParams = new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    int itemSize;

    public MangaShelveAdapter(
            Context context,
            ArrayList<MangaItem> mangas,
            ImageFetcher imageFetcher) {
        super(context, 0, mangas);

        this.mInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mImageFetcher = imageFetcher;
    }

    public static int getCoverRes() {
        // Classic mode uses the book-cover layout; otherwise the tile layout is used.
        return PrefLibraryClassic ? R.layout.book_cover_normal : R.layout.book_tile;
    }

    /**
     * value must not be null; "small" sets CoverSize 2 and Small mode, "large" sets 1 and Large,
     * and any other string sets 1 and Normal.
     */
    public static void setCoverSizeStr(String value) {
        if (value.equals("small")) {
            ImageDownloader.CoverSize = 2;
            CoverMode = CoverModeKind.Small;
        } else if (value.equals("large")) {
            ImageDownloader.CoverSize = 1;
            CoverMode = CoverModeKind.Large;
        } else {
            ImageDownloader.CoverSize = 1;
            CoverMode = CoverModeKind.Normal;
        }
    }

    public void setItemSize(int value) {
        // Repeating the same size does nothing, so there is no redraw and no change to the
        // fetcher.
        if (value != itemSize) {
            itemSize = value;
            // Builds a new params object rather than changing the old one, so getView's reference
            // check finds recycled rows that still hold the old one.
            mImageViewLayoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
            mImageFetcher.setImageSize(value);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View row = null;

        MangaItem mItem = getItem(position);
        ViewHolder holder;
        // Recycled views built for another cover mode are inflated anew.
        if (view == null || ((ViewHolder) view.getTag()).coverMode != CoverMode) {
            row = mInflater.inflate(getCoverRes(), null);
            holder = new ViewHolder(row, CoverMode);

            // Rows get the current params here or, when recycled, below, so setItemSize relies on
            // the redraw after its change.
            row.setLayoutParams(mImageViewLayoutParams);
            row.setTag(holder);
        } else {
            row = view;
            holder = (ViewHolder) row.getTag();
            if (row.getLayoutParams() != mImageViewLayoutParams) {
                row.setLayoutParams(mImageViewLayoutParams);
            }
        }

        holder.titleText.setText(mItem.Title);

        int n = mItem.newChapterCount;
        // Zero hides the new-chapter badge but keeps its space; any other count is shown.
        if (n == 0)
            holder.newestText.setVisibility(View.INVISIBLE);
        else {
            holder.newestText.setText(String.valueOf(n));
            holder.newestText.setVisibility(View.VISIBLE);
        }

        mImageFetcher.loadImage("file://"+mItem.getImageFile(), holder.coverImage);

        long dayAgo = MangaItem.getOneDayAgo();

        // Manga whose StartDate is later than the cutoff from getOneDayAgo are marked as new.
        holder.newMangaText.setVisibility(mItem.StartDate > dayAgo ? View.VISIBLE : View.INVISIBLE);
        // The cloud mark shows when dateLong is positive.
        holder.cloudImage.setVisibility(mItem.dateLong > 0 ? View.VISIBLE : View.INVISIBLE);
        // Bookmark and mature views are found by id and may be absent from a layout, so both are
        // checked for null.
        if (holder.bookmarkImage != null) {
            holder.bookmarkImage.setVisibility(mItem.hasBookmark() ?
                    View.VISIBLE : View.INVISIBLE);
        }
        if (holder.matureImage != null) {
            holder.matureImage.setVisibility(mItem.Mature > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        // The spinner shows while UpdateService reports this manga's id as updating.
        holder.progressBar.setVisibility(
                UpdateService.isMangaUpdating(mItem.id)? View.VISIBLE : View.INVISIBLE);

        return row;
    }

    public enum CoverModeKind {
        Small,
        Normal,
        Large
    }

    /**
     * Caches the row's child views; coverMode lets getView tell whether a recycled row fits the
     * current mode.
     */
    public static class ViewHolder {
        final CoverModeKind coverMode;
        public TextView titleText;
        public TextView newestText;
        public TextView newMangaText;
        public ImageView coverImage;
        public ImageView bookmarkImage;
        public ImageView matureImage;
        public ImageView cloudImage;
        public ProgressBar progressBar;

        public ViewHolder(View row, CoverModeKind mode) {
            coverMode = mode;

            titleText = (TextView) row.findViewById(R.id.cover_title);
            newestText = (TextView) row.findViewById(R.id.cover_new_count);
            newMangaText = (TextView) row.findViewById(R.id.cover_new);
            coverImage = (ImageView) row.findViewById(R.id.cover_image);
            bookmarkImage = (ImageView) row.findViewById(R.id.cover_bookmark);
            matureImage = (ImageView) row.findViewById(R.id.cover_mature);
            cloudImage = (ImageView) row.findViewById(R.id.cover_cloud);

            progressBar = (ProgressBar) row.findViewById(R.id.cover_progress);
        }
    }

}
