/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.chat;

import com.quickblox.module.chat.listeners.QBMessageListener;
import com.quickblox.module.chat.model.QBChatHistoryMessage;
import com.quickblox.module.chat.model.QBChatMessage;
import com.quickblox.module.chat.model.QBDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

/**
 * One client's handle on a group chat room. A message sent into the room reaches every joined
 * handle's listeners, the sender's too, stamped with the signed-in user as its sender.
 */
public class QBGroupChat {

	private final QBChatService service;
	private final String roomJid;
	private final List<QBMessageListener<QBGroupChat>> listeners = new CopyOnWriteArrayList<QBMessageListener<QBGroupChat>>();

	QBGroupChat(QBChatService service, String roomJid) {
		this.service = service;
		this.roomJid = roomJid;
	}

	/** Needs a signed-in chat user and an existing room; the history argument is not replayed. */
	public void join(DiscussionHistory history) throws XMPPException, SmackException {
		synchronized (service) {
			if (service.getUser() == null)
				throw new SmackException.NotConnectedException();
			if (service.dialogOfRoom(roomJid) == null)
				throw new SmackException.NoResponseException();
			List<QBGroupChat> room = service.joined.get(roomJid);
			if (room == null)
				service.joined.put(roomJid, room = new ArrayList<QBGroupChat>());
			if (!room.contains(this))
				room.add(this);
		}
	}

	public void leave() throws SmackException.NotConnectedException, XMPPException {
		synchronized (service) {
			List<QBGroupChat> room = service.joined.get(roomJid);
			if (room != null)
				room.remove(this);
		}
	}

	public void addMessageListener(QBMessageListener<QBGroupChat> listener) {
		listeners.add(listener);
	}

	public void removeMessageListener(QBMessageListener<QBGroupChat> listener) {
		listeners.remove(listener);
	}

	public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
		List<QBGroupChat> receivers;
		synchronized (service) {
			if (service.getUser() == null)
				throw new SmackException.NotConnectedException();
			List<QBGroupChat> room = service.joined.get(roomJid);
			if (room == null || !room.contains(this))
				throw new IllegalStateException("You must join the room before sending messages");
			QBDialog dialog = service.dialogOfRoom(roomJid);
			message.setSent(UUID.randomUUID().toString(), service.getUser().getId());
			if ("1".equals(message.getProperty("save_to_history"))) {
				List<QBChatHistoryMessage> kept = service.history.get(dialog.getDialogId());
				if (kept == null)
					service.history.put(dialog.getDialogId(), kept = new ArrayList<QBChatHistoryMessage>());
				kept.add(new QBChatHistoryMessage(message, System.currentTimeMillis()));
			}
			receivers = new ArrayList<QBGroupChat>(room);
		}
		for (QBGroupChat chat : receivers)
			for (QBMessageListener<QBGroupChat> listener : chat.listeners)
				listener.processMessage(chat, message);
	}
}
