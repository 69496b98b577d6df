package cn.com.bravono.taxi;

import android.app.Activity;

public class BaseActivity extends Activity {
	protected Activity self = this;
}
