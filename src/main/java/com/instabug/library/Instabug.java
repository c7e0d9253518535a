/*
 * Collects user feedback, bug reports with an annotated screenshot, and crash reports, stores each
 * as a row of the local report cache through DBCommand, and starts UploadCacheService to send the
 * cache. All state lives in one shared instance that initialize fills in (context, token, resource
 * resolver, previous crash handler), so initialize must run before any other instance method. The
 * invoke method shows a choice dialog: the first option captures the activity's window and opens
 * the annotation screen, and any other option opens the feedback dialog. User reports are stored
 * on an AsyncTask and the listener hears the result on the UI thread, while crashes are stored on
 * the calling thread before the earlier default handler runs.
 */
package com.instabug.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.instabug.library.db.DBCommand;
import com.instabug.library.dialog.InstabugFeedbackDialog;
import com.instabug.library.dialog.InstabugFrameAnimationDialog;
import com.instabug.library.model.BugReport;
import com.instabug.library.network.ReportIssueRequest;
import com.instabug.library.network.UploadCacheService;
import com.instabug.library.pref.InstabugPreferences;
import com.instabug.library.util.InstabugIdentifierResolver;
import com.instabug.library.util.LL;
import com.instabug.library.util.ScreenshotProcessor;
import com.instabug.library.util.crash.IBUncaughtExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The library's entry point. Reports (feedback, bugs with an annotated screenshot, crashes) are
 * stored in the report cache first; UploadCacheService then sends them to the bug-report API.
 */
public class Instabug {

	public interface OnSendBugReportListener {
		void onBugReportSent(boolean sent, String msg);
	}

	/**
	 * Created on the first initialize and reused afterwards; a later initialize only overwrites
	 * its fields.
	 */
	private static Instabug instance;

	private Context context;
	private String token;
	private InstabugIdentifierResolver resolver;
	/**
	 * Set only when the current default handler is not already an IBUncaughtExceptionHandler, so a
	 * repeated initialize keeps the first handler it saw instead of the library's own.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * Call from Application.onCreate. Installs the crash handler (the previous default handler
	 * still runs after each crash report) and uploads the reports cached so far.
	 */
	public static Instabug initialize(Context context, String token) {
		if (instance == null)
			instance = new Instabug();
		// The application context keeps the static instance from holding on to an Activity.
		instance.context = context.getApplicationContext();
		instance.token = token;
		instance.resolver = new InstabugIdentifierResolver(instance.context);
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second initialize must not chain the library's handler to itself.
		if (!(current instanceof IBUncaughtExceptionHandler)) {
			instance.previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(new IBUncaughtExceptionHandler());
		}
		// Sends reports cached by earlier runs, for example crashes stored just before the process
		// died.
		instance.startUpload();
		return instance;
	}

	/**
	 * The instance made by initialize, or null before it.
	 */
	public static Instabug getInstance() {
		return instance;
	}

