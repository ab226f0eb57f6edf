/*
 * A GridLayoutManager that survives one kind of layout failure. onLayoutChildren runs the normal
 * grid layout and, if it throws IndexOutOfBoundsException, logs the message and returns.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * HomeCategoryAdapter removes rows from its list and announces the removal later, so a layout in
 * between can find the adapter out of step ("Inconsistency detected"). That layout pass is
 * skipped instead of crashing; the delayed notify lays the list out again.
 */
class GridLayoutManagerWrapper(context: Context?, spanCount: Int, orientation: Int, reverseLayout: Boolean) :
    GridLayoutManager(context, spanCount, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.d("GridLayoutManagerWrapper", "Inconsistency detected: ${e.localizedMessage}")
        }
    }
}
