/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.messages.model;

/** A device's subscription to push notifications. */
public class QBSubscription {
	private final String registrationId;
	private final String deviceUdid;
	private final QBEnvironment environment;

	public QBSubscription(String registrationId, String deviceUdid, QBEnvironment environment) {
		this.registrationId = registrationId;
		this.deviceUdid = deviceUdid;
		this.environment = environment;
	}

	public String getRegistrationId() {
		return registrationId;
	}
}
