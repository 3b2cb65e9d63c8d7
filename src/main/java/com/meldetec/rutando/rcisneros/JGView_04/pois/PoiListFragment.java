package com.meldetec.rutando.rcisneros.JGView_04.pois;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.Poi;

/**
 * List of the guide's POIs shown over the guide map. Choosing one closes the list and hands the
 * POI's key back to the map as "poiId" (saveExtraState), which centres on it.
 */
public class PoiListFragment extends BaseFragment
{
    private PoiAdapter adapter;
    private ListView listView;
    private Bundle result;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (callbacks != null)
            {
                result = new Bundle();
                result.putString("poiId", ((Poi) parent.getItemAtPosition(position)).getId());
                callbacks.reset();
            }
        }
    };

    public static PoiListFragment newInstance(PoiAdapter adapter)
    {
        PoiListFragment fragment = new PoiListFragment();
        fragment.setAdapter(adapter);
        return fragment;
    }

    /**
     * The adapter is not kept when the fragment is recreated; the guide map sets it again.
     */
    public void setAdapter(PoiAdapter adapter)
    {
        this.adapter = adapter;
        if (listView != null)
        {
            listView.setAdapter(adapter);
        }
    }

    protected int getLayoutId()
    {
        return R.layout.fragment_jgview_04_poi_list;
    }

    @Override
    protected String getNavigationKey()
    {
        return "POIListFragment";
    }

    /**
     * Null when the list is left without choosing a POI.
     */
    @Override
    public Bundle saveExtraState()
    {
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(getLayoutId(), container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        listView.setAdapter(null);
        listView = null;
        super.onDestroyView();
    }
}
