/*
 * Wraps a MenuBean as a clickable list entry that shows the menu's name in a row layout and
 * exposes the bean's id and the bean itself.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.MenuBean;

public class MenuChild implements CategoryListItem<MenuBean> {

	MenuBean menu;

	public MenuChild(MenuBean menu) {
		this.menu = menu;
	}

	public int getLayout() {

		return R.layout.three_listitem;
	}

	public boolean isClickable() {

		return (true);
	}

	/**
	 * Inflates the row only when no view is passed for reuse, so a reused view must come from this
	 * same row layout for the text lookup to succeed.
	 */
	public View getView(Context ctxt, View v, LayoutInflater inflater) {
		if (v == null) {
			v = inflater.inflate(R.layout.three_listitem, null);
		}

		TextView name = (TextView) v
				.findViewById(R.id.three_listitem_text);

		name.setText(menu.getName());

		switch (menu.getState()) {
		default:
			break;
		}
		return (v);
	}

	public int getItemId() {
		// Narrows the bean's boxed id to an int; a null id throws here.
		return menu.getId().intValue();
	}

	public MenuBean getValue() {
		return menu;
	}
}
