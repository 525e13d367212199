package com.talrorio.straslines.interfaces;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by the owner of a reorderable list. The given view holder is the row to start
 * dragging.
 */
public interface StartDragListener {

    /**
     * Request a drag from the view holder
     */
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
