/*
 * List-entry contract: each entry gives its layout, fills a reusable view, and reports
 * clickability, id and value.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface CategoryListItem<T> {

	public int getLayout();

	public View getView(Context ctxt, View v, LayoutInflater inflater);

	public boolean isClickable();

	public int getItemId();

	public T getValue();
}
