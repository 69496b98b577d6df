/*
 * Nested ViewPager that claims a horizontal gesture from its outer container when it has pages to
 * flip.
 */
package cn.com.bravono.taxi.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * 放在外层 ViewPager 里的 ViewPager：有多页时，在它上面的滑动由它自己翻页，外层不抢。
 */
public class InsideViewPager extends ViewPager {

	private ViewParent viewParent;

	public InsideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Usually the outer pager; without it the inner pager never blocks interception.
	 */
	public void setViewParent(ViewParent viewParent) {
		this.viewParent = viewParent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Requested on ACTION_DOWN because Android clears the disallow flag at the start of each
		// gesture. With zero or one page the outer pager keeps its swipes.
		if (viewParent != null && ev.getAction() == MotionEvent.ACTION_DOWN
				&& getAdapter() != null && getAdapter().getCount() > 1) {
			viewParent.requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}
}
