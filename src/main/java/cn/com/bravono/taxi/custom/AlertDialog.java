/*
 * Dialog built on its own layout instead of the platform AlertDialog. Its Builder creates the
 * dialog at once, so each setter writes directly into the dialog's views. The title, message and
 * buttons only become visible when they are set. The private setButton wires each click to the
 * caller's listener and then to the dismiss rule.
 */
package cn.com.bravono.taxi.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.bravono.taxi.R;

/**
 * 提示框：标题、内容、自定义视图和确定/取消两个按钮。
 * 点击按钮调用其监听后关闭（setDismissOnClick(false) 时不关闭）。
 * 用 Application、Service、广播等非 Activity 的 Context 创建时，作为系统提示窗口显示。
 */
public class AlertDialog extends Dialog {

	private boolean dismissOnClick = true;

	protected AlertDialog(Context context) {
		super(context);
		// requestWindowFeature must run before setContentView, or the platform throws; this
		// removes the window title so the layout's own alert_title is used.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert_dialog);
		if (!(context instanceof Activity)) {
			// A system alert window type lets the dialog show without an Activity token; it
			// requires the SYSTEM_ALERT_WINDOW permission.
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Overridden so the title goes into the layout's alert_title view, since the window title
		// bar was removed in the constructor.
		showText(R.id.alert_title, title);
	}

	private void showText(int id, CharSequence text) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(text);
		// Visibility is forced on every call, so setting any text, even an empty one, shows the
		// view.
		tv.setVisibility(View.VISIBLE);
	}

	private void setButton(final int which, CharSequence text, final OnClickListener listener) {
		View button = getButton(which);
		((TextView) button.findViewById(R.id.button_layout_text)).setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is allowed; the button then only dismisses the dialog, or does
				// nothing if dismissOnClick is false.
				if (listener != null) {
					listener.onClick(AlertDialog.this, which);
				}
				// dismissOnClick is read at click time, so setDismissOnClick works whether it is
				// called before or after the buttons are set.
				if (dismissOnClick) {
					dismiss();
				}
			}
		});
	}

	/**
	 * @param which BUTTON_POSITIVE 或 BUTTON_NEGATIVE
	 * @return 按钮，文字在其中的 R.id.button_layout_text
	 */
	public View getButton(int which) {
		// Any value other than BUTTON_POSITIVE, including unexpected ones, maps to the negative
		// button.
		return findViewById(which == BUTTON_POSITIVE ? R.id.alert_positive : R.id.alert_negative);
	}

	public static class Builder {

		private final AlertDialog dialog;

		public Builder(Context context) {
			// The dialog exists from here on, so create() and show() return this same instance
			// however many times they are called.
			dialog = new AlertDialog(context);
		}

		public Builder setTitle(CharSequence title) {
			dialog.setTitle(title);
			return this;
		}

		public Builder setTitle(int titleId) {
			// Resource ids are resolved through the dialog's own context, which is the context
			// passed to the Builder.
			return setTitle(dialog.getContext().getText(titleId));
		}

		public Builder setMessage(CharSequence message) {
			dialog.showText(R.id.alert_message, message);
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(dialog.getContext().getText(messageId));
		}

		/**
		 * Each call appends another child to alert_custom; earlier views are not removed.
		 */
		public Builder setView(View view) {
			((ViewGroup) dialog.findViewById(R.id.alert_custom)).addView(view);
			return this;
		}

		public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
			dialog.setButton(BUTTON_POSITIVE, text, listener);
			return this;
		}

		public Builder setPositiveButton(int textId, OnClickListener listener) {
			return setPositiveButton(dialog.getContext().getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
			dialog.setButton(BUTTON_NEGATIVE, text, listener);
			return this;
		}

		public Builder setNegativeButton(int textId, OnClickListener listener) {
			return setNegativeButton(dialog.getContext().getText(textId), listener);
		}

		public Builder setCancelable(boolean cancelable) {
			dialog.setCancelable(cancelable);
			return this;
		}

		/** false：点击按钮后不自动关闭，由监听自己关闭 */
		public Builder setDismissOnClick(boolean dismissOnClick) {
			// Written straight into the dialog because Builder is nested inside AlertDialog and
			// can reach its private field.
			dialog.dismissOnClick = dismissOnClick;
			return this;
		}

		public AlertDialog create() {
			// Returns the dialog without showing it; show() does the same but also displays it.
			return dialog;
		}

		public AlertDialog show() {
			dialog.show();
			return dialog;
		}
	}
}
