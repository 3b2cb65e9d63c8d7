package com.meldetec.rutando.rcisneros.JGView_04.filtered;

import com.meldetec.rutando.rcisneros.JGView_04.pois.PoiListFragment;
import com.meldetec.rutando.rcisneros.R;

/**
 * The POI list over the guide map limited to the filtered POIs; it returns the chosen POI as
 * "poiId" like PoiListFragment.
 */
public class FilteredPoiListFragment extends PoiListFragment
{
    public static FilteredPoiListFragment newInstance(FilteredPoiAdapter adapter)
    {
        FilteredPoiListFragment fragment = new FilteredPoiListFragment();
        fragment.setAdapter(adapter);
        return fragment;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_jgview_04_filtered_poi_list;
    }

    @Override
    protected String getNavigationKey()
    {
        return "FilteredPOIListFragment";
    }
}
