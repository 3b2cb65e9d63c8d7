package com.meldetec.rutando.rcisneros.JGView_04.pois;

import android.content.Context;
import android.widget.TextView;

import com.meldetec.library.extensions.map.items.MapItemView;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.Poi;

/**
 * Balloon with the title of the POI selected on the guide map, standing on the POI's position.
 */
public class PoiItemView extends MapItemView
{
    private final TextView titleView;
    private Poi item;

    public PoiItemView(Context context)
    {
        super(context);
        inflate(context, R.layout.jgview_04_poi_item_view, this);
        titleView = (TextView) findViewById(R.id.descripTitle);
    }

    public Poi getItem()
    {
        return item;
    }

    public void setItem(Poi poi)
    {
        item = poi;
        geoCenter = poi.getLocation();
        titleView.setText(poi.getTitle());
    }
}
