package velsatia.buy.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBEnvironment;
import com.quickblox.module.messages.model.QBSubscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import velsatia.buy.app.Velsatia;

/**
 * Checks for Google Play Services, registers the device with GCM and subscribes it to QuickBlox
 * push. The registration ID is kept, together with the app version, in the preferences file named
 * after the package.
 */
public class PlayServicesHelper {

	private static final String TAG = "PlayServicesHelper";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_REG_ID = "registration_id";

	private Activity activity;

	private String regId;

	private GoogleCloudMessaging googleCloudMessaging;

	/**
	 * Runs the Play Services check, and GCM registration if needed, during construction, so
	 * creating this object may show a blocking dialog or finish the activity.
	 */
	public PlayServicesHelper(Activity activity) {
		this.activity = activity;
		checkPlayService();
	}
	
	/**
	 * Never checks or registers. With clearStoredRegistration it wipes the whole package-named
	 * preferences file, not only the GCM keys.
	 */
	public PlayServicesHelper(Activity activity, boolean clearStoredRegistration) {
		this.activity = activity;
		if(clearStoredRegistration) clearRegistrationId();
	}

	/**
	 * If Google Play Services are available, registers with GCM unless a valid
	 * registration ID is already stored.
	 */
	private void checkPlayService() {
		if (checkPlayServices()) {
			googleCloudMessaging = GoogleCloudMessaging.getInstance(activity);
			regId = getRegistrationId();

			if (getRegistrationId().isEmpty()) {
				registerInBackground();
			}
		}
		else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	public boolean checkPlayServices() {
		// resultCode is read inside the listener below, so it must stay effectively final.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}

		// Recoverable errors hold the user in a non-cancelable dialog. Close ends the process, and
		// Update Now shows the Play Services resolution dialog, which also can't be cancelled.
		if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("Oops!");
			alert.setMessage("You can't use Velsatia without updating Google Play Services");
			alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					System.exit(0);
				}
			});
			alert.setNegativeButton("Update Now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST);
					errorDialog.setCancelable(false);
					errorDialog.show();
				}
			});
			alert.setCancelable(false);
			alert.show();

		}
		else {
			Log.i(TAG, "This device is not supported.");
			// An unsupported device ends the calling activity, and false is still returned.
			activity.finish();
		}
		
		// Returns false in both failure branches without waiting for the user's choice, because
		// the dialog runs asynchronously.
		return false;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// A registration ID stored by another app version is treated as missing.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = Velsatia.getInstance().getAppVersion();
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously, then
	 * subscribes to push notifications with the new registration ID.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (googleCloudMessaging == null) {
						googleCloudMessaging = GoogleCloudMessaging.getInstance(activity);
					}

					// register blocks and throws IOException on failure, so it only runs here, off
					// the main thread.
					regId = googleCloudMessaging.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered";

					// Posts subscription to the main looper. The Runnable reads the regId field
					// when it runs, not a copy taken here.
					Handler h = new Handler(activity.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							subscribeToPushNotifications(regId);
						}
					});

				}
				catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					// Clearing the file on failure makes the next check register again from
					// scratch.
					clearRegistrationId();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, msg + "\n");
			}
		}.execute(null, null, null);
	}

	/**
	 * The file is named after the package, and clearRegistrationId clears every key in it.
	 */
	private SharedPreferences getGCMPreferences() {
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Subscribe to Google Cloud Messaging service through QuickBlox
	 * 
	 */
	private void subscribeToPushNotifications(final String regId) {
		Log.d(TAG, "subscribing...");

		final String deviceIdentifier;
		TelephonyManager mTelephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// When getDeviceId returns null, ANDROID_ID is used as the device identifier instead.
		if (mTelephony.getDeviceId() != null) {
			deviceIdentifier = mTelephony.getDeviceId();
		}
		else {
			deviceIdentifier = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		QBMessages.subscribeToPushNotificationsTask(regId, deviceIdentifier, QBEnvironment.DEVELOPMENT,
				new QBEntityCallbackImpl<ArrayList<QBSubscription>>() {
					@Override
					public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle args) {
						// The ID is stored only after the subscription succeeds. onError stores
						// nothing, so the next check registers again.
						storeRegistrationId(regId);
					}

					@Override
					public void onError(List<String> errors) {
					}

				});
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = Velsatia.getInstance().getAppVersion();
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private void clearRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
}
