/*
 * SwipeDismissTouchListener calls canDismiss on touch-down before tracking a row, and calls
 * onDismiss after the slide-out ends, passing one position per call.
 */
package com.lantadex.drawing.custom;

import android.widget.ListView;

/**
 * Callbacks of SwipeDismissTouchListener: whether a row may be swiped away, and the adapter
 * positions of the rows swiped away, highest first.
 */
public interface DismissCallbacks {
    boolean canDismiss(int position);

    void onDismiss(ListView listView, int[] reverseSortedPositions);
}
