/*
 * A flat image button that shows a placeholder rectangle and stays disabled until it is given a
 * PoiImageCard. setItem cancels any card held before, starts loading the new one with a single
 * listener shared by every load, and enables the button. When the card reports it has loaded, the
 * listener replaces the placeholder with the card's bitmap.
 */
package com.meldetec.rutando.rcisneros.JGView_05;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.level.LoadListenerAdapter;
import com.meldetec.rutando.rcisneros.poi.card.PoiImageCard;

public class SelectionButton extends ImageButton {

    private LoadListenerAdapter itemListener;
    private PoiImageCard item;

    public SelectionButton(Context context) {
        super(context);

        this.setup();
    }

    private void setup() {
        this.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.setPadding(0, 0, 0, 0);
        ViewUtils.setBackgroundCompat(this, null);
        this.setEnabled(false);
        this.setImageDrawable(ViewUtils.getDrawableRes(
                getContext(), R.drawable.rectangle_selection));
        // Built once and reused for every card, so each load call passes the same listener; a null
        // source is ignored and the current image stays.
        this.itemListener = new LoadListenerAdapter() {
            @Override
            public void onLoaded(Object from, int level) {
                if (from != null) {
                    final PoiImageCard item = ((PoiImageCard) from);
                    SelectionButton.this.setImageDrawable(item.getBitmap());
                }
            }
        };
    }

    private void releaseItem() {
        if (this.item != null) {
            this.item.cancel();
            this.item = null;
        }
    }

    /**
     * When the button is garbage-collected, the card it still holds is cancelled.
     */
    @Override
    protected void finalize() throws Throwable {
        this.releaseItem();

        super.finalize();
    }

    public void setItem(PoiImageCard poi) {
        // The previous card is cancelled before the new one is stored; passing null leaves the
        // button disabled with whatever image it last showed.
        this.releaseItem();
        this.item = poi;
        if (this.item != null) {
            this.item.load(this.itemListener);
            this.setEnabled(true);
        } else
            this.setEnabled(false);
    }
}
