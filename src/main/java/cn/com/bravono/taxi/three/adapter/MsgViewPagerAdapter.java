/*
 * Pager adapter over a fixed array of prebuilt page views. Each page's key object is the view
 * itself, so instantiateItem adds it to the container and destroyItem removes it, and the same
 * views return when paged back to.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/** 消息中心: 系统消息/个人消息两页 */
public class MsgViewPagerAdapter extends PagerAdapter {

	Context ctx;
	View[] pages;

	public MsgViewPagerAdapter(Context ctx, View[] pages) {
		this.ctx = ctx;
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages[position]);
		return pages[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(pages[position]);
	}
}
