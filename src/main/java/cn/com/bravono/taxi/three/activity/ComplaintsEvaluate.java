/*
 * Displays the complaints_evaluate layout when created, adding no input handling or other logic of
 * its own.
 */
package cn.com.bravono.taxi.three.activity;

import android.os.Bundle;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;

/**
 * 
 * <P>
 * 功能说明：：投诉评价
 * </P>
 */
public class ComplaintsEvaluate extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires calling through to the superclass onCreate; omitting it throws
		// SuperNotCalledException.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complaints_evaluate);
	}

}
