/*
 * Edit box whose filter blocks edits that start inside a fixed leading prefix, while leaving
 * earlier filters in place.
 */
package cn.com.bravono.taxi.custom;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 输入框：setInitValue 给出的前缀（如车牌的省市简称）删改不掉，整段替换除外。
 */
public class ETEditText extends EditText {

	private String initValue;

	public ETEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The extra filter is appended after the existing ones instead of replacing them, so
		// limits set in XML such as maxLength still apply.
		InputFilter[] old = getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Returning null accepts the edit; returning the replaced range unchanged cancels
				// it. Example with prefix "AB" and text "AB123": deleting "B" (dstart 1, dend 2)
				// is cancelled. Typing at dstart 2 is allowed, and select-all replace (dstart 0,
				// dend 5) is allowed.
				if (initValue == null || (dstart == 0 && dend == dest.length())
						|| dstart >= initValue.length() || !dest.toString().startsWith(initValue)) {
					return null;
				}
				return dest.subSequence(dstart, dend);
			}
		};
		setFilters(filters);
	}

	/**
	 * Only stores the prefix; the guard applies once the text itself begins with it.
	 */
	public void setInitValue(String initValue) {
		this.initValue = initValue;
	}
}
