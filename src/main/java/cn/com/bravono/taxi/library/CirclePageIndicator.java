/*
 * Draws one outlined dot per ViewPager page in a centered row, and a filled dot that slides
 * between them as the user swipes. The indicator registers itself as the pager's page-change
 * listener, stores the current page and scroll offset, and redraws; a listener set through
 * setOnPageChangeListener receives the same events forwarded. setCurrentItem needs setViewPager to
 * have been called first.
 */
package cn.com.bravono.taxi.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager 的页码圆点：每页一个空心圆，当前页实心，翻页时跟着移动。页数在绘制时取。
 */
public class CirclePageIndicator extends View implements PageIndicator {

    /**
     * Dot radius: 3 dp converted to pixels with the screen density, e.g. 6 px at density 2.
     */
    private final float mRadius;
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(Color.GRAY);
        mPaintFill.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits one dot diameter plus one pixel and the vertical padding: a 6 px radius with no
        // padding gives 13 px, then resolved against the parent's spec.
        int height = (int) (2 * mRadius + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No pager or no adapter counts as zero pages and nothing is drawn.
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float step = 3 * mRadius;
        // Dot centers are step = 3 radii apart and left is the first center, which centers the
        // row: width 100, radius 6 and 4 pages give step 18 and left (100 - 54) / 2 = 23.
        float left = (getWidth() - step * (count - 1)) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, mPaintStroke);
        }
        // The filled dot moves between centers by the swipe offset; clamping the page to count - 1
        // keeps it on the row if pages were removed.
        canvas.drawCircle(left + (Math.min(mCurrentPage, count - 1) + mPageOffset) * step, cy, mRadius, mPaintFill);
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // This replaces any listener already set on the pager; other code must register through
        // setOnPageChangeListener here to keep receiving events.
        mViewPager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        // position is the left page of the swipe and positionOffset its fraction toward the next
        // page; onDraw uses both to place the filled dot.
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While a swipe is in progress the offset already places the dot, so the page is set from
        // here only when the pager is at rest.
        if (mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
