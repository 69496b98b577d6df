/*
 * Subclass of the platform ProgressDialog that adds no behaviour of its own.
 */
package cn.com.bravono.taxi.custom;

import android.content.Context;

/**
 * 等待框，即系统的 ProgressDialog。
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}
}
