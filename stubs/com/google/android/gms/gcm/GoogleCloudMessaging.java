/*
 * Stand-in for Google Cloud Messaging from Google Play services (not served by any registry). The
 * registration id is made from the package and the sender ids; like the real service it needs a
 * network connection and throws IOException without one.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return "gcm:" + context.getPackageName() + ":" + String.join(",", senderIds);
	}
}
