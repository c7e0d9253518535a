/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.chat.listeners;

import com.quickblox.module.chat.exception.QBChatException;
import com.quickblox.module.chat.model.QBChatMessage;

public interface QBMessageListener<T> {
	void processMessage(T chat, QBChatMessage message);

	void processError(T chat, QBChatException exception, QBChatMessage message);

	void processMessageDelivered(T chat, String messageId);
}
