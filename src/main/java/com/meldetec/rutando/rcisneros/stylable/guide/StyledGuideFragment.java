/*
 * Picks slide animations for certain child fragments by name, and sets the map's pixel padding
 * around a scale view and, when enabled, a minicard.
 */
package com.meldetec.rutando.rcisneros.stylable.guide;

import android.util.Pair;
import android.view.View;

import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGView_04.GuideFragment;
import com.meldetec.rutando.rcisneros.R;

public class StyledGuideFragment extends GuideFragment {

    @Override
    protected Pair<Integer, Integer> getFragmentAnimations(String fragment) {
        Pair<Integer, Integer> animation;
        // Names must match exactly and unmatched ones fall back to the base animations; a null
        // name throws, since a string switch dereferences it.
        switch (fragment) {
            case "MapRefFragment":
                animation = new Pair<>(R.animator.fragment_slide_in_right,
                        R.animator.fragment_slide_out_right);
                break;
            case "LinkListFragment":
                animation = new Pair<>(R.animator.fragment_slide_in_up,
                        R.animator.fragment_slide_out_down);
                break;
            default:
                animation = super.getFragmentAnimations(fragment);
        }
        return animation;
    }

    @Override
    protected void refreshMapPadding() {
        final View rootView = getView();
        if (rootView != null && mapView != null) {
            final float scale = BitmapManager.getInstance().getDensity();
            final View scaleView = rootView.findViewById(R.id.scaleView);
            // Scaled by density, so a scale of 2.0 gives 80 px on the left and right.
            final int paddingLFTR = (int) (40 * scale);
            // Without a scale view the top padding is 0, not 40 dp.
            final int topPadding = scaleView != null ? scaleView.getTop() + paddingLFTR : 0;
            final View containerView = minicardEnabled ? rootView.findViewById(R.id.minicardView) : null;
            final int bottomPadding = (int) (40 * scale);
            // Bottom padding keeps the map area clear of the minicard, when shown
            final int containerHeight = containerView != null ?
                    mapView.getBottom() + ((View)mapView.getParent()).getTop() - (rootView.getHeight() - containerView.getHeight() - bottomPadding) :
                    0;
            // The bottom value is the map's bottom in its parent's parent coordinates minus the
            // height above the minicard and its 40 dp gap: with root 1800, minicard 300, scale 2,
            // map bottom 1800 and parent top 0, it is 1800 - 1420 = 380, and 0 with the minicard
            // off.
            mapView.setMapPadding(paddingLFTR, topPadding, paddingLFTR, containerHeight);
        }
    }
}
