/*
 * An ImageButton that shrinks or tilts toward the touched part of itself while pressed and springs
 * back on release. On ACTION_DOWN, getDirection picks a region from the touch point,
 * getDirectionPressAnim builds the matching animator and pivot, and the animator and press time
 * are kept in shared fields. On ACTION_UP or ACTION_CANCEL the animation is reversed at once if
 * the press outlasted the pressed-state duration; otherwise autoReverse defers the reversal to the
 * end of the press animation. Clicks reach the stored listener only from an animation end after an
 * up event.
 */
package cn.com.bravono.taxi.custom;

import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;

public class FlipButton extends ImageButton {

	public static enum Direction {
		CENTER, LEFT, TOP, RIGHT, BOTTOM
	}

	/**
	 * Animator for the current press; replaced on each ACTION_DOWN and read by the up and cancel
	 * branches and by the end listener.
	 */
	Animator anim = null;
	/**
	 * Uptime in milliseconds at ACTION_DOWN, compared with the pressed-state duration to see
	 * whether the press animation had time to run.
	 */
	long timeCount = 0;
	/**
	 * Set when the finger lifts or the gesture cancels too early; the press animation's end
	 * listener then reverses it and clears the flag.
	 */
	boolean autoReverse = false;

	OnClickListener onClickListener;

	public FlipButton(Context context) {
		super(context);
	}

	public FlipButton(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public FlipButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Kept only in this field and not passed to super, so the click is delivered from the
		// animation end listener instead.
		onClickListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// CENTER yields an AnimatorSet of two scale animators; the edges yield a single
			// rotation ObjectAnimator.
			anim = getDirectionPressAnim(this, getDirection(this, event));
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (autoReverse) {
						if (anim instanceof AnimatorSet) {
							for (Animator animator : ((AnimatorSet) anim)
									.getChildAnimations()) {
								if (animator instanceof ValueAnimator) {
									((ValueAnimator) animator).reverse();
								}
							}
						} else if (anim instanceof ValueAnimator) {
							((ValueAnimator) anim).reverse();
						}
						autoReverse = false;
						// Removed so the end of the reversal does not reverse the animation again.
						anim.removeListener(this);
					}
				}
			});
			anim.start();

			timeCount = SystemClock.uptimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			if (anim != null) {
				// Example: with a pressed-state duration of 64 ms, a release 100 ms after the down
				// reverses now, while one at 40 ms only sets autoReverse.
				if (SystemClock.uptimeMillis() - timeCount > ViewConfiguration
						.getPressedStateDuration()) {
					// For the CENTER set each child is reversed separately.
					if (anim instanceof AnimatorSet) {
						for (Animator animator : ((AnimatorSet) anim)
								.getChildAnimations()) {
							if (animator instanceof ValueAnimator) {
								((ValueAnimator) animator).reverse();
							}
						}
					} else if (anim instanceof ValueAnimator) {
						((ValueAnimator) anim).reverse();
					}
				} else {
					autoReverse = true;
				}

				// 按下动画已结束的组合动画不会再结束, 改等反转的子动画
				Animator target = anim instanceof AnimatorSet && !anim.isStarted()
						? ((AnimatorSet) anim).getChildAnimations().get(0) : anim;
				// Added on each up event, so the click fires when the target animator reports its
				// end rather than on the touch itself.
				target.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (onClickListener != null) {
							onClickListener.onClick(FlipButton.this);
						}
					}
				});
			}
			break;
		// Reverses the press animation like a release but adds no click listener.
		case MotionEvent.ACTION_CANCEL:
			if (anim != null) {
				if (SystemClock.uptimeMillis() - timeCount > ViewConfiguration
						.getPressedStateDuration()) {
					if (anim instanceof AnimatorSet) {
						for (Animator animator : ((AnimatorSet) anim)
								.getChildAnimations()) {
							if (animator instanceof ValueAnimator) {
								((ValueAnimator) animator).reverse();
							}
						}
					} else if (anim instanceof ValueAnimator) {
						((ValueAnimator) anim).reverse();
					}
				} else {
					autoReverse = true;
				}
			}
			break;
		}

		// Base handling still runs for every action, so the pressed state updates as for a plain
		// ImageButton.
		return super.onTouchEvent(event);
	}

	/**
	 * The pivot goes on the side opposite the touched edge so that edge appears pushed in; LEFT
	 * pivots at x = width and rotates rotationY from 0 to -10 degrees.
	 */
	protected Animator getDirectionPressAnim(View v, Direction dir) {
		Animator anim = null;
		switch (dir) {
		case CENTER:
			anim = new AnimatorSet();
			// Given one value, each scale animates from its current value to 0.9.
			ObjectAnimator animX = ObjectAnimator.ofFloat(this, "scaleX", 0.9f);

			ObjectAnimator animY = ObjectAnimator.ofFloat(this, "scaleY", 0.9f);

			((AnimatorSet) anim).playTogether(animX, animY);
			ViewHelper.setPivotX(v, v.getWidth() / 2);
			ViewHelper.setPivotY(v, v.getHeight() / 2);
			break;
		case LEFT:
			anim = ObjectAnimator.ofFloat(v, "rotationY", 0, -10);
			ViewHelper.setPivotX(v, v.getWidth());
			ViewHelper.setPivotY(v, v.getHeight() / 2);
			break;
		case TOP:
			anim = ObjectAnimator.ofFloat(v, "rotationX", 0, 10);
			ViewHelper.setPivotX(v, v.getWidth() / 2);
			ViewHelper.setPivotY(v, v.getHeight());
			break;
		case RIGHT:
			anim = ObjectAnimator.ofFloat(v, "rotationY", 0, 10);
			ViewHelper.setPivotX(v, 0);
			ViewHelper.setPivotY(v, v.getHeight() / 2);
			break;
		case BOTTOM:
			anim = ObjectAnimator.ofFloat(v, "rotationX", 0, -10);
			ViewHelper.setPivotX(v, v.getWidth() / 2);
			ViewHelper.setPivotY(v, 0);
			break;
		}
		return anim;
	}

	/**
	 * @param v
	 *            the touched view
	 * @param event
	 *            the touch event
	 * @return direction of the touch relative to the view
	 */
	protected Direction getDirection(View v, MotionEvent event) {
		int width = v.getWidth();
		int height = v.getHeight();

		float x = event.getX();
		float y = event.getY();

		Direction dir = null;
		// Distances from the touch to the left, top, right and bottom edges, in that order.
		ArrayList<Float> dis = new ArrayList<Float>();
		dis.add(x);
		dis.add(y);
		dis.add(width - x);
		dis.add(height - y);

		// Middle half of the view on each axis, with integer division; for a 200x100 view it spans
		// x 50 to 150 and y 25 to 75.
		RectF center = new RectF(width / 4, height / 4, width / 4 * 3,
				height / 4 * 3);

		// Outside the center rect the nearest edge wins, ties going LEFT, RIGHT, TOP, BOTTOM; at
		// x=20, y=40 in 200x100 the distances 20, 40, 180, 60 give LEFT.
		if (center.contains(x, y)) {
			dir = Direction.CENTER;
		} else if (x == Collections.min(dis)) {
			dir = Direction.LEFT;
		} else if ((width - x) == Collections.min(dis)) {
			dir = Direction.RIGHT;
		} else if (y == Collections.min(dis)) {
			dir = Direction.TOP;
		} else if ((height - y) == Collections.min(dis)) {
			dir = Direction.BOTTOM;
		}

		System.out.println(">>>>>>>>>>>>mmm:" + dir);
		return dir;
	}
}
