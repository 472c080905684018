/*
 * Draws a filled circle centred in the view, in the active or inactive colour depending on a flag.
 * The setters use postInvalidate, so a redraw can be requested from any thread.
 */
package com.dalvivik.android.smarthome.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RoundColorView extends View
{
    /**
     * These defaults are drawn until setColors replaces them.
     */
    private int activeColor = Color.BLUE;
    private int inactiveColor =Color.BLACK;
    
    private boolean active;
    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    
    public RoundColorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        initPaint();
    }
    
    private void initPaint()
    {
        paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
    }
    
    public void setColors(int activeColor, int inactiveColor)
    {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        // postInvalidate rather than invalidate allows this to be called off the UI thread.
        postInvalidate();
    }
    
    public void deactivate()
    {
        set(false);
    }
    
    public void activate()
    {
        set(true);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        paint.setColor(active ? activeColor : inactiveColor);
        // The radius is a third of the height, and the width only positions the centre. For
        // example, a 90x60 view draws at (45,30) with radius 20; integer division drops fractions.
        canvas.drawCircle(viewWidth/2, viewHeight/2, viewHeight/3, paint);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // These are cached for onDraw. Before the first layout both are 0, so the circle would
        // have zero radius.
        viewWidth = w;
        viewHeight = h;
    }
    
    public void set(boolean value)
    {
        active = value;
        postInvalidate();
    }
}
