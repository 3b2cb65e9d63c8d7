package com.meldetec.rutando.rcisneros.JGView_04;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.meldetec.library.extensions.JGTextManager;

/**
 * Scale bar of the guide map: the longest round distance (1, 2 or 5 times a power of ten metres)
 * that fits in the view's width, drawn as a bar with its length above it.
 */
public class ScaleView extends View
{
    private final Paint paint;
    // metres of ground per pixel of the view
    private float scale;

    public ScaleView(Context context)
    {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setScale(float scale)
    {
        if (this.scale != scale)
        {
            this.scale = scale;
            invalidate();
        }
    }

    /**
     * The longest of 1, 2 and 5 times a power of ten that is not above the given metres.
     */
    static float roundDistance(float metres)
    {
        float power = (float) Math.pow(10, Math.floor(Math.log10(metres)));
        float first = metres / power;
        return (first >= 5 ? 5 : first >= 2 ? 2 : 1) * power;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (scale > 0 && width > 0)
        {
            float metres = roundDistance(width * scale);
            float left = getPaddingLeft();
            float right = left + metres / scale;
            float bottom = getHeight() - getPaddingBottom() - paint.getStrokeWidth();
            float tick = paint.getTextSize() * 0.5f;

            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, bottom - tick, left, bottom, paint);
            canvas.drawLine(right, bottom - tick, right, bottom, paint);
            canvas.drawText(JGTextManager.formatDistance(metres), left + tick, bottom - tick, paint);
        }
    }
}
