/*
 * Forces the screen's recycler list to lay out at a fixed 480×800 so its rows exist as views, then
 * returns or clicks the row at an adapter position.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Taps a row of a screen's track list. */
class RecyclerViewTaps {
    static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // A position outside the laid-out area has no holder, so this returns null and reading
        // itemView throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(Activity activity, int position) {
        row(activity, position).performClick();
    }
}