	/**
	 * Asks the user for a bug report (annotated screenshot of the activity) or feedback.
	 */
	public void invoke(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setItems(resolver.getIdentifier("report_options", "array"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the first entry of the report_options array resource; every
						// other index opens feedback.
						if (which == 0)
							annotateScreenshot(activity);
						else
							new InstabugFeedbackDialog(activity).show();
					}
				}).show();
	}

	private void annotateScreenshot(final Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Rect frame = new Rect();
		// The top of the visible frame is passed to ScreenshotProcessor together with the decor
		// view's height and width.
		decor.getWindowVisibleDisplayFrame(frame);
		new ScreenshotProcessor(activity, activity.getClass().getSimpleName(), decor.getHeight(), decor.getWidth(), frame.top, null) {
			@Override
			protected void onPostExecute(File file) {
				// A null file means no screenshot was produced, so the annotation screen is not
				// opened.
				if (file == null)
					return;
				// Below API 14 the v10 annotation activity is used; from 14 on, the v14 one.
				Intent intent = new Intent(activity, Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
						? com.instabug.wrapper.impl.v10.InstabugAnnotationActivity.class
						: com.instabug.wrapper.impl.v14.InstabugAnnotationActivity.class);
				activity.startActivity(intent.putExtra("SNAPSHOT_FILE_PATH", file.getAbsolutePath()));
			}
		}.execute(decor);
	}

	/**
	 * These three settings are fixed to true; no code here changes them.
	 */
	public boolean isEmailEnabled() {
		return true;
	}

	public boolean isEmailRequired() {
		return true;
	}

	public boolean isCommentRequired() {
		return true;
	}

	/**
	 * The last email a report was stored with, or null.
	 */
	public String getDefaultEmail() {
		return InstabugPreferences.getPrefs(context).getString(InstabugPreferences.IB_DEFAULT_EMAIL, null);
	}

	public String getEmailHint() {
		return getString("emailplaceholder");
	}

	public String getCommentHint() {
		return getString("commentplaceholder");
	}

	public String getCommentRequiredError() {
		return getString("invalidcommentalerttext");
	}

	public String getIncorrectEmailError() {
		return getString("invalidemailalerttext");
	}

	public String getPleaseWaitMessage() {
		return getString("pleasewait");
	}

	public String getAnnotationActivityTitle() {
		return getString("bugheader");
	}

	/**
	 * Looks the name up in the host app's package; an unknown name resolves to id 0, and
	 * Context.getString(0) throws Resources.NotFoundException.
	 */
	private String getString(String name) {
		return context.getString(resolver.getIdentifier(name, "string"));
	}

	public void showAnimatedTutorial(Activity activity) {
		new InstabugFrameAnimationDialog(activity, resolver.getIdentifier("tutorial_animation", "drawable"),
				resolver.getIdentifier("tutorialalerttext", "string")).show();
	}

	/**
	 * Draws the view, with whatever it draws over its content, into a new bitmap.
	 */
	public Bitmap viewToBitmap(View view) {
		// ARGB_8888 uses 4 bytes per pixel, so a 1080 x 1920 view needs about 8.3 MB. A view that
		// has not been laid out has width 0, and createBitmap throws for zero sizes.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void sendFeedback(String comment, String email, OnSendBugReportListener listener) {
		storeInBackground("feedback", comment, email, null, listener);
	}

	public void reportBug(Bitmap screenshot, String comment, String email, OnSendBugReportListener listener) {
		storeInBackground("bug", comment, email, screenshot, listener);
	}

	/**
	 * Stores the crash synchronously, as the process is about to die, then hands the crash to the
	 * handler that was the default before initialize.
	 */
	public void reportCrash(String json, Thread thread, Throwable throwable) {
		// Crash reports carry the last saved email, or an empty string when none was ever saved.
		String email = getDefaultEmail();
		// Runs synchronously because the crashing thread is about to end. The empty string is not
		// saved as the default email.
		storeReport("crash", json, email == null ? "" : email, null);
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, throwable);
	}

	private void storeInBackground(final String type, final String comment, final String email,
			final Bitmap screenshot, final OnSendBugReportListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return storeReport(type, comment, email, screenshot);
			}

			@Override
			protected void onPostExecute(Boolean stored) {
				// Runs on the UI thread. The flag means the report reached the cache, not that it
				// was uploaded.
				listener.onBugReportSent(stored, stored ? "Report stored" : "Report could not be stored");
			}
		}.execute();
	}

	/**
	 * Saves the screenshot as a PNG file, stores the report in the cache and starts the upload.
	 * Returns whether the report was stored.
	 */
	private boolean storeReport(String type, String comment, String email, Bitmap screenshot) {
		try {
			String photoPath = null;
			if (screenshot != null) {
				// Saved in the app's private files directory; the millisecond timestamp keeps file
				// names apart between reports.
				File file = new File(context.getFilesDir(), "instabug_" + System.currentTimeMillis() + ".png");
				FileOutputStream out = new FileOutputStream(file);
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				photoPath = file.getAbsolutePath();
			}
			SharedPreferences prefs = InstabugPreferences.getPrefs(context);
			// One UUID is generated on the first report and reused for every later one.
			String uuid = prefs.getString(InstabugPreferences.IB_KEY_UUID, null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				prefs.edit().putString(InstabugPreferences.IB_KEY_UUID, uuid).commit();
			}
			JSONObject details = new JSONObject();
			details.put(ReportIssueRequest.PARAM_TYPE, type);
			details.put(ReportIssueRequest.PARAM_COMMENT, comment);
			details.put(ReportIssueRequest.PARAM_EMAIL, email);
			// Seconds since the epoch: 1700000000123 ms becomes 1700000000.
			details.put(ReportIssueRequest.PARAM_CREATED_AT, System.currentTimeMillis() / 1000);
			details.put(ReportIssueRequest.PARAM_TOKEN, token);
			details.put(ReportIssueRequest.PARAM_UUID, uuid);
			details.put(ReportIssueRequest.PARAM_APP_VERSION,
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			details.put(ReportIssueRequest.PARAM_OS, "Android " + Build.VERSION.RELEASE);
			details.put(ReportIssueRequest.PARAM_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);
			// The photo flag is true only when a screenshot was written. The file flag is always
			// false because this code never sets an attachment path.
			details.put(ReportIssueRequest.PARAM_PHOTO_FLAG, photoPath != null);
			details.put(ReportIssueRequest.PARAM_FILE_FLAG, false);
			// The id 0 is never written (toValues leaves ID out), so the database assigns the row
			// id. The server bug id and the upload flags start at 0.
			if (DBCommand.insert(context, new BugReport(0, details, 0, 0, 0, null, 0, photoPath)) == -1)
				return false;
			// An empty email leaves the previously saved default in place.
			if (email.length() > 0)
				prefs.edit().putString(InstabugPreferences.IB_DEFAULT_EMAIL, email).commit();
			startUpload();
			return true;
		} catch (Exception e) {
			// Any failure (file write, JSON, package lookup) is logged and reported as not stored.
			LL.e("Instabug", "Report not stored: " + e);
			return false;
		}
	}

	/**
	 * Called after initialize and after each stored report, so every new report starts an upload.
	 */
	private void startUpload() {
		context.startService(new Intent(context, UploadCacheService.class));
	}
}
