/*
 * Shows GpsOption rows in a ListView and turns an accepted tap into a result Bundle. The items
 * list, set by newInstance or setItems, is shared by the adapter and the click listener, and both
 * index it by list position. An optional GpsOptionFilter can veto a tap. An accepted tap stores
 * the option's id, then asks the host to reset through callbacks. From then on saveExtraState
 * returns that Bundle.
 */
package com.meldetec.rutando.rcisneros.JGView_04.gps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.R;

import java.util.ArrayList;

/**
 * The GPS modes shown over the guide map, the one in use marked. Choosing one the filter accepts
 * closes the list and hands its id back to the map as "optionId" (saveExtraState).
 */
public class GpsOptionsFragment extends BaseFragment
{
    private ArrayList<GpsOption> items;
    // not kept when the fragment is recreated: every option is then accepted
    private GpsOptionFilter filter;
    private Bundle result;

    private final BaseAdapter adapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            // A null items list gives an empty list, so the ListView can be attached before any
            // items arrive. getItem and the click listener never meet a null list, because they
            // only run for positions counted here.
            return items != null ? items.size() : 0;
        }

        @Override
        public GpsOption getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is just the position, so it does not follow an option if the list is
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given. Otherwise it inflates jgview_04_gps_item,
            // which must contain both descripTitle and helpLabel.
            View view = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_04_gps_item, parent, false);
            GpsOption option = getItem(position);

            ((TextView) view.findViewById(R.id.descripTitle)).setText(option.getTitle());
            ((TextView) view.findViewById(R.id.helpLabel)).setText(option.getHelp());
            // The activated state is set on every row, true or false, because a recycled row may
            // still carry the flag from another option.
            view.setActivated(option.isSelected());

            return view;
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            GpsOption option = items.get(position);

            // The tap is ignored when callbacks is null or the filter rejects the option, and any
            // earlier result is left as it was.
            if (callbacks != null && (filter == null || filter.accept(option)))
            {
                // Each accepted tap makes a fresh Bundle, so only the last accepted option's id is
                // returned.
                result = new Bundle();
                result.putInt("optionId", option.getId());
                // The result is filled before reset is invoked.
                callbacks.reset();
            }
        }
    };

    public static GpsOptionsFragment newInstance(ArrayList<GpsOption> items)
    {
        GpsOptionsFragment fragment = new GpsOptionsFragment();
        // Items are assigned directly, with no notify, because no view exists yet.
        fragment.items = items;
        return fragment;
    }

    public void setFilter(GpsOptionFilter filter)
    {
        this.filter = filter;
    }

    public void setItems(ArrayList<GpsOption> items)
    {
        this.items = items;
        // Makes an attached ListView query getCount and getView again for the new list.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected String getNavigationKey()
    {
        return "GPSFragment";
    }

    /**
     * Null when the list is left without choosing an option.
     */
    @Override
    public Bundle saveExtraState()
    {
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_jgview_04_gps, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // The adapter is a field made with the fragment, so each new view gets the same adapter
        // and sees the current items.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        return rootView;
    }
}
