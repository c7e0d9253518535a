/*
 * Robolectric tests of the sell flow. The seller opens the camera from the Sell tab and receives
 * photo results, which fill CameraActivity.Bitmaps and the thumbnails. The form is checked field
 * by field, then for login, network and server failures. A successful post is confirmed by
 * querying the server for the seller's products. Each test starts the Host server itself, and the
 * @After method stops it. Helpers keep no state: login() and the session key queried in post()
 * must match.
 */
package velsatia.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import velsatia.buy.objects.SUser;
import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;
import velsatia.buy.sell.mainactivity.sell.CameraActivity;
import velsatia.buy.sell.signup.LoginChoicesActivity;
import velsatia.buy.utils.Preferences;

@RunWith(RobolectricTestRunner.class)
public class SellTest {

	@After
	public void stopServer() {
		Host.stop();
	}

	@Test
	public void sellerPostsPhotosAndSharesProduct() throws Exception {
		Host.start();
		login();
		CameraActivity camera = openSell(4);
		for (int id : new int[] { R.id.thmb1, R.id.thmb2, R.id.thmb3, R.id.thmb4 })
			assertEquals(View.VISIBLE, camera.findViewById(id).getVisibility());
		fill(camera, "Red bike", "#bike #red #fast #cheap", "40");
		// The counter is expected to show 117 after this four-tag hashtag text.
		assertEquals("117", text(camera, R.id.remaining));
		// Moving up one item lands on Home, which the server then stores as category_id 3.
		drag(camera, 1);
		assertTrue(text(camera, R.id.category).endsWith("Home"));
		camera.findViewById(R.id.submit_btn).performClick();
		// Submitting finishes the activity once the upload and post succeed.
		Host.idleUntil(() -> camera.isFinishing());

		// The started intent wraps the real share intent in EXTRA_INTENT, as a chooser intent
		// does.
		Intent share = shadowOf(camera).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Uses the key that login() stored and reads the newest product first.
		JSONObject product = new JSONObject(post("products/fetch_seller_products", "auth_key=ak-maria-7f3a"))
				.getJSONArray("data").getJSONObject(0).getJSONObject("Product");
		assertEquals("Red bike", product.getString("name"));
		assertEquals(3, product.getInt("category_id"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(product.getString("image1")));
		// All four photos must have been uploaded and saved under /uploads/.
		for (int i = 1; i <= 4; i++)
			assertTrue(product.getString("image" + i).startsWith(Host.server.url() + "/uploads/"));
	}

	@Test
	public void formChecksEachFieldLoginConnectionAndUpload() throws Exception {
		Host.start();
		// No login here, so the form later reaches the login prompt.
		CameraActivity camera = openSell(1);
		// With one photo only the first thumbnail shows, and the second stays invisible.
		camera.findViewById(R.id.next).performClick();
		Host.settle(0);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.thmb1).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.thmb2).getVisibility());

		// Checks run in this order: title, hashtags, price, category, login. "Bike" is rejected as
		// a title, while "Red bike" passes.
		submit(camera, "", "", "", R.string.submit_failed_title);
		submit(camera, "Bike", "#a #b #c #d", "5", R.string.submit_failed_title);
		// Three hashtags fail, and four pass.
		submit(camera, "Red bike", "#a #b #c", "5", R.string.submit_failed_hashtags);
		submit(camera, "Red bike", "#a #b #c #d", "", R.string.submit_failed_price);
		// No category has been dragged to yet.
		submit(camera, "Red bike", "#a #b #c #d", "5", R.string.submit_failed_category);
		drag(camera, 2);
		submit(camera, "Red bike", "#a #b #c #d", "5", R.string.login_first);
		// The positive button of the login prompt opens LoginChoicesActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertEquals(LoginChoicesActivity.class.getName(),
				shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

		login();
		ConnectivityManager connectivity = (ConnectivityManager) camera.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so the network can be restored after the offline submit.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		submit(camera, "Red bike", "#a #b #c #d", "5", R.string.error_internet);
		shadowOf(connectivity).setActiveNetworkInfo(network);

		Host.stop();
		// Alert 0 skips the immediate check, because the connect failure arrives asynchronously.
		submit(camera, "Red bike", "#a #b #c #d", "5", 0);
		Host.idleUntil(() -> message().equals(camera.getString(R.string.couldnot_connect)));
		// The extra wait checks that no later dialog replaces the error and that nothing is
		// started.
		Host.settle(500);
		assertEquals(camera.getString(R.string.couldnot_connect), message());
		assertNull(shadowOf(camera).getNextStartedActivity());

		// An expired session uploads the photo but the post fails; after logging in again the
		// next submit posts.
		Host.start();
		new Preferences(camera).createLoginSession(new SUser(1, "ak-expired", "maria", "m@example.com", "Maria",
				"Lopez", "SF", "pic", "2", "2", 0, null, "2"));
		submit(camera, "Red bike", "#a #b #c #d", "5", 0);
		Host.idleUntil(() -> message().equals(camera.getString(R.string.error_try_again)));
		login();
		submit(camera, "Red bike", "#a #b #c #d", "5", 0);
		Host.idleUntil(camera::isFinishing);
	}

	/**
	 * Stores a session whose key ak-maria-7f3a is the same one post() queries products with.
	 */
	private static void login() {
		new Preferences(RuntimeEnvironment.getApplication()).createLoginSession(new SUser(1, "ak-maria-7f3a",
				"maria", "m@example.com", "Maria", "Lopez", "SF", "pic", "2", "2", 0, null, "2"));
	}

	/** Sell from the tab bar, then the camera app returns the given number of photos. */
	private static CameraActivity openSell(int photos) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tab_sell).performClick();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		for (int i = 0; i < photos; i++) {
			// The first capture intent is started by the activity itself, and each further photo
			// needs a take_photo click.
			if (i > 0)
				camera.findViewById(R.id.take_photo).performClick();
			Intent capture = shadowOf(camera).getNextStartedActivity();
			Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			// The bitmap arrives in the "data" extra; the same instance must land in the static
			// list at index i.
			shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
			assertSame(bitmap, CameraActivity.Bitmaps.get(i));
		}
		Host.settle(0);
		return camera;
	}

	private static void fill(Activity form, String title, String hashtags, String price) {
		((TextView) form.findViewById(R.id.title)).setText(title);
		((TextView) form.findViewById(R.id.hashtags)).setText(hashtags);
		((TextView) form.findViewById(R.id.price)).setText(price);
	}

	/**
	 * Pass alert 0 when the outcome is asynchronous and must be awaited by the caller.
	 */
	private static void submit(Activity form, String title, String hashtags, String price, int alert) {
		fill(form, title, hashtags, price);
		form.findViewById(R.id.submit_btn).performClick();
		Host.settle(0);
		if (alert != 0)
			assertEquals(form.getString(alert), message());
	}

	private static String message() {
		// valueOf turns a null message into "null", so equals checks inside idleUntil never get a
		// null.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Drags a finger up the category wheel by the given number of items. */
	private static void drag(Activity form, int items) {
		View wheel = form.findViewById(R.id.cat);
		// A step is a fifth of the wheel height. Moving items + 0.5 steps passes the midpoint of
		// the target item: with height 500, step is 100 and one item ends at y 150.
		float y = 300, step = wheel.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y - step * (items + 0.5f), 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y - step * (items + 0.5f), 0));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String post(String route, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Host.server.url() + "/" + route).openConnection();
		// setDoOutput makes HttpURLConnection send a POST carrying the form body.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		// Reads the whole reply as UTF-8.
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}
}
