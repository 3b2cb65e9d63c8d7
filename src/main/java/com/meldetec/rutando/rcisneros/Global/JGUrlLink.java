/*
 * Extends a link URL with a title, flags and a layout spec, and when flag bit 4096 is set turns
 * the spec into RelativeLayout parameters in pixels. The spec is read as x,y,width,height floats,
 * scaled by the shared links scale and converted through BitmapManager. The spec string is then
 * cleared, so getLayoutSpec returns an empty string for positioned links.
 */
package com.meldetec.rutando.rcisneros.Global;

import android.widget.RelativeLayout;

import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;

public class JGUrlLink extends JGUrl {
    private int flags;
    private String title;
    private String layoutSpec;
    private RelativeLayout.LayoutParams layoutParams;

    public JGUrlLink(String url, String title, String layout, int flags) {
        super(url);
        this.title = title;
        this.layoutSpec = layout;
        this.flags = flags;
        if (this.hasPositionFlag()) {
            // Example: -10,20,100,50 at scale 1 gives a 100 by 50 box placed 20 from the top and
            // 10 from the right; a negative coordinate anchors to the opposite edge.
            String[] parts = this.layoutSpec.split(",");
            if (parts.length >= 4) {
                float linksScale = BitmapManager.getInstance().getLinksScale();
                float xSpec = Float.parseFloat(parts[0]);
                float ySpec = Float.parseFloat(parts[1]);
                float wSpec = Float.parseFloat(parts[2]);
                float hSpec = Float.parseFloat(parts[3]);
                this.layoutParams = new RelativeLayout.LayoutParams(BitmapManager.getInstance().toHorizontalPixels(wSpec * linksScale), BitmapManager.getInstance().toVerticalPixels(hSpec * linksScale));
                // Rule 12 is ALIGN_PARENT_BOTTOM and 10 is ALIGN_PARENT_TOP; below, 11 and 9 are
                // the right and left alignments.
                if (ySpec < 0.0F) {
                    this.layoutParams.addRule(12);
                    this.layoutParams.bottomMargin = BitmapManager.getInstance().toVerticalPixels(-ySpec * linksScale);
                } else {
                    this.layoutParams.addRule(10);
                    this.layoutParams.topMargin = BitmapManager.getInstance().toVerticalPixels(ySpec * linksScale);
                }

                if (xSpec < 0.0F) {
                    this.layoutParams.addRule(11);
                    this.layoutParams.rightMargin = BitmapManager.getInstance().toHorizontalPixels(-xSpec * linksScale);
                } else {
                    this.layoutParams.addRule(9);
                    this.layoutParams.leftMargin = BitmapManager.getInstance().toHorizontalPixels(xSpec * linksScale);
                }
            } else {
                // With fewer than four numbers the view keeps its content size (-2 is
                // WRAP_CONTENT) and gets no alignment.
                this.layoutParams = new RelativeLayout.LayoutParams(-2, -2);
            }

            this.layoutSpec = "";
        }

    }

    public String getTitle() {
        return this.title;
    }


    public String getLayoutSpec() {
        return this.layoutSpec;
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean hasPositionFlag() {
        return (this.flags & 4096) != 0;
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return this.layoutParams;
    }
}
