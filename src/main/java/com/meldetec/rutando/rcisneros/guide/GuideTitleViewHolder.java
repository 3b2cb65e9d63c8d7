/*
 * Holds one area title row. It remembers the bound area, sets the title text only when a different
 * area object arrives, and mirrors the selected state onto both the title and the whole row.
 */
package com.meldetec.rutando.rcisneros.guide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.level.model.Area;

class GuideTitleViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    private Area item;

    GuideTitleViewHolder(View itemView) {
        super(itemView);

        titleView = (TextView)itemView.findViewById(R.id.titleLabel);
    }

    public void setItem(Area package_) {
        // The identity check skips rebinding the same area object. A null area clears the item but
        // leaves the old text in place.
        if (package_ != item) {
            recycle();

            item = package_;
            bindTitle(package_);
        }
    }

    private void bindTitle (Area pack) {
        if (pack != null)
            ViewUtils.setTextValue(titleView, pack.getTitle());
    }

    void setSelectedState (boolean selected) {
        ViewUtils.setSelectedState(titleView, selected);
        ViewUtils.setSelectedState(itemView, selected);
        ViewUtils.setEnabledState(itemView, !selected);
    }
    //PUBLIC METHODS
    public void recycle() {
        // Only drops the area reference, and the title text stays as it was last set.
        if (item != null)
            item = null;
    }
}
