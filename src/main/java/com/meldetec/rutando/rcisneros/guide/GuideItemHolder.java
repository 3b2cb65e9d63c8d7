/*
 * Row holder for a guide item in a gallery list. It shows the first two lines of the item's text
 * as title and subtitle, and loads a level 2 image into the image view. bindItem swaps items only
 * when the reference changes. Before requesting the new item's image it releases the previous
 * item's image load through unbindItem. The load callback reads whichever item is bound when it
 * fires.
 */
package com.meldetec.rutando.rcisneros.guide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.level.LoadListenerAdapter;
import com.meldetec.rutando.rcisneros.level.model.GuideItem;

class GuideItemHolder extends RecyclerView.ViewHolder {
    private TextView subtitleView;
    private TextView titleView;
    private ImageView imageView;
    private GuideItem item;
    private LoadListenerAdapter imageListener;

    GuideItemHolder(View view) {
        super(view);
        this.imageView = (ImageView) view.findViewById(R.id.image);
        this.subtitleView = (TextView) view.findViewById(R.id.subtitleLabel);
        this.titleView = (TextView) view.findViewById(R.id.titleLabel);
        // Without an image view no listener is created, so loadLevel later receives a null
        // listener.
        if (this.imageView != null) {
            this.imageListener = new LoadListenerAdapter() {
                @Override
                public void onLoaded(Object object, int result) {
                    // The load can finish after unbindItem has cleared the item, and then the
                    // callback does nothing.
                    if (item != null) {
                        imageView.setImageDrawable(item.getImage());
                    }
                }
            };
        }
    }

    /**
     * Text "A\nB\nC" gives title A and subtitle B, and further lines are ignored; an empty text
     * splits to one empty line, which clears both labels.
     */
    private void setTexts(String[] lines) {
        if (lines.length > 1) {
            ViewUtils.setTextValue(subtitleView, lines[1]);
        } else {
            subtitleView.setText("");
        }
        if (lines.length > 0) {
            ViewUtils.setTextValue(titleView, lines[0]);
        } else {
            titleView.setText("");
        }
    }

    private void bindGuide(GuideItem item) {
        if (item != null) {
            setTexts(item.getText().split("\n"));
            registerImageListener();
        }
    }

    private void registerImageListener() {
        this.item.loadLevel(2, imageListener);
    }

    void bindItem(GuideItem item) {
        if (item != this.item) {
            unbindItem();
            this.item = item;
            bindGuide(this.item);
        }
    }

    public void unbindItem() {
        if (this.item != null) {
            this.item.unloadLevel(2, imageListener);
            this.item = null;
        }
    }
}
