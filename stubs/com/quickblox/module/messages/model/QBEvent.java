/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.messages.model;

import com.quickblox.internal.core.helper.StringifyArrayList;

/** A push event for the listed users. */
public class QBEvent {
	private StringifyArrayList<Integer> userIds;
	private String name;
	private String message;
	private QBEnvironment environment;
	private QBNotificationType notificationType;

	public StringifyArrayList<Integer> getUserIds() {
		return userIds;
	}

	public void setUserIds(StringifyArrayList<Integer> userIds) {
		this.userIds = userIds;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setEnvironment(QBEnvironment environment) {
		this.environment = environment;
	}

	public void setNotificationType(QBNotificationType notificationType) {
		this.notificationType = notificationType;
	}

	@Override
	public String toString() {
		return "QBEvent{" + name + ", " + notificationType + ", " + environment + ", users=" + userIds + ", " + message + "}";
	}
}
