/*
 * A non-clickable section header for the categorised list, showing its title string in the group
 * layout.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.bravono.taxi.R;

public class MenuGroup implements CategoryListItem<String> {
	
	String title;

	public MenuGroup(String title) {
		this.title = title;
	}

	public int getLayout() {
		return R.layout.three_listitem_group;
	}

	public boolean isClickable() {
		return (false);
	}

	/**
	 * Reuses the passed view when present, otherwise inflates the header layout, then sets the
	 * title.
	 */
	public View getView(Context ctxt, View v, LayoutInflater inflater) {
		if (v == null) {
			v = inflater.inflate(R.layout.three_listitem_group, null);
		}

		TextView tv = (TextView) v.findViewById(R.id.three_listitem_group_text);

		tv.setText(title);

		return (v);
	}

	/**
	 * Headers carry no id of their own, so every header reports 0.
	 */
	public int getItemId() {
		return 0;
	}

	public String getValue() {
		return title;
	}
}
