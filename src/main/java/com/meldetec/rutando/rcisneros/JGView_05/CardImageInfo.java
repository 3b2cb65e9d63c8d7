/*
 * Builds four white TextViews stacked vertically in the constructor, the first in bold, and keeps
 * them in fields so setImageInfo can fill them from an ImageItem. Each label hides itself when its
 * own text is null or empty, whatever the visibility of the whole view.
 */
package com.meldetec.rutando.rcisneros.JGView_05;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.rcisneros.JGGallery.ImageItem;

/**
 * The texts of an image (title, subtitle, url and note) under it; hidden when the image has none.
 */
public class CardImageInfo extends LinearLayout {
    private TextView titleView;
    private TextView subtitleView;
    private TextView urlView;
    private TextView noteView;

    public CardImageInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = addLabel(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        subtitleView = addLabel(context);
        urlView = addLabel(context);
        noteView = addLabel(context);
    }

    private TextView addLabel(Context context) {
        TextView label = new TextView(context);
        // 0xFFFFFFFF is opaque white in ARGB.
        label.setTextColor(0xFFFFFFFF);
        addView(label);
        return label;
    }

    private static void setLabel(TextView label, String text) {
        label.setText(text);
        // GONE rather than INVISIBLE, so an empty label takes no space and the labels below it
        // move up.
        label.setVisibility(JGTextManager.isNullOrEmpty(text) ? GONE : VISIBLE);
    }

    public void setImageInfo(ImageItem info) {
        // The labels are still filled while the view is hidden, so they hold the current texts if
        // it is shown later.
        setVisibility(info.hasContent() ? VISIBLE : GONE);
        setLabel(titleView, info.getTitle());
        setLabel(subtitleView, info.getSubtitle());
        setLabel(urlView, info.getUrl());
        setLabel(noteView, info.getNote());
    }
}
