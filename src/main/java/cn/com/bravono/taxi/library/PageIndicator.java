/*
 * Contract for a view that follows a ViewPager's position, receiving its page-change callbacks by
 * extending ViewPager.OnPageChangeListener.
 */
package cn.com.bravono.taxi.library;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();

}
