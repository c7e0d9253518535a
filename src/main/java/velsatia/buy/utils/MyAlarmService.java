/*
 * Does its work once per start command: it picks the text, builds a notification that works on old
 * and new platform versions, shows it and stops. Nothing binds to it, and it is not restarted if
 * it is killed.
 */
package velsatia.buy.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;

/**
 * Posts the weekly reminder. The "notification" extra picks the text: 1 (the default) is the first
 * entry of R.array.weekly_notifications, 2 the second. A tap opens MainActivity.
 */
public class MyAlarmService extends Service {

	private static final String CHANNEL_ID = "weekly";
	private static final int NOTIFICATION_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The extra is 1-based, so 1 maps to index 0 and 2 to index 1; 0 or a value past the
		// array's length throws ArrayIndexOutOfBoundsException.
		int which = intent == null ? 1 : intent.getIntExtra("notification", 1);
		String[] texts = getResources().getStringArray(R.array.weekly_notifications);
		String text = texts[which - 1];

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Registering the same channel id on every start does not create a second channel, and
			// from O on a builder needs a channel id.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent in place, and
		// FLAG_IMMUTABLE is required for PendingIntents on recent platforms.
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).setContentText(text)
				.setContentIntent(open).setAutoCancel(true);
		// The fixed id makes a new reminder replace the previous one instead of stacking.
		manager.notify(NOTIFICATION_ID, builder.build());
		// Stopping with startId leaves the service running if a newer start came in meanwhile.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
