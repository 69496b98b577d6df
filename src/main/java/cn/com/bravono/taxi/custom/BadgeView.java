/*
 * Badge that rewraps its target in the view tree. The constructor swaps the target for a
 * FrameLayout that holds the target filling it and this badge pinned top-right. The badge stays
 * hidden until show().
 */
package cn.com.bravono.taxi.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：盖在目标视图右上角的小数字。目标被放进一个 FrameLayout，原位置和布局参数不变
 * （目标若是 RadioGroup 里的 RadioButton，RadioGroup 不再替它互斥，调用方自己 check）。
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setVisibility(View.GONE);

		// The target must already be attached to a ViewGroup; a detached target has a null parent
		// and fails here.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		// The index and layout params are captured before removal, so the container can take the
		// target's exact slot and sizing in the parent.
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
		parent.addView(container, index, params);
	}

	/** 离目标右边和上边的距离 */
	public void setBadgeMargin(int horizontal, int vertical) {
		// The cast holds because the constructor added this view to a FrameLayout; setLayoutParams
		// is called again so the new margins trigger a relayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.rightMargin = horizontal;
		params.topMargin = vertical;
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}
}
