/*
 * Lays a list of menu cells out as ViewPager pages. With any orientation other than 1 the list is
 * cut into pages of PAGE_SIZE cells side by side; with orientation 1 a single vertical page holds
 * every cell, or there is no page when the list is empty. Each page is a LinearLayout built fresh
 * in instantiateItem and is itself the object the pager tracks, and a tap on a cell goes to the
 * TabGroup that is the activity's parent.
 */
package cn.com.bravono.taxi.four.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.bean.MenuBean;

import java.util.List;

/**
 * "我的"功能格子: 0 横向, 每页 PAGE_SIZE 个; 1 纵向, 一页显示全部; 点击交给 TabGroup 的菜单处理
 */
public class MeFunctionAdapter extends PagerAdapter {
	private static final int PAGE_SIZE = 4;

	/**
	 * The activity must have a TabGroup as its parent, or the cast in the click handler fails.
	 */
	Activity ctx;
	List<MenuBean> datas;
	int orientation;

	public MeFunctionAdapter(Activity ctx, List<MenuBean> datas, int orientation) {
		this.ctx = ctx;
		this.datas = datas;
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		// Together with getItemPosition returning POSITION_NONE, this makes the pager discard and
		// rebuild every page in the new layout.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (orientation == 1) {
			return datas.isEmpty() ? 0 : 1;
		}
		// Ceiling division: 9 items give (9 + 3) / 4 = 3 pages, 8 give 2, and 0 give 0.
		return (datas.size() + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// Marks every page as changed, so notifyDataSetChanged always rebuilds pages rather than
		// keeping ones laid out for the old orientation.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LinearLayout page = new LinearLayout(ctx);
		page.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		int from = orientation == 1 ? 0 : position * PAGE_SIZE;
		// The last page may be short: with 9 items, page 2 runs from 8 to min(12, 9) = 9, a single
		// cell.
		int to = orientation == 1 ? datas.size() : Math.min(from + PAGE_SIZE, datas.size());
		LayoutInflater inflater = LayoutInflater.from(ctx);
		for (int i = from; i < to; i++) {
			final MenuBean menu = datas.get(i);
			// Inflated with the page as parent only for its layout params and not attached, so
			// addView below attaches it exactly once.
			View cell = inflater.inflate(R.layout.me_function_item, page, false);
			((ImageView) cell.findViewById(R.id.me_function_img)).setImageResource(menu.getImgRes());
			((TextView) cell.findViewById(R.id.me_function_name)).setText(menu.getName());
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TabGroup) ctx.getParent()).handleMenuClick(menu);
				}
			});
			page.addView(cell);
		}
		container.addView(page);
		// Returning the page view itself is what the identity check in isViewFromObject expects.
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
