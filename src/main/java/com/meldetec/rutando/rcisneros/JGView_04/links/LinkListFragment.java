package com.meldetec.rutando.rcisneros.JGView_04.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.R;

/**
 * List of the guide's accesses shown over the guide map. A tapped access goes to the adapter's
 * listener, which opens it; the list stays below the opened screen.
 */
public class LinkListFragment extends BaseFragment
{
    private LinkAdapter adapter;
    private ListView listView;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ((LinkAdapter) parent.getAdapter()).selectLink(position);
        }
    };

    public static LinkListFragment newInstance(LinkAdapter adapter)
    {
        LinkListFragment fragment = new LinkListFragment();
        fragment.setAdapter(adapter);
        return fragment;
    }

    /**
     * The adapter is not kept when the fragment is recreated; the guide map sets it again.
     */
    public void setAdapter(LinkAdapter adapter)
    {
        this.adapter = adapter;
        if (listView != null)
        {
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected String getNavigationKey()
    {
        return "LinkListFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_jgview_04_links, container, false);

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
