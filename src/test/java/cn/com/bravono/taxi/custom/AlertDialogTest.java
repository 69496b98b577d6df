package cn.com.bravono.taxi.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.com.bravono.taxi.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertDialogTest {

	int clicked;

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			clicked = which;
		}
	};

	/** 按钮调用监听并关闭；Window.timeCounter 经 button_layout_text 改字、performClick 点按钮 */
	@Test
	public void buttonCallsListenerAndDismisses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog d = new AlertDialog.Builder(activity).setTitle("提示").setMessage("内容")
				.setPositiveButton("确定", listener).setNegativeButton("忽略", listener).show();
		TextView text = (TextView) d.getButton(DialogInterface.BUTTON2).findViewById(R.id.button_layout_text);
		assertEquals("忽略", text.getText().toString());
		d.getButton(DialogInterface.BUTTON2).performClick();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, clicked);
		assertFalse(d.isShowing());
	}

	/** setDismissOnClick(false) 时点了还开着；用 Application 建的是系统提示窗口 */
	@Test
	public void staysOpenAndShowsAsSystemAlertFromApplication() {
		AlertDialog d = new AlertDialog.Builder(RuntimeEnvironment.getApplication()).setTitle(R.string.app_name)
				.setPositiveButton("确定", listener).setDismissOnClick(false).create();
		d.show();
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, d.getWindow().getAttributes().type);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, clicked);
		assertTrue(d.isShowing());
	}
}
