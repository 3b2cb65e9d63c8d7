/*
 * A list row that shows the icon, title and distance of the Poi attached to an ARItem, and keeps
 * the icon in step with that item's highlight state. setItem detaches the shared listener from the
 * previous item, attaches it to the new one and fills the views from the item's Poi tag. Highlight
 * changes are posted to the icon's message queue and dropped if the row has since been bound to
 * another item. The distance pattern is static: the first row built loads it from the text
 * manager, and every row uses it.
 */
package com.meldetec.rutando.rcisneros.gps;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.render.ARItem;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.Poi;

/**
 * Item view for list of AR items
 */

public class GpsItemView extends RelativeLayout {
    private ImageView icon;
    private TextView title;
    private TextView distanceLabel;
    /**
     * Null until the first initView. Once loaded, it wraps the text produced by the text manager's
     * formatDistance through String.format.
     */
    private static String distanceFormat = null;

    private ARItem item;
    /**
     * Attached only while an item is bound. Distance changes are ignored, so the label keeps the
     * distance read at bind time until a different item is bound.
     */
    private ARItem.ItemListener itemListener = new ARItem.ListenerAdapter() {
        @Override
        public void onDistanceChanged(ARItem self, float newDistance) {}

        @Override
        public void onHighlightChanged(final ARItem arItem, final boolean enabled) {
            if (icon != null)
                icon.post(new Runnable() {
                    @Override
                    public void run() {
                        if (arItem == item && icon != null) {
                            Poi poi = (Poi)item.getTag();
                            if (poi != null)
                                icon.setImageDrawable(poi.getIcon(enabled ? 3 : 2));
                        }
                    }
                });
        }
    };

    public GpsItemView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Meters are turned into text by the text manager, then wrapped by the shared pattern.
     */
    private static String formatDistance(float distanceInMeters) {
        String result = JGTextManager.getInstance().formatDistance(distanceInMeters);
        return applyDistanceFormat(result);
    }
    /**
     * With no pattern loaded, the description is returned unchanged.
     */
    private static String applyDistanceFormat(String distanceDescription) {
        if (distanceFormat != null)
            distanceDescription = String.format(distanceFormat, distanceDescription);
        return distanceDescription;
    }

    /**
     * Does nothing when no item is bound. Removing the listener stops the old item from updating
     * this row later. The title and distance label keep their last values.
     */
    private void unbindItem() {
        if (item != null) {
            item.removeListener(itemListener);
            item = null;
            if (icon != null)
                icon.setImageDrawable(null);
        }
    }

    private void initView(Context context) {
        inflate(context, R.layout.jgview_05_pano_item_view, this);
        this.icon = (ImageView)findViewById(R.id.imgIcon);
        this.title = (TextView)findViewById(R.id.descripTitle);
        this.distanceLabel = (TextView)findViewById(R.id.distanceLabel);
        // The pattern is loaded only once per process, by whichever row is built first.
        if (distanceFormat == null)
            distanceFormat = JGTextManager.getInstance().getText("view_05_gps_list_distance");
    }

    /**
     * This is a fallback that detaches the listener from a still-bound item when the row is
     * collected.
     */
    @Override
    protected void finalize() throws Throwable {
        unbindItem();
        super.finalize();
    }

    public ARItem getItem() {
        return this.item;
    }

    public void setItem(ARItem newItem) {
        // Rebinding the same item does nothing, so a reused row showing the same item is not
        // refreshed.
        if (this.item != newItem) {
            unbindItem();
            this.item = newItem;
            // Binding null only clears the icon through unbindItem. The old title and distance
            // text stay on screen.
            if (this.item != null) {
                this.item.addListener(itemListener);
                Poi poi = (Poi)this.item.getTag();
                if (poi != null) {
                    if (icon != null)
                        icon.setImageDrawable(poi.getIcon( this.item.isHighlighted() ? 3 : 2) );
                    ViewUtils.setTextValue(this.title, poi.getTitle());
                    if (this.item.isShowText()) {
                        ViewUtils.setTextValue(this.distanceLabel, formatDistance(this.item.getDistance()));
                        ViewUtils.setViewVisibility(this.distanceLabel, View.VISIBLE);
                    }
                    else
                        ViewUtils.setViewVisibility(this.distanceLabel, View.GONE);
                }
                else {
                    ViewUtils.setTextValue(this.title, "");
                    ViewUtils.setViewVisibility(this.distanceLabel, View.GONE);
                }
            }


        }
    }


}
