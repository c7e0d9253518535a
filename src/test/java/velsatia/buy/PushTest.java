/*
 * Robolectric tests of push registration and the weekly reminder. Opening MainActivity is expected
 * to register, keep the registration id and app version in the package-named preferences, and add
 * one QuickBlox subscription. A repeat open adds nothing, an id saved for another version
 * registers again, and a missing network empties the preferences. The tests also fire the
 * scheduled alarm and read the notification text it posts. AsyncTasks run on a paused executor, so
 * open() decides when background work runs.
 */
package velsatia.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBSubscription;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import velsatia.buy.sell.MainActivity;
import velsatia.buy.utils.MyAlarmService;
import velsatia.buy.utils.PlayServicesHelper;
import velsatia.buy.utils.WeeklyReceiver;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Holds AsyncTask work until runAll is called, so the tests control when registration runs.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests read the registration_id and appVersion keys from this file and write stale values
	 * into it.
	 */
	private final SharedPreferences gcm = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	/**
	 * Sizes are compared before and after opening the screen, so the tests expect this reference
	 * to show subscriptions added later.
	 */
	private final List<QBSubscription> subscriptions = QBMessages.getSubscriptions();

	@Before
	public void start() throws Exception {
		// Must come before any activity starts, or its AsyncTasks would not queue on tasks.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		Host.start();
		Host.locate(Host.LAT, Host.LNG);
	}

	@After
	public void stop() {
		tasks.shutdown();
		Host.stop();
	}

	/** Starts the main screen and lets its background work finish. */
	private MainActivity open() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Running a task can post to the main looper, and idling the looper can queue new tasks,
		// so the loop repeats until both are drained.
		do {
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.hasQueuedTasks());
		return main;
	}

	@Test
	public void mainActivityRegistersSubscribesAndStoresTheId() {
		int before = subscriptions.size();
		MainActivity main = open();
		String id = gcm.getString("registration_id", null);
		assertEquals("gcm:velsatia.buy.sell:YOUR_GCM_SENDER_ID", id);
		assertEquals(1, gcm.getInt("appVersion", 0));
		// Exactly one subscription is added, and it carries the stored id.
		assertEquals(before + 1, subscriptions.size());
		assertEquals(id, subscriptions.get(before).getRegistrationId());

		// A second open with an id saved for the current version must not subscribe again.
		open();
		assertEquals(before + 1, subscriptions.size());
		new PlayServicesHelper(main, true);
		// Building the helper with true is expected to wipe every stored key.
		assertTrue(gcm.getAll().isEmpty());
	}

	@Test
	public void idOfAnotherVersionRegistersAgainAndFailureClearsIt() {
		int before = subscriptions.size();
		// Version 0 differs from the 1 saved by a fresh registration, so the saved id counts as
		// stale.
		gcm.edit().putString("registration_id", "old").putInt("appVersion", 0).commit();
		open();
		assertEquals("gcm:velsatia.buy.sell:YOUR_GCM_SENDER_ID", gcm.getString("registration_id", null));
		assertEquals(before + 1, subscriptions.size());

		gcm.edit().putString("registration_id", "old").putInt("appVersion", 0).commit();
		// With no active network, the stale id is expected to be dropped and no new subscription
		// added.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		assertTrue(gcm.getAll().isEmpty());
		assertEquals(before + 1, subscriptions.size());
	}

	/** Runs the service the reminder started and gives the text it posted. */
	private String posted() {
		// Fails with a NullPointerException unless some earlier step started a service, so call it
		// only after a reminder has fired.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyAlarmService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MyAlarmService.class, started).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void weeklyReminderIsScheduledAndPostsTheChosenText() throws Exception {
		open();
		// Drops services started while opening, so posted() sees the one the alarm starts.
		shadowOf(app).clearStartedServices();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// Seven days is 604800000 ms.
		assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
		alarm.operation.send();
		// Idling the looper delivers the broadcast that the fired PendingIntent sends.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("See what is for sale near you this week.", posted());

		// Extra value 2 selects the second text, where the alarm's own intent gave the first.
		new WeeklyReceiver().onReceive(app, new Intent().putExtra("notification", 2));
		assertEquals("Have something to sell? Post it in seconds.", posted());
	}
}
