/*
 * Hosts three tab fragments whose index is shared by TAGS, TAB_BUTTONS and tabs: 0 Store, 1 Chats,
 * 2 Profile. On a fresh start it creates them and adds all three in one transaction, with Chats
 * and Profile hidden. After recreation it looks up the fragments the manager restored by tag, and
 * takes currentTab from the one not hidden. A tab click hides the current fragment and shows the
 * chosen one. Every onCreate also reschedules a weekly alarm. The options menu opens the Instabug
 * report flow.
 */
package velsatia.buy.sell;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.instabug.library.Instabug;

import velsatia.buy.sell.mainactivity.chat.ChattingFragment;
import velsatia.buy.sell.mainactivity.profile.ProfileFragment;
import velsatia.buy.sell.mainactivity.sell.CameraActivity;
import velsatia.buy.sell.mainactivity.store.StoreFragment;
import velsatia.buy.utils.Constants;
import velsatia.buy.utils.PlayServicesHelper;
import velsatia.buy.utils.WeeklyReceiver;

/**
 * The main screen: the Store, Chats and Profile tabs live together in R.id.realtabcontent and are
 * switched by hiding one and showing the other, so each fragment hears onHiddenChanged. Sell opens
 * the camera.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Tags let the restored fragments be found again after recreation.
	 */
	private static final String[] TAGS = { "Store", "Chats", "Profile" };
	private static final int[] TAB_BUTTONS = { R.id.tab_store, R.id.tab_chats, R.id.tab_profile };

	private Fragment[] tabs;
	/**
	 * Defaults to 0, so Store is the tab shown first.
	 */
	private int currentTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		FragmentManager manager = getSupportFragmentManager();
		// After recreation the FragmentManager re-adds the saved fragments itself, so adding new
		// ones here too would stack duplicates in the container.
		if (savedInstanceState == null) {
			tabs = new Fragment[] { new StoreFragment(), new ChattingFragment(), new ProfileFragment() };
			manager.beginTransaction().add(R.id.realtabcontent, tabs[0], TAGS[0])
					.add(R.id.realtabcontent, tabs[1], TAGS[1]).hide(tabs[1])
					.add(R.id.realtabcontent, tabs[2], TAGS[2]).hide(tabs[2]).commit();
		} else {
			tabs = new Fragment[TAGS.length];
			for (int i = 0; i < TAGS.length; i++) {
				tabs[i] = manager.findFragmentByTag(TAGS[i]);
				// If every restored fragment is hidden, currentTab keeps its default of 0.
				if (!tabs[i].isHidden())
					currentTab = i;
			}
		}
		for (int id : TAB_BUTTONS)
			findViewById(id).setOnClickListener(this);
		findViewById(R.id.tab_sell).setOnClickListener(this);
		// Called once currentTab is known, so a restored tab's button is the one shown as
		// selected.
		markTab();
		Constants.changeFonts((ViewGroup) findViewById(R.id.tabs), this);

		// Runs on every onCreate, rotation included, so the first reminder is pushed back to a
		// week from that moment each time.
		scheduleWeeklyReminder();
		new PlayServicesHelper(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tab_sell) {
			startActivity(new Intent(this, CameraActivity.class));
			overridePendingTransition(R.anim.slide_in_down, R.anim.nothing);
			return;
		}
		for (int i = 0; i < TAB_BUTTONS.length; i++) {
			// Tapping the tab already shown does nothing, because i must differ from currentTab.
			if (v.getId() == TAB_BUTTONS[i] && i != currentTab) {
				getSupportFragmentManager().beginTransaction().hide(tabs[currentTab]).show(tabs[i]).commit();
				currentTab = i;
				markTab();
			}
		}
	}

	private void markTab() {
		for (int i = 0; i < TAB_BUTTONS.length; i++)
			findViewById(TAB_BUTTONS[i]).setSelected(i == currentTab);
	}

	/** The reminder fires a week from now and then every week. */
	private void scheduleWeeklyReminder() {
		Intent intent = new Intent(this, WeeklyReceiver.class);
		intent.putExtra("notification", 1);
		// Request code 0 and the same intent give the same PendingIntent each call, so
		// AlarmManager replaces the earlier alarm instead of adding another. FLAG_UPDATE_CURRENT
		// refreshes its "notification" extra.
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// 7 × 86,400,000 ms = 604,800,000 ms. It is used both as the delay before the first alarm
		// and as the repeat interval.
		long week = AlarmManager.INTERVAL_DAY * 7;
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + week, week, pending);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.instabug_support_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item falls through to the default handling.
		if (item.getItemId() == R.id.invoke_instabug_menu_item) {
			Instabug.getInstance().invoke(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
