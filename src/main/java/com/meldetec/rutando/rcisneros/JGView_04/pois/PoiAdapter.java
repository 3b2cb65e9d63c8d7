/*
 * Backs a ListView with a List of Poi, showing them in list order. The list is held as given, not
 * copied. Each row comes from jgview_04_poi_item, reused when recycled, and shows the drawable
 * from poi.getIcon(2) and the POI's title.
 */
package com.meldetec.rutando.rcisneros.JGView_04.pois;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.Poi;

import java.util.List;

/**
 * The POIs of a guide in the order given, one row each with the POI's map icon and title.
 */
public class PoiAdapter extends BaseAdapter
{
    private final List<Poi> pois;
    private final LayoutInflater inflater;

    public PoiAdapter(List<Poi> pois, Context context)
    {
        this.pois = pois;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return pois.size();
    }

    @Override
    public Poi getItem(int position)
    {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so it does not stay with a POI if the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Both imgIcon and descripTitle are set on every call, so a recycled row never keeps
        // another POI's icon or title.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.jgview_04_poi_item, parent, false);
        Poi poi = getItem(position);

        ((ImageView) view.findViewById(R.id.imgIcon)).setImageDrawable(poi.getIcon(2));
        ((TextView) view.findViewById(R.id.descripTitle)).setText(poi.getTitle());

        return view;
    }
}
