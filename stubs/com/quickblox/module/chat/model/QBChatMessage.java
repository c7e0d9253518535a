/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.chat.model;

import java.util.HashMap;
import java.util.Map;

public class QBChatMessage extends QBMessage {
	private final Map<String, String> properties = new HashMap<String, String>();

	public void setBody(String body) {
		this.body = body;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	/** Stamps the message as the chat server does when it passes it on. */
	public void setSent(String id, Integer senderId) {
		this.id = id;
		this.senderId = senderId;
	}
}
