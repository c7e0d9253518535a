/*
 * Robolectric tests of login and the profile tab against the server from Host.start. openProfile
 * stores a session for user id 2 and starts MainActivity. It waits until the background refresh
 * has saved the server's follower count and a "selling" file. It then swaps in a session whose
 * counts read "7", so the tests can tell stored values from fetched ones. Other tests cover failed
 * logins, the refresh flag, follow lists, settings and favourites. They switch the network off
 * through the connectivity shadow.
 */
package velsatia.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.SUser;
import velsatia.buy.sell.ChangeRangeActivity;
import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;
import velsatia.buy.sell.detailsactivity.ProductDetails;
import velsatia.buy.sell.signup.LoginChoicesActivity;
import velsatia.buy.utils.InternalStorage;
import velsatia.buy.utils.Preferences;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Kept so tests can drive the lifecycle through pause, resume, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Root view of the Profile fragment; set by openProfile and set again after logout.
	 */
	private View profile;

	@After
	public void stopServer() {
		Host.stop();
	}

	private static Preferences prefs() {
		return Velsatia.getInstance().getPreferences();
	}

	/**
	 * All profile fields are null except the counts, all "7", which differ from the 2 and 1 the
	 * server returns here.
	 */
	private static void session(String auth, String name) {
		prefs().createLoginSession(new SUser(2, auth, name, null, null, null, null, null, "7", "7", 0, null, "7"));
	}

	/**
	 * MainActivity with tom's session, which refreshes the hidden profile; once that is done, the
	 * given stored session (counts "7") and the Profile tab.
	 */
	private void openProfile(String auth, String name) throws Exception {
		Host.start();
		Host.locate(Host.LAT, Host.LNG);
		session("ak-tom-21c9", "tom");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Waiting here lets the refresh for the first session finish before the session is
		// swapped, so that refresh cannot overwrite the second session.
		Host.idleUntil(() -> prefs().getUserDetails().getFollower().equals("2")
				&& activity.getFileStreamPath("selling").exists());
		// Stored after the refresh, so the profile first shows this session with counts of 7.
		session(auth, name);
		activity.findViewById(R.id.tab_profile).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		profile = activity.getSupportFragmentManager().findFragmentByTag("Profile").getView();
	}

	private String shown(int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	private GridView grid() {
		return (GridView) profile.findViewById(R.id.productGrid);
	}

	/** Taps the profile's button, then waits for the list that opens over the profile. */
	private ListFragment open(int button) {
		activity.findViewById(button).performClick();
		// settle(0) runs the looper once, so the fragment transaction is done before the lookup.
		Host.settle(0);
		// The list replaces the profile in realtabcontent; its adapter appears only after the
		// server replies.
		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		Host.idleUntil(() -> list.getListAdapter() != null);
		return list;
	}

	private static String items(ListFragment list) {
		StringBuilder s = new StringBuilder();
		// Appends each item's toString followed by ';', so two items give "a;b;".
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			s.append(list.getListAdapter().getItem(i)).append(';');
		return s.toString();
	}

	private LoginChoicesActivity logIn(String username, String password) {
		LoginChoicesActivity login = Robolectric.setupActivity(LoginChoicesActivity.class);
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	private String started() {
		// Takes the next started activity intent, so each call sees the one after.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * With a null active network, ConnectionDetector reports offline.
	 */
	private static void offline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/**
	 * True only while an alert is showing whose message equals that string resource exactly.
	 */
	private static boolean alerted(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
				&& shadowOf(dialog).getMessage().toString().equals(Velsatia.getInstance().getString(message));
	}

	@Test
	public void logInStoresTheServersUser() throws Exception {
		Host.start();
		LoginChoicesActivity login = logIn("tom", "tom123");
		Host.idleUntil(login::isFinishing);
		SUser user = prefs().getUserDetails();
		assertTrue(prefs().isLoggedIn());
		assertEquals(2, user.getId());
		assertEquals("ak-tom-21c9", user.getAuth());
		assertEquals("2", user.getFollower());
		// A fresh login must also flag the profile for a refresh.
		assertTrue(prefs().shouldRefreshUserProfile());
	}

	@Test
	public void failedLogInShowsMessageAndNoSession() throws Exception {
		Host.start();
		// A wrong password gives login_failed; with the server stopped, couldnot_connect; offline,
		// error_internet shows at once, with no wait.
		LoginChoicesActivity login = logIn("tom", "maria123");
		Host.idleUntil(() -> alerted(R.string.login_failed));
		Host.stop();
		login.findViewById(R.id.login_btn).performClick();
		Host.idleUntil(() -> alerted(R.string.couldnot_connect));
		offline(login);
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(alerted(R.string.error_internet));
		assertFalse(prefs().isLoggedIn());
		assertFalse(login.isFinishing());
	}

	@Test
	public void profileShowsStoredUserThenServersAndProducts() throws Exception {
		openProfile("ak-tom-21c9", "tom");
		assertEquals("tom", shown(R.id.UserName));
		// The stored count shows first; the server's reply then changes it to 2 and fills the grid
		// with two products.
		assertEquals("7", shown(R.id.followers_txt));
		Host.idleUntil(() -> shown(R.id.followers_txt).equals("2") && grid().getChildCount() == 2);
		assertEquals("1", shown(R.id.following_txt));
		assertEquals(View.GONE, profile.findViewById(R.id.empty).getVisibility());
		// The fetched products are also saved as a list in the "selling" file.
		assertEquals(2, ((List<?>) InternalStorage.readObject(activity, "selling")).size());

		// Position 1 is the second product; tapping it opens its details and makes it the chosen
		// item.
		grid().performItemClick(grid().getChildAt(1), 1, 0);
		assertEquals(ProductDetails.class.getName(), started());
		assertEquals("Old phone", Velsatia.getInstance().getChosenItem().getName());
	}

	@Test
	public void unknownSessionKeepsStoredUserAndShowsEmptyView() throws Exception {
		// The server does not know this auth key: the stored user stays on screen, the grid stays
		// empty and an empty list is saved.
		openProfile("ak-gone", "kim");
		Host.idleUntil(() -> profile.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		// Settling shows that nothing changes later.
		Host.settle(500);
		assertEquals("kim", shown(R.id.UserName));
		assertEquals("7", shown(R.id.followers_txt));
		assertEquals(0, grid().getCount());
		assertEquals(0, ((List<?>) InternalStorage.readObject(activity, "selling")).size());
	}

	@Test
	public void refreshFlagRefreshesOnceOnResume() throws Exception {
		openProfile("ak-tom-21c9", "tom");
		Host.idleUntil(() -> shown(R.id.followers_txt).equals("2"));
		// Resets the counts to 7 so the refresh's change to 2 can be seen.
		session("ak-tom-21c9", "tom");
		prefs().setRefreshUserProfile(true);
		controller.pause().resume();
		Host.idleUntil(() -> prefs().getUserDetails().getFollower().equals("2"));
		// The flag is cleared after a single refresh.
		assertFalse(prefs().shouldRefreshUserProfile());

		// The app is closed before the replies come.
		prefs().setRefreshUserProfile(true);
		controller.pause().resume().pause().stop().destroy();
		// Passes only if nothing throws while the late replies arrive over half a second.
		Host.settle(500);
	}

	@Test
	public void followingAndFollowersListUsersFromServer() throws Exception {
		openProfile("ak-tom-21c9", "tom");
		assertEquals("maria;", items(open(R.id.followings)));
		// Back returns to the profile before the second list is opened.
		activity.onBackPressed();
		assertEquals("maria;omar;", items(open(R.id.follower)));
	}

	@Test
	public void followingAndFollowersOfflineShowToastOnly() throws Exception {
		openProfile("ak-tom-21c9", "tom");
		offline(activity);
		FragmentManager manager = activity.getSupportFragmentManager();
		// Offline, each button must only show the toast and add nothing to the back stack.
		for (int button : new int[] { R.id.followings, R.id.follower }) {
			ShadowToast.reset();
			activity.findViewById(button).performClick();
			Host.settle(0);
			assertEquals("You are not connected to the internet", ShadowToast.getTextOfLatestToast());
			assertEquals(0, manager.getBackStackEntryCount());
		}
	}

	@Test
	public void settingsChangeRangeAndLogOut() throws Exception {
		openProfile("ak-tom-21c9", "tom");
		SharedPreferences push = activity.getSharedPreferences(activity.getPackageName(), 0);
		// Waits for the push registration id to be stored, so that logout's clearing of it can be
		// checked.
		Host.idleUntil(() -> push.contains("registration_id"));
		// Settings opens and Log out is tapped before the profile's refresh replies.
		activity.findViewById(R.id.settings).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		ListFragment settings = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		// Row 0 opens range settings; row 1 logs out.
		settings.getListView().performItemClick(null, 0, 0);
		assertEquals(ChangeRangeActivity.class.getName(), started());
		settings.getListView().performItemClick(null, 1, 0);
		Host.settle(0);
		assertFalse(prefs().isLoggedIn());
		// Logout also empties the push preferences file.
		assertTrue(push.getAll().isEmpty());
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

		// The main screen starts afresh for a guest: its Profile tab shows no one.
		Intent fresh = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), fresh.getComponent().getClassName());
		// NEW_TASK with CLEAR_TASK makes the fresh MainActivity replace the old task; the mask
		// ignores any other flags.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, fresh.getFlags() & flags);
		activity = Robolectric.buildActivity(MainActivity.class, fresh).setup().get();
		activity.findViewById(R.id.tab_profile).performClick();
		Host.settle(500);
		profile = activity.getSupportFragmentManager().findFragmentByTag("Profile").getView();
		// A guest sees an empty name and no products.
		assertEquals("", shown(R.id.UserName));
		assertEquals(0, grid().getChildCount());
	}

	@Test
	public void favoritesListLikedProductsAndOpenOne() throws Exception {
		openProfile("ak-tom-21c9", "tom");
		ListFragment favorites = open(R.id.favorite);
		// Each favourite row reads as name, two spaces, then price.
		assertEquals("Red sneakers  $25;", items(favorites));
		favorites.getListView().performItemClick(null, 0, 0);
		assertEquals(ProductDetails.class.getName(), started());
		assertEquals("Red sneakers", Velsatia.getInstance().getChosenItem().getName());
	}
}
