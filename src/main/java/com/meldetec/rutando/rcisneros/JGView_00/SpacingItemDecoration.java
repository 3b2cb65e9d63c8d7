package com.meldetec.rutando.rcisneros.JGView_00;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds left and top offsets, in pixels, to every item except the one at adapter position 0.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int topSpacing; //Top margin on the item
    private final int leftSpacing; // Left margin on the item

    public SpacingItemDecoration(int leftSpacing, int topSpacing) {
        this.topSpacing = topSpacing;
        this.leftSpacing = leftSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The default call zeroes outRect, so skipped items get no offset.
        super.getItemOffsets(outRect, view, parent, state);

        // Skip the first item so the spacing only appears between items
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = topSpacing;
            outRect.left = leftSpacing;
        }
    }
}
