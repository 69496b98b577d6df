/*
 * Builds a title bar by inflating the head layout into this view, which gives a left button, a
 * right button, a progress bar and a title text. By default both buttons finish the hosting
 * Activity when the context is an Activity. Callers can replace those listeners and icons and
 * toggle visibility through the setters. When the bar is created from XML, the title is read from
 * the first attribute of the HeadView styleable.
 */
package cn.com.bravono.taxi.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.bravono.taxi.R;

public class HeadView extends RelativeLayout {

	Button leftBut, rightBut;

	ProgressBar progressBar;
	Context ctx;
	TextView title;

	public HeadView(Context context) {
		super(context);
		this.ctx = context;
		initViews();
	}

	public HeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		initViews();
		//设置文本内容
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeadView);
		// Index 0 is the first attribute in the HeadView styleable. getText returns null when that
		// attribute is unset, and setTitle then keeps the layout's own text.
		setTitle(typedArray.getText(0));
		// The TypedArray is released only after its value has been read.
		typedArray.recycle();
	}

	public void initViews() {

		// Inflating with this as the root attaches the layout's views here, so the findViewById
		// calls below must come after it.
		LayoutInflater.from(getContext()).inflate(R.layout.head, this);

		leftBut = (Button) findViewById(R.id.title_left);
		progressBar = (ProgressBar) findViewById(R.id.title_progress);
		rightBut = (Button) findViewById(R.id.title_right);
		title = (TextView) findViewById(R.id.title_name);

		leftBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click does nothing when the view was built with a non-Activity context.
				if (ctx instanceof Activity) {
					((Activity) ctx).finish();
				}
			}
		});
		rightBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ctx instanceof Activity) {
					((Activity) ctx).finish();
				}
			}
		});
	}

	public void setLeftClickListener(View.OnClickListener listener) {
		// Replaces the default finish listener installed in initViews.
		leftBut.setOnClickListener(listener);
	}

	public void setRigthClickListener(View.OnClickListener listener) {
		rightBut.setOnClickListener(listener);
	}

	public void setRightIcon(int resId) {
		rightBut.setBackgroundResource(resId);
	}

	public void setLeftIcon(int resId) {
		leftBut.setBackgroundResource(resId);
	}

	public void setTitle(CharSequence charSequence) {
		if (charSequence != null)
			title.setText(charSequence);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		// Only swaps the field, and the bar shown in the layout stays. showProgress and
		// hiddenProgress then act on the given bar.
		this.progressBar = progressBar;
	}
	
	public void hiddenProgress(){
		// GONE also frees the bar's space in the layout.
		progressBar.setVisibility(View.GONE);
	}

	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void hiddenRightButton(){
		// INVISIBLE keeps the button's space in the layout.
		rightBut.setVisibility(View.INVISIBLE);
	}
	
	public void showRightButton(){
		rightBut.setVisibility(View.VISIBLE);
	}

	public Button getLeftBut() {
		return leftBut;
	}

	public Button getRightBut() {
		return rightBut;
	}

	public TextView getTitle() {
		return title;
	}
}
