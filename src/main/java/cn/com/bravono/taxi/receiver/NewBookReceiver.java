/*
 * Opens the booking dialog for a new pending booking broadcast unless a call is in progress.
 */
package cn.com.bravono.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.dialog.activity.Dialog;
import cn.com.bravono.taxi.util.Util;

public class NewBookReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println(">>>" + intent.getAction());
		String action = intent.getAction();
		boolean rslt = Util.isCalling(context);
		if (!rslt && action.equals("cn.com.bravono.taxi.book.new_pengding")) {
			// The incoming intent is reused with only its target changed, so its action and extras
			// reach the dialog unchanged.
			intent.setClass(context, Dialog.class);
			// With single-top, a dialog already on top receives this intent instead of a second
			// copy being created.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			TaxiApp.getInstance().startActivity(intent);
		}
	}

}
