/*
 * Image view for one BackgroundNews that shows a shared placeholder colour until the item's
 * level-2 image is loaded. setItem unloads the previous item's level with the same observer before
 * loading the new one. Each view therefore keeps at most one item's image requested.
 */
package com.meldetec.rutando.rcisneros.JGIntro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.level.LoadListenerAdapter;
import com.meldetec.rutando.rcisneros.background.BackgroundNews;

public class ItemImageView extends ImageView {

    private final LoadListenerAdapter itemObserver;
    /**
     * Created from the first context that needs it and then used by every instance.
     */
    private static Drawable placeholder = null;
    private BackgroundNews item;

    public ItemImageView(Context context) {
        super(context);
        // Receives the loaded news object and shows its image. The same instance is passed to both
        // loadLevel and unloadLevel.
        itemObserver = new LoadListenerAdapter() {
            @Override
            public void onLoaded(Object object, int level) {
                setImageDrawable(((BackgroundNews)object).getImage());
            }
        };

        setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (ItemImageView.placeholder == null)
            ItemImageView.placeholder = ViewUtils.getDrawableRes(context, R.color.gallery_p1);
        setImageDrawable(ItemImageView.placeholder);
    }

    public BackgroundNews getItem() {
        return item;
    }

    public void setItem(BackgroundNews item) {
        if (this.item != null)
            this.item.unloadLevel(2, itemObserver);
        this.item = item;
        // The placeholder is shown at once, so a reused view does not keep the old item's image
        // while the new one loads.
        setImageDrawable(ItemImageView.placeholder);
        if (this.item != null)
            this.item.loadLevel(2, itemObserver);
    }

}
