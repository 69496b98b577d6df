/*
 * Gives fragment-based screens a self field for use inside listeners.
 */
package cn.com.bravono.taxi;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
	protected FragmentActivity self = this;
}
