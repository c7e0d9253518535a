/*
 * Robolectric tests of the store tab and the screens it opens. Sellers near the set location are
 * listed, cached under "users", and paged by scrolling. The range picker changes the fetch radius
 * and map zoom. Notices cover no location, no sellers and no internet. Seller profiles load from
 * the cache or the server, and the follow toggle reaches the server only with a session. The Host
 * server is started before and stopped after each test. open() sets controller and activity, which
 * the helpers and later pause/resume steps use.
 */
package velsatia.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.MapFragment;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.SUser;
import velsatia.buy.sell.ChangeRangeActivity;
import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;
import velsatia.buy.sell.detailsactivity.ProductDetails;
import velsatia.buy.sell.detailsactivity.ProfileDetials;
import velsatia.buy.utils.InternalStorage;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Kept so tests can pause and resume the screen, which makes it fetch again.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void startServer() throws Exception {
		Host.start();
	}

	@After
	public void stopServer() {
		Host.stop();
	}

	private ListView open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static ListAdapter sellers(ListView list) {
		// The list has header or footer views, so its adapter is wrapped, and the sellers sit in
		// the inner adapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < sellers(list).getCount(); i++)
			names.append(((SUser) sellers(list).getItem(i)).getUsername()).append(' ');
		// Usernames are joined in adapter order, and trim drops the trailing space.
		return names.toString().trim();
	}

	/** A finger drag over the list, slow enough to end without a fling. */
	private static void drag(View view, float dy) {
		// Ten moves of dy/10 over 100 ms, then a release after 900 more ms, leave no speed for a
		// fling. Negative dy moves the finger up and scrolls toward the end: with -300 the points
		// run y-30, y-60 … y-300.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	@Test
	public void nearbySellersAreListedCachedAndPaged() throws Exception {
		Host.locate(Host.LAT, Host.LNG);
		final ListView list = open();
		// The first page holds three sellers, and the cache file holds the same three.
		Host.idleUntil(() -> sellers(list).getCount() == 3);
		assertEquals("maria tom lena", names(list));
		assertEquals(2, ((SUser) sellers(list).getItem(0)).getProducts().size());
		assertEquals(3, ((ArrayList<?>) InternalStorage.readObject(activity, "users")).size());

		// With the server down, the page request fails, and no footer may stay behind.
		Host.stop();
		drag(list, -300);
		Host.settle(500);
		assertEquals(0, list.getFooterViewsCount());
		Host.start();
		drag(list, -300);
		// After restarting, a second scroll loads the next page, bringing the list to five.
		Host.idleUntil(() -> sellers(list).getCount() == 5);
		assertEquals("maria tom lena omar jade", names(list));

		drag(list, -300);
		Host.settle(300);
		// A further scroll adds nobody, since no more sellers are expected.
		assertEquals(5, sellers(list).getCount());

		// A long downward drag at the top is expected to reload the first page, back to three
		// rows.
		drag(list, 3000);
		Host.idleUntil(() -> sellers(list).getCount() == 3);
		assertEquals("maria tom lena", names(list));
	}

	@Test
	public void rangeButtonAndMapOpenRangePickerAndNewRangeRefetches() {
		Host.locate(Host.LAT, Host.LNG);
		final ListView list = open();
		Host.idleUntil(() -> sellers(list).getCount() == 3);
		MapFragment map = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.store_map);
		// The default range gives zoom 8, and range 1 later gives zoom 15.
		assertEquals(8, map.getMap().getCameraPosition().zoom, 0);

		activity.findViewById(R.id.chngrange).performClick();
		assertEquals(ChangeRangeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Both the range button and a tap on the map start the picker.
		map.getView().performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChangeRangeActivity.class.getName(), picker.getComponent().getClassName());

		ChangeRangeActivity range = Robolectric.buildActivity(ChangeRangeActivity.class, picker).setup().get();
		ListView ranges = range.getListView();
		// The first entry sets range 1 and closes the picker.
		shadowOf(ranges).performItemClick(0);
		assertTrue(range.isFinishing());
		assertEquals(1, Velsatia.getInstance().getPreferences().getRange());

		// Pause and resume trigger a refetch with the new range, within which only one seller is
		// found.
		controller.pause().resume();
		Host.idleUntil(() -> sellers(list).getCount() == 1);
		assertEquals("maria", names(list));
		assertEquals("1 mi", ((TextView) activity.findViewById(R.id.chngrange)).getText().toString());
		assertEquals(15, map.getMap().getCameraPosition().zoom, 0);
	}

	@Test
	public void noticesForNoLocationNoSellersAndNoInternet() {
		// No location is set, so the GPS dialog and the nolocation view appear.
		ListView list = open();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS SETTINGS", shadowOf(gps).getTitle().toString());
		assertTrue(activity.findViewById(R.id.nolocation).isShown());

		// At 10,10 the server is expected to return no sellers, so the empty view shows instead.
		Host.locate(10, 10);
		controller.pause().resume();
		Host.idleUntil(() -> activity.findViewById(R.id.empty_view).isShown());
		assertFalse(activity.findViewById(R.id.nolocation).isShown());
		assertEquals(0, sellers(list).getCount());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.tab_chats).performClick();
		// Leaving and returning to the store tab checks the network again.
		activity.findViewById(R.id.tab_store).performClick();
		Host.settle(100);
		assertTrue(activity.findViewById(R.id.no_internet).isShown());
	}

	/** Taps a seller's row in the store and opens the profile screen it asks for. */
	private ProfileDetials openSeller(ListView list, int position) {
		// getView builds a fresh row for the position, and the tap goes to its seller view.
		sellers(list).getView(position, null, list).findViewById(R.id.seller).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileDetials.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ProfileDetials.class, intent).setup().get();
	}

	@Test
	public void sellerProfileFromCacheOrServerAndProductDetails() {
		Host.locate(Host.LAT, Host.LNG);
		final ListView list = open();
		Host.idleUntil(() -> sellers(list).getCount() == 3);

		ProfileDetials profile = openSeller(list, 0);
		assertEquals("maria", ((TextView) profile.findViewById(R.id.pname)).getText().toString());
		assertEquals("2 Follower", ((TextView) profile.findViewById(R.id.followers)).getText().toString());
		assertEquals("2 Following", ((TextView) profile.findViewById(R.id.following)).getText().toString());
		GridView grid = (GridView) profile.findViewById(R.id.productGrid);
		assertEquals(2, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(0);
		Intent details = shadowOf(profile).getNextStartedActivity();
		// The grid tap must start exactly one activity.
		assertNull(shadowOf(profile).getNextStartedActivity());
		ProductDetails product = Robolectric.buildActivity(ProductDetails.class, details).setup().get();
		assertEquals("Desk lamp", ((TextView) product.findViewById(R.id.name)).getText().toString());
		assertEquals("$12", ((TextView) product.findViewById(R.id.price)).getText().toString());

		// Without the cache file the profile must ask the server. The first profile is torn down
		// while its fetch may still run, and the second fills its grid from the reply.
		activity.deleteFile("users");
		sellers(list).getView(1, null, list).findViewById(R.id.seller).performClick();
		Robolectric.buildActivity(ProfileDetials.class, shadowOf(activity).getNextStartedActivity()).create().start()
				.destroy();
		Host.settle(500);
		final ProfileDetials fetched = openSeller(list, 1);
		Host.idleUntil(() -> ((GridView) fetched.findViewById(R.id.productGrid)).getAdapter() != null);
		assertEquals("tom", ((TextView) fetched.findViewById(R.id.pname)).getText().toString());
		assertEquals(2, ((GridView) fetched.findViewById(R.id.productGrid)).getAdapter().getCount());
	}

	@Test
	public void followToggleReachesServerOnlyWhenLoggedIn() throws Exception {
		// Logs in with the same key that following() queries.
		Velsatia.getInstance().getPreferences().createLoginSession(new SUser(1, "ak-maria-7f3a", "maria", null, null, null,
				null, null, "2", "2", 0, null, "2"));
		Host.locate(Host.LAT, Host.LNG);
		final ListView list = open();
		Host.idleUntil(() -> sellers(list).getCount() == 3);
		ToggleButton follow = (ToggleButton) openSeller(list, 2).findViewById(R.id.toggleButton1);
		assertFalse(follow.isChecked());

		// Each tap flips the follow state, and the loop waits until the server's list agrees: on,
		// off, then on.
		for (boolean on : new boolean[] { true, false, true }) {
			follow.performClick();
			Host.idleUntil(() -> following().contains("omar") == on);
		}
		Velsatia.getInstance().getPreferences().logoutUser();
		// Once logged out, the tap must not reach the server, so the seller stays followed.
		follow.performClick();
		Host.settle(500);
		assertTrue(following().contains("omar"));
	}

	private static String following() {
		try {
			return Host.post("/users/fetch_following", "auth_key=ak-maria-7f3a");
		} catch (java.io.IOException e) {
			// Rethrown unchecked so the method can be called inside an idleUntil condition.
			throw new AssertionError(e);
		}
	}

	@Test
	public void unknownSellerOrBadReplyKeepsTheTappedNameAndNoGrid() {
		// Seller 99 is not among the listed sellers, so only the intent's name is known.
		Velsatia.getInstance().setChosenUser(99);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileDetials.class).putExtra("name", "ghost");
		// The second base ends in a query mark, so any route appended to it lands in the query
		// string, and the reply is not expected to be usable seller data.
		for (String server : new String[] { Host.server.url(), Host.server.url() + "/images/not-json.png?" }) {
			System.setProperty("velsatia.server", server);
			ProfileDetials profile = Robolectric.buildActivity(ProfileDetials.class, intent).setup().get();
			Host.settle(1000);
			// In both cases the tapped name stays, followers read zero, and no grid adapter is
			// set.
			assertEquals("ghost", ((TextView) profile.findViewById(R.id.pname)).getText().toString());
			assertEquals("0 Follower", ((TextView) profile.findViewById(R.id.followers)).getText().toString());
			assertNull(((GridView) profile.findViewById(R.id.productGrid)).getAdapter());
		}
	}
}
