/*
 * Maps every merged position to the adapter that owns it by subtracting the sizes of the adapters
 * before it. View types are encoded so that creating or recycling a holder can find the owning
 * adapter from the type alone. Adapters keep the order in which they were added, and a full change
 * in any of them redraws the merged list.
 */
package hd.video.player.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added adapters one after another in one list. Each row is handed to the adapter that
 * owns it, with that adapter's own position and view type.
 */
public class MergeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view types of the adapter at index i are shifted by i * VIEW_TYPES_PER_ADAPTER, so those
     * of different adapters stay apart.
     */
    private static final int VIEW_TYPES_PER_ADAPTER = 1000;

    private final List<RecyclerView.Adapter> adapters = new ArrayList<>();

    public void addAdapter(RecyclerView.Adapter adapter) {
        adapters.add(adapter);
        // A change in one adapter redraws the whole list, as its rows' positions may have moved.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Walks the adapters, subtracting each one's size until the position falls inside one. With
     * sizes 3 and 5, position 4 is not below 3, so it drops to 1, and 1 < 5 gives index 1. An
     * empty adapter is always passed over, since no position is below zero. A position at or past
     * the total runs past the last adapter and throws IndexOutOfBoundsException.
     */
    private int adapterIndexAt(int position) {
        int index = 0;
        while (position >= adapters.get(index).getItemCount()) {
            position -= adapters.get(index).getItemCount();
            index++;
        }
        return index;
    }

    /**
     * Repeats the same subtraction for an index that is already known. With sizes 3 and 5, index 1
     * and position 4 give local position 1.
     */
    private int localPosition(int index, int position) {
        for (int i = 0; i < index; i++) {
            position -= adapters.get(i).getItemCount();
        }
        return position;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int index = adapterIndexAt(position);
        // Example: local type 2 in the adapter at index 1 becomes 1002. The decoding in
        // onCreateViewHolder and onViewRecycled only works while every adapter's own types lie
        // between 0 and 999.
        return index * VIEW_TYPES_PER_ADAPTER + adapters.get(index).getItemViewType(localPosition(index, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapters.get(viewType / VIEW_TYPES_PER_ADAPTER).onCreateViewHolder(parent, viewType % VIEW_TYPES_PER_ADAPTER);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int index = adapterIndexAt(position);
        adapters.get(index).onBindViewHolder(holder, localPosition(index, position));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // holder.getItemViewType() still holds the merged type it was created with, so dividing it
        // recovers the owning adapter without needing a position.
        adapters.get(holder.getItemViewType() / VIEW_TYPES_PER_ADAPTER).onViewRecycled(holder);
    }
}
