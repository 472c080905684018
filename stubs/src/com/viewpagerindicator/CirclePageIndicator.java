/*
 * Stand-in for the ViewPagerIndicator library's CirclePageIndicator, which is not served for
 * AndroidX's ViewPager: a view that draws one dot per page of the ViewPager it is given and fills
 * the dot of the current page. Only the members the app calls.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    /**
     * The attribute set only goes to View: the colours and stroke width are fixed here, unlike the
     * library, which reads them from its styled attributes.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setStyle(Paint.Style.STROKE);
        pagePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        pagePaint.setColor(0xFF9E9E9E);
        currentPaint.setColor(0xFF1565C0);
    }

    /**
     * A pager without an adapter is accepted here, unlike the library, which throws
     * IllegalStateException; this view then draws no dots.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        currentPage = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (viewPager != null) {
            currentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float radius = 4 * getResources().getDisplayMetrics().density;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += step) {
            canvas.drawCircle(x, y, radius, i == currentPage ? currentPaint : pagePaint);
        }
    }
}
