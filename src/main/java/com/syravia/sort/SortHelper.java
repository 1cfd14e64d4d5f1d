package com.syravia.sort;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.syravia.adapter.IkeImageAdapter;
import com.syravia.entity.PhotoItem;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Long-press drag sorting of the upload grid (IkeImageAdapter). While sortFlag is true a photo can
 * be dragged to another place; the move is made in the adapter's list. The trailing add-more tile
 * neither moves nor takes a photo's place. No swipe.
 */
public class SortHelper extends ItemTouchHelper.Callback {

    public boolean sortFlag = true; //是否允许拖动排序

    private boolean isAddMore(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        IkeImageAdapter adapter = (IkeImageAdapter) recyclerView.getAdapter();
        return holder.getItemViewType() == adapter.TYPE_ADD_MORE;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!sortFlag || isAddMore(recyclerView, viewHolder)) {
            return makeMovementFlags(0, 0);
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return !isAddMore(recyclerView, target);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        IkeImageAdapter adapter = (IkeImageAdapter) recyclerView.getAdapter();
        ArrayList<PhotoItem> list = adapter.getList();
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from < 0 || to < 0 || from >= list.size() || to >= list.size()) {
            return false;
        }
        // 逐位交换，其余照片依次挪动一格
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(list, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(list, i, i - 1);
            }
        }
        adapter.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swipe is never enabled (see getMovementFlags), so nothing reaches here.
        throw new UnsupportedOperationException("swipe is not supported");
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
