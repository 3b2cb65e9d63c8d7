/*
 * Feeds GpsItemView rows to a list widget from a sorted private copy of ARItems, and reports row
 * clicks to a single ItemSelectListener. setItems copies and sorts the items, then notifies the
 * list. getView reuses a recycled row or builds a new one wired to the shared click listener.
 * Every row it builds is kept in recycledViews, so clearViews and clear can later unbind the rows
 * from their items.
 */
package com.meldetec.rutando.rcisneros.gps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldetec.library.extensions.render.ARItem;
import com.meldetec.rutando.rcisneros.map.guide.Poi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter for list of AR items
 */

public class GpsListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ARItem> items;
    /**
     * Holds every row getView has created. It only grows, until clear empties it.
     */
    private ArrayDeque<GpsItemView> recycledViews;
    private ItemSelectListener listener;

    public interface ItemSelectListener {
        public void onItemSelected(GpsListAdapter self, ARItem item);
    }

    /**
     * A single instance serves all rows. It casts the clicked view back to a row and reports that
     * row's currently bound item.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && listener != null)
                listener.onItemSelected(GpsListAdapter.this, ((GpsItemView) v).getItem());
        }
    };


    public GpsListAdapter(Context context) {
        this.context = context;
        this.items = null;
        this.recycledViews = new ArrayDeque<GpsItemView>();
    }

    /**
     * Unbinding each row removes its listener from the ARItem it showed. The rows stay in the
     * deque.
     */
    public void clearViews() {
        for (GpsItemView view : recycledViews) {
            view.setOnClickListener(null);
            view.setItem(null);
        }
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<ARItem> items) {
        // The existing list object is reused, and its contents are replaced by the new items.
        if (this.items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
        else
            this.items = new ArrayList<ARItem>(items);
        // Items that show text come first, in the reverse of compareDistance. The rest follow by
        // Poi title. Among these, items without a tag come after those with one.
        Collections.sort(this.items, new Comparator<ARItem>() {
            @Override
            public int compare(ARItem a1, ARItem a2) {
                // When neither item shows text and neither has a tag, the result stays 0. Because
                // Collections.sort is stable, such items keep their incoming order.
                int result = 0;
                if (a1.isShowText() && a2.isShowText())
                    result = -a1.compareDistance(a2);
                else
                    if (a1.isShowText())
                        result = -1;
                    else
                        if (a2.isShowText())
                            result = 1;
                        else
                            if (a2.getTag() != null && a1.getTag() != null)
                                result = ((Poi)a1.getTag()).getTitle().compareTo(((Poi)a2.getTag()).getTitle());
                            else
                                if (a1.getTag() != null)
                                    result = -1;
                                else
                                    if (a2.getTag() != null)
                                        result = 1;

                return result;
            }
        });
        // Makes the list call getView again for the new order.
        notifyDataSetChanged();
    }

    /**
     * Unbinds the rows first, then stops tracking them. Rows still on screen are no longer reached
     * by a later clearViews.
     */
    public void clear() {
        clearViews();
        this.recycledViews.clear();
    }

    @Override
    public int getCount() {
        // Reports 0 until setItems has been called.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.items != null ? this.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same item gets a new id after each re-sort.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Assumes that any convertView was created by this adapter.
        GpsItemView result = ((GpsItemView) convertView);
        if (result == null) {
            result = new GpsItemView(context);
            result.setOnClickListener(clickListener);
            // Only newly created rows are recorded, so each row appears in the deque once.
            recycledViews.add(result);
        }
        ARItem item = (ARItem) getItem(position);
        result.setItem(item);
        return result;
    }


}
