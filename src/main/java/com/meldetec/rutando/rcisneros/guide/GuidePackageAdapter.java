/*
 * Shows areas as a list of selectable titles followed by one blank spacer row. Tapping a title
 * reads the position tag set at bind time and calls selectItem. That method refreshes the old row
 * and the new one so each rebinds its selected look, then reports the selected area to a
 * RecyclerCallback. Only title holders are collected, so releaseHolders recycles just those.
 */
package com.meldetec.rutando.rcisneros.guide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.RecyclerCallback;
import com.meldetec.rutando.rcisneros.level.model.Area;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class GuidePackageAdapter extends RecyclerView.Adapter<GuideTitleViewHolder> {
    private ArrayList<Area> packages;
    private int selectedPosition;
    private RecyclerCallback listener;

    private ArrayDeque<GuideTitleViewHolder> holders;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer)v.getTag();
            selectItem(position);
        }
    };

    //CONSTRUCTOR
    public GuidePackageAdapter(ArrayList<Area> aPackages) {
        // Keeps the caller's list itself rather than a copy. A null list becomes an empty one.
        packages = (aPackages != null)? aPackages : new ArrayList<Area>(0);
        selectedPosition = -1;
        holders = new ArrayDeque<>();

    }

    //PUBLIC METHODS
    @Override
    public int getItemCount() {
        // One more than the number of areas because of the trailing spacer, so an empty list still
        // has one row.
        return packages.size() + 1;
    }

    // The last position is an empty spacer view
    @Override
    public int getItemViewType(int position) { return (position >= packages.size())? 1 : 0; }

    /**
     * Area ids serve as item ids, and the spacer gets 0.
     */
    @Override
    public long getItemId(int position) { return (position < packages.size()) ? packages.get(position).getId() : 0; }

    @Override
    public GuideTitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GuideTitleViewHolder holder;

        switch (viewType) {
            case 0:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_guide_package_item_view, parent, false);
                holder = new GuideTitleViewHolder(v);
                holders.add(holder);

                holder.itemView.setOnClickListener(clickListener);
                break;
            default:
                Context context = parent.getContext();

                View emptyView = new View(parent.getContext());
                // The value named height is passed as the layout width, with a height of 1. It is
                // the parent width minus the package item width and a padding, rounded. For
                // example, 1080 - 300 - 36 gives 744 px. It is read when the holder is created.
                int height = Math.round(parent.getWidth() - context.getResources().getDimension(R.dimen.view_02_package_view_width) - context.getResources().getDimension(R.dimen.view_padding_12));
                emptyView.setLayoutParams(new RelativeLayout.LayoutParams(height, 1));

                holder = new GuideTitleViewHolder(emptyView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(GuideTitleViewHolder viewHolder, int position) {
        // The spacer position binds nothing and gets no tag.
        if (position < packages.size()) {
            viewHolder.itemView.setTag(position);
            viewHolder.setItem(packages.get(position));

            viewHolder.setSelectedState(selectedPosition == position);
        }
    }

    public void setListener (RecyclerCallback aListener) {
        listener = aListener;
    }

    //PRIVATE METHODS
    public void releaseHolders() {
        recycleHolders ();
        holders.clear();

    }

    public void selectItem (int aPosition) {
        if (selectedPosition != aPosition) {
            // Refreshing first the old position and then the new one makes both rows rebind
            // through setSelectedState. refreshItem ignores -1 and positions past the areas.
            refreshItem(selectedPosition);
            selectedPosition = aPosition;
            refreshItem(selectedPosition);
        }

        // The listener fires even when the same position is selected again, so a repeated tap is
        // reported again. A negative position reports nothing.
        if (listener != null && selectedPosition >= 0)
            listener.onItemSelected(GuidePackageAdapter.this, packages.get(selectedPosition), selectedPosition);
    }

    @SuppressWarnings("ConstantConditions")
    private void refreshItem (int position) {
        if (position >= 0 && position < packages.size())
            notifyItemChanged(position);
    }

    public int indexOfPackage(int aPackageId) {
        int index = -1;
        // Linear search that returns the index of the first area with the id, or -1 when none
        // matches.
        for (int i = 0; i < packages.size(); i ++) {
            if (packages.get(i).getId() == aPackageId) {
                index = i;
                break;
            }
        }
        return index;
    }

    //HIDDEN METHODS
    private void recycleHolders() {
        for (GuideTitleViewHolder holder : holders)
            holder.recycle();
    }
}
