/*
 * Relays each broadcast to MyAlarmService, copying the int "notification" extra across and
 * substituting 1 when the broadcast lacks it.
 */
package velsatia.buy.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeeklyReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		int which = intent.getIntExtra("notification", 1);
		Intent serviceIntent = new Intent(context, MyAlarmService.class);
		serviceIntent.putExtra("notification", which);
		context.startService(serviceIntent);
	}

}
