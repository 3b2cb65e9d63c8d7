/*
 * Supplies swipeable route rows to a RecyclerView and tracks at most one open row. Each bound
 * holder's view carries its position as a tag, which the shared holder callback reads to map
 * swipe, open and action events back to a position in the list. Opening a row records it as
 * selected, and when a different row starts to swipe, the outside listener is told that the old
 * row is deselected. Created holders are collected so that releaseHolders can unbind them all.
 */
package com.meldetec.rutando.rcisneros.guide;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class GuideItemAdapter extends RecyclerView.Adapter<SwipeGuideHolder> {
    private ArrayList<RouteCache> items;
    private GuideAdapterListener listener;

    /**
     * Every holder made by onCreateViewHolder, in creation order, kept for releaseHolders.
     */
    private ArrayDeque<SwipeGuideHolder> holders;
    /**
     * Position of the open row, or -1 when no row is open.
     */
    private int selectedPosition;

    private GuideItemListener holderListener = new GuideItemListener() {
        @Override
        public void onSwipeStart(SwipeGuideHolder holder) {
            // Another item starts moving: the one opened so far is no longer selected
            int position = (Integer)holder.itemView.getTag();
            if (position != selectedPosition && selectedPosition >= 0) {
                if (listener != null)
                    listener.onSelectionChanged(GuideItemAdapter.this, selectedPosition, false);
                selectedPosition = -1;
            }
        }

        @Override
        public void onOpenChanged(SwipeGuideHolder holder, boolean opened) {
            int position = (Integer)holder.itemView.getTag();
            // Closing any row clears the selection, even a row other than the recorded one.
            selectedPosition = opened? position : -1;
        }

        @Override
        public void onActionClick(SwipeGuideHolder holder, int index) {
            if (listener != null)
                listener.onItemClick(GuideItemAdapter.this, items.get((Integer)holder.itemView.getTag()), index);

        }
    };

    //CONSTRUCTOR
    public GuideItemAdapter(ArrayList<RouteCache> aItems) {
        setItems (aItems);
        holders = new ArrayDeque<>();
    }

    //PUBLIC METHODS
    @Override
    public SwipeGuideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_guide_item_view, parent, false);
        SwipeGuideHolder holder = new SwipeGuideHolder(v);
        holder.setListener(holderListener);
        holders.add(holder);
        return holder;
    }

    @Override
    public int getItemCount () {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SwipeGuideHolder viewHolder, int position) {
        if (position < items.size()) {
            viewHolder.itemView.setTag(position);
            viewHolder.bindItem(items.get(position));
            // A reused holder takes the open state of its new position rather than keeping that of
            // the row it showed before.
            viewHolder.setOpen(selectedPosition == position, false);
        }
    }

    public void setListener (GuideAdapterListener aListener) {
        listener = aListener;
    }


    public void setItems (ArrayList<RouteCache> aItems) {
        // Copies the list, so later changes to the caller's list do not reach the adapter. A null
        // list gives an empty one, and any open row is forgotten.
        items = (aItems != null) ? new ArrayList<>(aItems) : new ArrayList<>(0);
        selectedPosition = -1;

        notifyDataSetChanged();
    }

    //PRIVATE METHODS
    public void releaseHolders() {
        recycleHolders ();
        holders.clear();

    }

    //HIDDEN METHODS
    private void recycleHolders() {
        for (SwipeGuideHolder holder : holders)
            holder.unbindItem();
    }
}
