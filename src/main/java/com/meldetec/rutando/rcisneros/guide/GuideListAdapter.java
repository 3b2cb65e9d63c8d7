/*
 * Gallery adapter over a list of guide items. It inflates one row layout, keeps a GuideItemHolder
 * on each view under TAG_VIEW_HOLDER, and rebinds that holder on every getView call. Row clicks go
 * through one shared listener, which reads the position stored in the row's tag and forwards the
 * item to the AdapterCallback. Created holders are kept in a deque so clearHolders can release
 * their image loads.
 */
package com.meldetec.rutando.rcisneros.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.gallery.GalleryAdapter;
import com.meldetec.rutando.rcisneros.AdapterCallback;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.level.model.GuideItem;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Provides the list of guide items.
 *
 */
public class GuideListAdapter extends GalleryAdapter {
    private List<GuideItem> items;
    private AdapterCallback clickListener;
    private ArrayDeque<GuideItemHolder> holders;

    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // bindHolder stores the position as the row's plain tag, which is separate from
                // the keyed holder tag, so a click reports the position that was last bound.
                int position = (Integer) view.getTag();
                clickListener.onAdapterItemSelected(GuideListAdapter.this, getItem(position), position);
            }
        }
    };

    public GuideListAdapter(List<GuideItem> items) {
        this.items = items;
        this.holders = new ArrayDeque<>();
    }

    private void bindHolder(GuideItemHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.bindItem((GuideItem)getItem(position));
    }

    /**
     * This only drops each holder's item and image load; clearHolders is what empties the deque.
     */
    private void releaseHolders() {
        for (GuideItemHolder holder : holders) {
            holder.unbindItem();
        }
    }

    public void setItemClickListener(AdapterCallback listener) {
        clickListener = listener;
    }

    public void clearHolders() {
        releaseHolders();
        holders.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id's intValue is returned, so the value is narrowed to int before widening to long.
        return items.get(i).getId().intValue();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GuideItemHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.jgview_02_link_item_view, viewGroup, false);
            holder = new GuideItemHolder(view);
            holders.add(holder);

            view.setTag(R.id.TAG_VIEW_HOLDER, holder);
            holder.itemView.setOnClickListener(viewClickListener);
            holders.add(holder);
        } else {
            // A recycled view brings back its holder, and that holder's bindItem does nothing if
            // the same item is bound again.
            holder = (GuideItemHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
        }
        bindHolder(holder, i);
        return view;
    }
}
