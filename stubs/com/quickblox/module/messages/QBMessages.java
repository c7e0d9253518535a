/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.messages;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.module.messages.model.QBEnvironment;
import com.quickblox.module.messages.model.QBEvent;
import com.quickblox.module.messages.model.QBSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The push service: it records the events and subscriptions it is given and answers the callbacks. */
public class QBMessages {

	private static final List<QBEvent> events = Collections.synchronizedList(new ArrayList<QBEvent>());
	private static final List<QBSubscription> subscriptions = Collections.synchronizedList(new ArrayList<QBSubscription>());

	public static void createEvent(QBEvent event, QBEntityCallbackImpl<QBEvent> callback) {
		events.add(event);
		callback.onSuccess(event, new Bundle());
	}

	public static void subscribeToPushNotificationsTask(String registrationId, String deviceId, QBEnvironment environment,
			QBEntityCallbackImpl<ArrayList<QBSubscription>> callback) {
		QBSubscription subscription = new QBSubscription(registrationId, deviceId, environment);
		subscriptions.add(subscription);
		ArrayList<QBSubscription> result = new ArrayList<QBSubscription>();
		result.add(subscription);
		callback.onSuccess(result, new Bundle());
	}

	public static List<QBEvent> getEvents() {
		return events;
	}

	public static List<QBSubscription> getSubscriptions() {
		return subscriptions;
	}
}
