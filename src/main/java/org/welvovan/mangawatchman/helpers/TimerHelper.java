/*
 * Shows a duration in milliseconds as two padded numbers with unit labels, using the largest
 * nonzero pair of units.
 */
package org.welvovan.mangawatchman.helpers;

import android.view.View;
import android.widget.TextView;

import org.welvovan.mangawatchman.R;

public class TimerHelper {

    public static final int SECOND_IN_MILLIS = 1000;
    public static final int MINUTE_IN_MILLIS = 60000;
    public static final int HOUR_IN_MILLIS = 3600000;
    public static final int DAY_IN_MILLIS = 86400000;

    final View contentView;
    final TextView textLeft;
    final TextView textRight;
    final TextView unitLeft;
    final TextView unitRight;
    final TextView divTickTack;
    long period;

    /**
     * resId names the container inside contentView; the timer's five text views are looked up
     * inside it.
     */
    public TimerHelper(View contentView, int resId) {
        this.contentView = contentView.findViewById(resId);
        textLeft = (TextView) this.contentView.findViewById(R.id.timer_text_left);
        textRight = (TextView) this.contentView.findViewById(R.id.timer_text_right);
        unitLeft = (TextView) this.contentView.findViewById(R.id.timer_unit_left);
        unitRight = (TextView) this.contentView.findViewById(R.id.timer_unit_right);
        divTickTack = (TextView) this.contentView.findViewById(R.id.timer_div);

        // period is still zero here, so the timer starts as 00 minutes 00 seconds.
        applyTime();
    }

    public long getTime() {
        return period;
    }

    public void showTickTack(boolean show) {
        divTickTack.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * An unchanged value skips the redraw.
     */
    public void setTime(long value) {
        if (period != value) {
            this.period = value;
            applyTime();
        }
    }

    /**
     * Splits period into whole days, hours, minutes and seconds, dropping any leftover
     * milliseconds. For example, 90061000 ms is 1 day, 1 hour, 1 minute and 1 second. Because a
     * day is present, this shows "01 days 01 hours".
     */
    void applyTime() {
        long rest, restMs;
        final long day = period / DAY_IN_MILLIS;
        rest = period - DAY_IN_MILLIS * day;
        final long hours = rest / HOUR_IN_MILLIS;
        rest -= HOUR_IN_MILLIS * hours;
        final long minutes = rest / MINUTE_IN_MILLIS;
        restMs = rest - MINUTE_IN_MILLIS * minutes;
        final long seconds = restMs / SECOND_IN_MILLIS;
        if (day > 0) {
            textLeft.setText(getTimeValue(day));
            textRight.setText(getTimeValue(hours));
            unitLeft.setText("days");
            unitRight.setText("hours");
        } else if (hours > 0) {
            textLeft.setText(getTimeValue(hours));
            textRight.setText(getTimeValue(minutes));
            unitLeft.setText("hours");
            unitRight.setText("minutes");
        } else {
            textLeft.setText(getTimeValue(minutes));
            textRight.setText(getTimeValue(seconds));
            unitLeft.setText("minutes");
            unitRight.setText("seconds");
        }
    }

    /**
     * Pads to at least two digits; larger values such as 120 print in full.
     */
    static String getTimeValue(long value) {
        return String.format("%02d", value);
    }

}
