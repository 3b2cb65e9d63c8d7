/*
 * Adapts a list of AccessPoint objects to rows that show each name. A tapped row is passed to one
 * optional LinkAdapterListener. The list that owns the rows calls selectLink with the tapped
 * position. The adapter looks up that AccessPoint and passes itself along, so one listener can
 * serve several adapters.
 */
package com.meldetec.rutando.rcisneros.JGView_04.links;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.AccessPoint;

import java.util.ArrayList;

/**
 * The accesses of a guide, one row each with its name. A tapped row goes to the listener.
 */
public class LinkAdapter extends BaseAdapter
{
    public interface LinkAdapterListener
    {
        void onLinkSelected(LinkAdapter adapter, AccessPoint link);
    }

    private final ArrayList<AccessPoint> links;
    private final LayoutInflater inflater;
    private LinkAdapterListener listener;

    public LinkAdapter(ArrayList<AccessPoint> links, Context context)
    {
        this.links = links;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(LinkAdapterListener listener)
    {
        this.listener = listener;
    }

    /**
     * This method is package-private so the list fragment in this package can call it. With no
     * listener set, the tap is dropped.
     */
    void selectLink(int position)
    {
        if (listener != null)
        {
            listener.onLinkSelected(this, getItem(position));
        }
    }

    @Override
    public int getCount()
    {
        return links.size();
    }

    @Override
    public AccessPoint getItem(int position)
    {
        return links.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses the recycled row if there is one. Otherwise it inflates jgview_04_list_item,
        // which must hold a descripTitle TextView.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.jgview_04_list_item, parent, false);
        ((TextView) view.findViewById(R.id.descripTitle)).setText(getItem(position).getName());
        return view;
    }
}
