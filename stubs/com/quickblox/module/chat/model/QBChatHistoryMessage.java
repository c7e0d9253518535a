/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.chat.model;

/** A message kept in a dialog's history, with the time it was sent (milliseconds). */
public class QBChatHistoryMessage extends QBMessage {
	private final long dateSent;

	public QBChatHistoryMessage(QBChatMessage message, long dateSent) {
		this.id = message.getId();
		this.body = message.getBody();
		this.senderId = message.getSenderId();
		this.dateSent = dateSent;
	}

	public long getDateSent() {
		return dateSent;
	}
}
