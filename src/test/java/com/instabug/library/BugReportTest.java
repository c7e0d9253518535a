/*
 * Robolectric tests for the bundled bug-report library, driven through the app. Feedback,
 * annotated screenshot reports and uncaught crashes are each checked for input validation and
 * stored in the library's local cache. Each one is then uploaded by running UploadCacheService by
 * hand against the server from Host.start. The tests wait with Host.idleUntil until the cache is
 * empty and the server lists the report. Two further tests check that reports stay cached while
 * offline and that a failed image upload is retried on its own.
 */
package com.instabug.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.widget.EditText;

import com.android.volley.NetworkDispatcher;
import com.instabug.library.db.DBCommand;
import com.instabug.library.db.InstabugOpenHelper;
import com.instabug.library.dialog.InstabugFeedbackDialog;
import com.instabug.library.dialog.InstabugFrameAnimationDialog;
import com.instabug.library.model.BugReport;
import com.instabug.library.network.UploadCacheService;
import com.instabug.library.pref.InstabugPreferences;
import com.instabug.library.view.AnnotationView;
import com.instabug.wrapper.impl.v14.InstabugAnnotationActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import velsatia.buy.Host;
import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BugReportTest {

	private Application app;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// The library keeps the first test's database helper and preferences in statics.
		clear(InstabugOpenHelper.class.getDeclaredField("mInstance"));
		clear(InstabugPreferences.class.getDeclaredField("instabugPrefs"));
		app = RuntimeEnvironment.getApplication();
		// Host.start sets the velsatia.server and instabug.server properties to the new server's
		// URL.
		server = Host.start();
		// Clearing earlier services means the waits on peekNextStartedService only see services
		// that this test starts.
		shadowOf(app).clearStartedServices();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void feedbackIsCheckedStoredAndUploaded() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Row 1 of the chooser opens the feedback form; row 0, used in the next test, starts the
		// screenshot flow.
		choose(main, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof InstabugFeedbackDialog);
		EditText email = dialog.findViewById(R.id.user_email), text = dialog.findViewById(R.id.text_composer);
		// The send button is the action checkInput repeats until the inputs pass; afterwards the
		// dialog must be closed.
		checkInput(dialog.findViewById(R.id.send_message)::performClick, email, text);
		assertFalse(dialog.isShowing());

		uploadAndWait(1);
		// Looked up under key "1", as the only report this test sends.
		JSONObject bug = server.bugs().get("1");
		assertEquals("feedback", bug.getString("type"));
		assertEquals("It hangs", bug.getString("comment"));
		assertEquals("ann@example.com", bug.getString("email"));
	}

	@Test
	public void bugReportIsAnnotatedSentWithItsScreenshotAndCleanedUp() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		choose(main, 0);
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, because a lambda can
		// capture only effectively final locals.
		Host.idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(InstabugAnnotationActivity.class.getName(), started[0].getComponent().getClassName());
		File shot = new File(started[0].getStringExtra("SNAPSHOT_FILE_PATH"));
		assertTrue(shot.exists());
		// The snapshot must be written under the app's private files directory.
		assertTrue(shot.getPath().startsWith(app.getFilesDir().getPath()));

		ActivityController<InstabugAnnotationActivity> opened = Robolectric
				.buildActivity(InstabugAnnotationActivity.class, started[0]).setup();
		InstabugAnnotationActivity screen = opened.get();
		assertTrue(ShadowDialog.getLatestDialog() instanceof InstabugFrameAnimationDialog);
		ShadowDialog.getLatestDialog().dismiss();
		AnnotationView view = screen.findViewById(R.id.annotation_view);
		// Waits for the screenshot to load and for the view to be laid out wider than 60 px,
		// because the stroke below runs from x 10 to x 50.
		Host.idleUntil(() -> view.getDrawable() != null && view.getWidth() > 60);
		screen.findViewById(R.id.button_pick_color).performClick();
		screen.findViewById(R.id.color_red_button).performClick();
		// A red drag from (10,20) to (50,20) must colour the pixel at (30,20), midway along the
		// stroke; clear all must then remove that colour.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 20, 0));
		assertEquals(Color.parseColor("#F44336"), Instabug.getInstance().viewToBitmap(view).getPixel(30, 20));
		screen.findViewById(R.id.button_clear_all).performClick();
		assertTrue(Color.parseColor("#F44336") != Instabug.getInstance().viewToBitmap(view).getPixel(30, 20));

		// On the annotation screen, the done menu item plays the part of the send button.
		checkInput(() -> shadowOf(screen).clickMenuItem(R.id.menu_annotation_done), screen.findViewById(R.id.user_email),
				screen.findViewById(R.id.text_composer));
		Host.idleUntil(screen::isFinishing);
		// The snapshot file is expected to be deleted only after the finished screen is destroyed.
		opened.pause().stop().destroy();
		Host.idleUntil(() -> !shot.exists());
		// Opening the annotation screen a second time checks that the animation dialog does not
		// appear again.
		Robolectric.buildActivity(InstabugAnnotationActivity.class, started[0]).setup();
		assertFalse(ShadowDialog.getLatestDialog() instanceof InstabugFrameAnimationDialog);

		uploadAndWait(1);
		assertEquals("bug", server.bugs().get("1").getString("type"));
		// The server must have received a non-empty image part for the report.
		assertTrue(server.bugParts().get("1").get("image").length > 0);
	}

	@Test
	public void crashIsStoredWithThreadAndCausesThenPreviousHandlerRuns() throws Exception {
		Throwable[] handed = new Throwable[1];
		// Set before app.onCreate, so it is the previous handler that the handler installed during
		// onCreate must pass the throwable on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
		app.onCreate();
		RuntimeException crash = new RuntimeException("boom", new IllegalStateException("root cause"));
		Thread thread = new Thread(() -> {
			throw crash;
		}, "crashing");
		thread.start();
		// join returns only after the uncaught-exception handlers have run on that thread, so
		// handed[0] is set before the assert.
		thread.join();
		assertEquals(crash, handed[0]);

		// The crash is cached with a JSON string in its comment field, holding the thread name and
		// the nested cause.
		JSONObject report = new JSONObject(cache().get(0).getBugDetails().getString("comment"));
		assertEquals("crashing", report.getJSONObject("thread").getString("threadName"));
		assertEquals("root cause", report.getJSONObject("error").getJSONObject("cause").getString("message"));
		uploadAndWait(1);
		assertEquals("crash", server.bugs().get("1").getString("type"));
	}

	@Test
	public void offlineLeavesReportsForTheNextRun() throws Exception {
		// sendFeedback queues the upload service; the test then runs that service itself with no
		// active network.
		Instabug.getInstance().sendFeedback("Later", "ann@example.com", (sent, msg) -> {
		});
		Host.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildIntentService(UploadCacheService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();
		// For half a second, the report must stay cached and nothing must reach the server.
		Host.settle(500);
		assertEquals(1, cache().size());
		assertTrue(server.bugs().isEmpty());

		// Restoring the saved network lets the next upload run send the report and empty the
		// cache.
		shadowOf(cm).setActiveNetworkInfo(online);
		runUpload();
		Host.idleUntil(() -> server.bugs().size() == 1 && cache().isEmpty());
	}

	@Test
	public void failedScreenshotUploadStaysCachedAndIsRetriedAlone() throws Exception {
		Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		Instabug.getInstance().reportBug(shot, "Broken", "ann@example.com", (sent, msg) -> {
		});
		Host.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
		// Moving the photo away makes its upload fail while the report's text still goes through.
		File photo = new File(cache().get(0).getPhotoPath()), moved = new File(photo + ".away");
		assertTrue(photo.renameTo(moved));
		runUpload();
		// getSent()==1 marks the text as sent; the report stays cached with server id 1 and a
		// photo flag of 0.
		Host.idleUntil(() -> cache().get(0).getSent() == 1);
		Host.settle(500);
		BugReport cached = cache().get(0);
		assertEquals(1, cached.getBugID());
		assertEquals(0, cached.getPhotoUploaded());

		assertTrue(moved.renameTo(photo));
		// Counts Volley NetworkDispatcher threads before the retry; the later assertion needs the
		// same count, so the retry must leave no extra dispatcher threads.
		long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
		runUpload();
		Host.idleUntil(() -> cache().isEmpty());
		assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
		assertEquals(1, server.bugs().size());
		// Only the image is retried: the server still holds one bug, now with an image part, and
		// the local photo file is deleted.
		assertTrue(server.bugParts().get("1").containsKey("image"));
		assertFalse(photo.exists());
	}

	/**
	 * Sets a static field to null through reflection; setAccessible lets it reach private fields.
	 */
	private static void clear(Field field) throws Exception {
		field.setAccessible(true);
		field.set(null, null);
	}

	/**
	 * Taps the app's menu item that invokes the library, then the given row of the chooser alert.
	 */
	private void choose(Activity main, int item) {
		shadowOf(main).clickMenuItem(R.id.invoke_instabug_menu_item);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Send refuses an empty comment, then a bad email, each with a toast and focus; then sends. */
	private void checkInput(Runnable send, EditText email, EditText text) {
		// The first try has both fields empty and must be refused for the comment.
		send.run();
		assertEquals(app.getString(R.string.invalidcommentalerttext), ShadowToast.getTextOfLatestToast());
		assertTrue(text.isFocused());
		text.setText("It hangs");
		// A valid comment with an incomplete email must be refused next, with focus moved to the
		// email field.
		email.setText("ann@");
		send.run();
		assertEquals(app.getString(R.string.invalidemailalerttext), ShadowToast.getTextOfLatestToast());
		assertTrue(email.isFocused());
		email.setText("ann@example.com");
		send.run();
	}

	/**
	 * Waits for the library to start its upload service, runs it, then waits until the server
	 * holds the given number of bugs and the local cache is empty.
	 */
	private void uploadAndWait(int bugs) {
		Host.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
		runUpload();
		Host.idleUntil(() -> server.bugs().size() == bugs && cache().isEmpty());
	}

	/**
	 * Robolectric does not run started services by itself, so the IntentService is built here and
	 * its intent handled on the calling thread.
	 */
	private void runUpload() {
		Robolectric.buildIntentService(UploadCacheService.class, new Intent(app, UploadCacheService.class)).create()
				.handleIntent();
	}

	/**
	 * Reads the library's local report cache anew on each call.
	 */
	private List<BugReport> cache() {
		return DBCommand.getBugReportsCache(app);
	}
}
