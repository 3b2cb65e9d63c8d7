package com.meldetec.rutando.rcisneros.JGView_04.filtered;

import android.content.Context;

import com.meldetec.rutando.rcisneros.JGView_04.pois.PoiAdapter;
import com.meldetec.rutando.rcisneros.map.guide.Poi;

import java.util.List;

/**
 * The POIs the guide's filter keeps (appData.plist filterClass), for FilteredPoiListFragment.
 */
public class FilteredPoiAdapter extends PoiAdapter
{
    public FilteredPoiAdapter(List<Poi> pois, Context context)
    {
        super(pois, context);
    }
}
