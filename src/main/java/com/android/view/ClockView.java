/*
 * Displays the time elapsed since the moment given to setTimeStart. The tick formats the gap and
 * reposts itself every second on the view's handler until the view leaves the window.
 */
package com.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows, each second, the time between now and a given moment as "HH : MM : SS".
 */
public class ClockView extends AppCompatTextView {
    private long timeStart;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // abs makes a start in the future count the same as one in the past; for example, 3725
            // s gives 01 : 02 : 05.
            long seconds = Math.abs(System.currentTimeMillis() - timeStart) / 1000;
            setText(String.format("%02d : %02d : %02d", seconds / 3600, seconds % 3600 / 60, seconds % 60));
            // Removing the tick first leaves only one pending tick, even when setTimeStart runs it
            // while another is queued.
            removeCallbacks(this);
            postDelayed(this, 1000);
        }
    };

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
        tick.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
