/*
 * Starts the app after a broadcast: the welcome screen if no driver id is known, otherwise the
 * main service with its startup extras.
 */
package cn.com.bravono.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.service.MainService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TaxiState.Driver.id == null) {
			Intent newIntent = new Intent(context, Welcome.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		} else {
			Intent in = new Intent(context, MainService.class);
			// The id sent comes from the app instance, not from TaxiState.Driver.id, which only
			// decides the branch.
			in.putExtra("id", TaxiApp.getInstance().getId());
			// A missing city id falls back to 1.
			if (TaxiState.Driver.cityId == null)
				in.putExtra("cityId", 1);
			else
				in.putExtra("cityId", TaxiState.Driver.cityId);
			in.putExtra("load", true);
			context.startService(in);
		}
	}
}
