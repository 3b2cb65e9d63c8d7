/*
 * Reads an item's placement and display options from an AttributeReader once, at construction. It
 * exposes them through package-private getters that ARItem's constructor reads.
 */
package com.meldetec.library.extensions.render;

import com.meldetec.library.extensions.AttributeReader;

public class ARItemConfig {
    private  float factorX;
    private  float factorZ;
    private  float offsetX;
    private  float offsetY;
    private  float offsetZ;
    private  boolean totem;
    private  boolean showFicha;
    private  boolean showText;
    private  boolean use3D;

    /**
     * Unset attributes fall back to neutral values: scale factors 1, offsets 0, totem, ficha and
     * text shown, and use3D off. These are the same defaults ARItem applies when it has no config.
     */
    public ARItemConfig(AttributeReader reader) {
        factorX=reader.getFloat("factorx",1f);
        factorZ=reader.getFloat("factorz",1f);

        offsetX=reader.getFloat("offsetx",0f);
        offsetY=reader.getFloat("offsety",0f);
        offsetZ=reader.getFloat("offsetz",0f);

        totem=reader.getBoolean("totem",true);
        showFicha=reader.getBoolean("ficha",true);
        showText=reader.getBoolean("text",true);
        use3D=reader.getBoolean("use3d",false);
    }

    float getFactorX() {
        return factorX;
    }

    float getFactorZ() {
        return factorZ;
    }

    float getOffsetX() {
        return offsetX;
    }

    float getOffsetY() {
        return offsetY;
    }

    float getOffsetZ() {
        return offsetZ;
    }

    boolean isTotem() {
        return totem;
    }

    boolean isShowFicha() {
        return showFicha;
    }

    boolean isShowText() {
        return showText;
    }

    boolean isUse3D() {
        return use3D;
    }
}
