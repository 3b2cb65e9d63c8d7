/*
 * Gallery adapter over a list of BackgroundNews that shows each entry as an ItemImageView, which
 * loads the entry's image. The list is copied at construction, so later changes to the caller's
 * list are not seen. Entries are enabled only while active at the current time. releaseItems
 * invalidates the entries' links when the gallery is done with them.
 */
package com.meldetec.rutando.rcisneros.JGIntro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.gallery.GalleryAdapter;
import com.meldetec.rutando.rcisneros.background.BackgroundNews;

import java.util.ArrayList;
import java.util.Date;

public class ItemAdapter extends GalleryAdapter {

    private Context context;
    private ArrayList<BackgroundNews> items;

    public ItemAdapter(ArrayList<BackgroundNews> items, Context context) {
        super();
        // The copy needs a non-null list; passing null throws here.
        this.items = new ArrayList<>(items);
        this.context = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void releaseItems() {
        for (BackgroundNews item : items)
            if (item.hasLink())
                item.getLink().invalidate();
    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the news entries themselves, not from their positions.
        return items.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        ItemImageView image;
        if (view != null)
            image = (ItemImageView)view;
        else
            image = new ItemImageView(context);
        image.setItem(items.get(position));

        return image;
    }

    @Override
    public void recycleView(View view, int position) {
        if (view != null)
            ((ItemImageView)view).setItem(null);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Checked against a new Date on each call, so an entry can become enabled or disabled as
        // time passes without any change to the data.
        return items.get(position).isActiveAt(new Date());
    }

}
