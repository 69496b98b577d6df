/*
 * ViewPager whose swipe paging can be switched off while keeping programmatic paging.
 */
package cn.com.bravono.taxi.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 主界面的 ViewPager，可关掉手指滑动翻页。
 */
public class MyViewPager extends ViewPager {

	private boolean touchEventEnabled = true;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchEventEnabled(boolean enabled) {
		touchEventEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When disabled it never intercepts, so touches pass to child views.
		return touchEventEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false here makes the pager ignore drags entirely, while setCurrentItem still
		// changes pages.
		return touchEventEnabled && super.onTouchEvent(ev);
	}
}
