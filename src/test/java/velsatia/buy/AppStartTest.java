/*
 * Robolectric checks of app start-up. The main screen must open on the Store tab, with the other
 * tabs hidden and the tab bar shown. A login session written through Preferences must be readable
 * by a new Preferences instance and wiped by logout. The first test needs the server and a
 * location fix before the activity is set up.
 */
package velsatia.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velsatia.buy.objects.SUser;
import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;
import velsatia.buy.utils.Preferences;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void stopServer() {
		Host.stop();
	}

	@Test
	public void mainActivityShowsStoreTabAndTabBar() throws Exception {
		Host.start();
		// Gives the main screen a GPS fix at the seed location before it starts.
		Host.locate(Host.LAT, Host.LNG);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		FragmentManager manager = activity.getSupportFragmentManager();
		assertTrue(manager.findFragmentByTag("Store").isVisible());
		assertTrue(manager.findFragmentByTag("Chats").isHidden());
		assertTrue(manager.findFragmentByTag("Profile").isHidden());
		assertTrue(activity.findViewById(R.id.tabs).isShown());
		assertTrue(activity.findViewById(R.id.tab_store).isSelected());
		assertFalse(activity.findViewById(R.id.tab_profile).isSelected());
	}

	@Test
	public void loginSessionIsStoredAndLogoutClearsIt() {
		Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
		assertTrue(preferences.isFirstTime());
		preferences.createLoginSession(new SUser(7, "ak-7", "maria", "m@example.com", "Maria", "Lopez", "SF",
				"pic", "3", "4", 0, null, "2"));

		// A second instance must read what the first one wrote, so the session is stored and not
		// just held in memory.
		Preferences stored = new Preferences(RuntimeEnvironment.getApplication());
		assertTrue(stored.isLoggedIn());
		SUser user = stored.getUserDetails();
		assertEquals(7, user.getId());
		assertEquals("ak-7", user.getAuth());
		assertEquals("maria", stored.getUsername());
		assertEquals("3", user.getFollower());
		assertEquals("2", user.getTotal_products());

		stored.logoutUser();
		// The original instance is checked after logout: the session is gone, the first-time flag
		// stays off, and getUserDetails falls back to id 0 and a default auth string.
		assertFalse(preferences.isLoggedIn());
		assertFalse(preferences.isFirstTime());
		assertEquals("YOUR_DEFAULT_AUTH_KEY", preferences.getUserDetails().getAuth());
		assertEquals(0, preferences.getUserDetails().getId());
	}
}
