/*
 * Keeps a MapRef, a POI list and a viewport box in fields that the setters may fill at any time
 * and that the inner MapRefView reads only when it draws. Each setter calls refresh, which
 * invalidates the view only while it exists. MapRefView fits the map's bounds into its own size
 * and converts Mercator coordinates to pixels to draw the image, blue POI dots and a red viewport
 * outline. When a finger lifts inside the map, it converts the touch back into a MercatorPoint for
 * the listener.
 */
package com.meldetec.rutando.rcisneros.JGView_04.MapRef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.MapViewState;
import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.MapRef;
import com.meldetec.rutando.rcisneros.map.guide.Poi;

import java.util.List;

/**
 * The guide's reference map: its overview image placed on the map's bounds, with the POIs and the
 * part of the map the guide map shows. A tap hands the point under it to the listener.
 * Everything may be set before the fragment has a view.
 */
public class MapRefFragment extends BaseFragment
{
    public interface MapRefListener
    {
        void onPointSelected(MercatorPoint point);
    }

    private MapRefListener listener;
    private MapRef mapRef;
    private List<Poi> pois;
    private BoundingBox viewport;
    private MapRefView mapRefView;

    public static MapRefFragment newInstance()
    {
        return new MapRefFragment();
    }

    public void setListener(MapRefListener listener)
    {
        this.listener = listener;
    }

    public void setMapRef(MapRef mapRef)
    {
        this.mapRef = mapRef;
        refresh();
    }

    public void setPois(List<Poi> pois)
    {
        this.pois = pois;
        refresh();
    }

    /**
     * The part of the map on the guide map's screen.
     */
    public void setDrawableArea(MapViewState area)
    {
        // Only the state's bounds are used, wrapped in a new BoundingBox that onDraw outlines.
        viewport = new BoundingBox(area.getBounds());
        refresh();
    }

    public void setMapState(MapViewState state)
    {
        // Same as setDrawableArea: only the bounds are taken from the state.
        setDrawableArea(state);
    }

    private void refresh()
    {
        // Before onCreateView or after onDestroyView there is no view, so the new value just waits
        // in its field until the next draw.
        if (mapRefView != null)
        {
            mapRefView.invalidate();
        }
    }

    @Override
    protected String getNavigationKey()
    {
        return "MapRefFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_jgview_04_map_ref, container, false);

        mapRefView = new MapRefView(inflater.getContext());
        ((ViewGroup) rootView.findViewById(R.id.mapRefFrame)).addView(mapRefView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Cleared so that refresh stops invalidating a view that is no longer shown.
        mapRefView = null;
        super.onDestroyView();
    }

    /**
     * Draws the image fitted into the view with the map's aspect, and maps taps back to the map.
     */
    private class MapRefView extends View
    {
        private final Paint viewportPaint;
        private final Paint poiPaint;
        private final RectF area = new RectF();
        private final float poiRadius;
        private Drawable image;
        private MapRef imageOf;

        MapRefView(Context context)
        {
            super(context);
            float density = getResources().getDisplayMetrics().density;

            viewportPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            viewportPaint.setStyle(Paint.Style.STROKE);
            viewportPaint.setStrokeWidth(2 * density);
            viewportPaint.setColor(Color.RED);

            poiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            poiPaint.setColor(Color.BLUE);
            poiRadius = 3 * density;
        }

        private float toX(double mercatorX)
        {
            BoundingBox bounds = mapRef.getBounds();
            // Linear scale across the map's width. For example, with bounds minX 0 and width 200
            // on an area 400 px wide starting at left 0, mercatorX 50 maps to x 100.
            return area.left + (float) ((mercatorX - bounds.minX) / bounds.width() * area.width());
        }

        private float toY(double mercatorY)
        {
            BoundingBox bounds = mapRef.getBounds();
            // Measured from maxY because Mercator y grows upward while screen y grows downward.
            // With maxY 100 and height 100 on an area with top 50 and height 200, mercatorY 100
            // lands at 50 and mercatorY 50 at 150.
            return area.top + (float) ((bounds.maxY - mercatorY) / bounds.height() * area.height());
        }

        /**
         * Sets area to where the map goes in the view; false while there is no map or no size.
         */
        private boolean placeMap()
        {
            boolean placed = mapRef != null && getWidth() > 0 && getHeight() > 0;
            if (placed)
            {
                BoundingBox bounds = mapRef.getBounds();
                // Taking the smaller scale keeps the whole map inside the view at its own aspect.
                // A 400x300 view with 200x100 bounds gives min(2, 3) = 2, so the area is 400x200,
                // centred at (0, 50, 400, 250).
                float scale = (float) Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
                float width = (float) bounds.width() * scale, height = (float) bounds.height() * scale;
                area.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
            }
            return placed;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            if (placeMap())
            {
                // The drawable is fetched only when the MapRef changes and is reused on later
                // draws.
                if (imageOf != mapRef)
                {
                    imageOf = mapRef;
                    image = mapRef.getDrawable();
                }
                if (image != null)
                {
                    image.setBounds((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
                    image.draw(canvas);
                }

                if (pois != null)
                {
                    for (Poi poi : pois)
                    {
                        MercatorPoint location = poi.getLocation();
                        canvas.drawCircle(toX(location.mercatorX), toY(location.mercatorY), poiRadius, poiPaint);
                    }
                }

                if (viewport != null)
                {
                    // The top edge uses maxY and the bottom edge uses minY because toY flips the
                    // axis.
                    canvas.drawRect(toX(viewport.minX), toY(viewport.maxY), toX(viewport.maxX), toY(viewport.minY), viewportPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // placeMap is rerun so that area matches the current size. Taps in the margins outside
            // the fitted area are ignored.
            if (event.getAction() == MotionEvent.ACTION_UP && placeMap() && area.contains(event.getX(), event.getY()))
            {
                BoundingBox bounds = mapRef.getBounds();
                // This is the inverse of toX and toY. With the area above, a tap at (100, 150)
                // gives x = 0 + 100/400 x 200 = 50 and y = 100 - 100/200 x 100 = 50.
                MercatorPoint point = new MercatorPoint(bounds.minX + (event.getX() - area.left) / area.width() * bounds.width(),
                                                        bounds.maxY - (event.getY() - area.top) / area.height() * bounds.height());
                if (listener != null)
                {
                    listener.onPointSelected(point);
                }
            }
            // Every event is consumed, including ACTION_DOWN, which Android requires before the
            // view will receive the later ACTION_UP.
            return true;
        }
    }
}
