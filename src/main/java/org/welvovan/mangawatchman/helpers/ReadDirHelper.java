/*
 * Shows a short hint about the reading direction over a reader layout and removes it by itself
 * three seconds later.
 */
package org.welvovan.mangawatchman.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.welvovan.mangawatchman.R;

public class ReadDirHelper {

    public static void makeReadDirLayout(final ViewGroup layout,
            LayoutInflater inflater, boolean isRightToLeft, boolean isVertical) {
        final View contentView = inflater.inflate(R.layout.layout_read_dir, null);
        initCtrl(inflater.getContext(), contentView, isRightToLeft, isVertical);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT constants, so the hint spans the full
        // width and keeps its own height.
        layout.addView(contentView, new RelativeLayout.LayoutParams(-1, -2));

        // The Runnable keeps a reference to contentView and removes only that view, so repeated
        // calls each remove their own hint.
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                layout.removeView(contentView);
            }
        }, 3000);
    }

    /**
     * Vertical mode ignores isRightToLeft, reusing the left image with a down arrow. In horizontal
     * mode, the arrow for the other direction is hidden. For example, right-to-left hides the
     * left-to-right image.
     */
    static void initCtrl(Context context, View contentView, boolean isRightToLeft, boolean isVertical) {
        TextView textView = (TextView) contentView.findViewById(R.id.text_read_dir);
        ImageView img_left = (ImageView) contentView.findViewById(R.id.image_left_to_right);
        ImageView img_right = (ImageView) contentView.findViewById(R.id.image_right_to_left);

        if (isVertical) {
            img_left.setImageResource(R.drawable.ic_down);
            img_right.setVisibility(View.INVISIBLE);
            textView.setText(R.string.reading_dir_up_to_down);

        } else {
            if (isRightToLeft) {
                img_left.setVisibility(View.INVISIBLE);
                textView.setText(R.string.reading_dir_right_to_left);
            } else {
                img_right.setVisibility(View.INVISIBLE);
                textView.setText(R.string.reading_dir_left_to_right);
            }
        }
    }

}
