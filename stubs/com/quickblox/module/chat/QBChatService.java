/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.chat;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.chat.model.QBChatHistoryMessage;
import com.quickblox.module.chat.model.QBDialog;
import com.quickblox.module.chat.model.QBDialogType;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat server: the signed-in chat user, the dialogs by id, their kept history and who has
 * joined each room. Signing in is a plain stand-in: it takes the user as given.
 */
public class QBChatService {

	private static QBChatService instance;

	private QBUser user;
	private final QBGroupChatManager groupChatManager = new QBGroupChatManager(this);
	final Map<String, QBDialog> dialogs = new LinkedHashMap<String, QBDialog>();
	final Map<String, List<QBChatHistoryMessage>> history = new HashMap<String, List<QBChatHistoryMessage>>();
	final Map<String, List<QBGroupChat>> joined = new HashMap<String, List<QBGroupChat>>();

	public static synchronized QBChatService getInstance() {
		if (instance == null)
			instance = new QBChatService();
		return instance;
	}

	public synchronized void login(QBUser user) {
		this.user = user;
	}

	public synchronized QBUser getUser() {
		return user;
	}

	public QBGroupChatManager getGroupChatManager() {
		return groupChatManager;
	}

	synchronized QBDialog dialogOfRoom(String roomJid) {
		for (QBDialog dialog : dialogs.values())
			if (dialog.getRoomJid().equals(roomJid))
				return dialog;
		return null;
	}

	/** The dialog's kept history, oldest first, at most the builder's page limit. */
	public static void getDialogMessages(QBDialog dialog, QBCustomObjectRequestBuilder requestBuilder,
			QBEntityCallbackImpl<ArrayList<QBChatHistoryMessage>> callback) {
		QBChatService service = getInstance();
		ArrayList<QBChatHistoryMessage> messages;
		synchronized (service) {
			List<QBChatHistoryMessage> kept = service.history.get(dialog.getDialogId());
			messages = new ArrayList<QBChatHistoryMessage>(kept == null ? Collections.<QBChatHistoryMessage>emptyList() : kept);
		}
		int limit = requestBuilder.getPagesLimit();
		if (messages.size() > limit)
			messages = new ArrayList<QBChatHistoryMessage>(messages.subList(messages.size() - limit, messages.size()));
		callback.onSuccess(messages, new Bundle());
	}

	/** The signed-in user's dialogs of the given type. */
	public static void getChatDialogs(QBDialogType type, QBCustomObjectRequestBuilder requestBuilder,
			QBEntityCallbackImpl<ArrayList<QBDialog>> callback) {
		QBChatService service = getInstance();
		ArrayList<QBDialog> result = new ArrayList<QBDialog>();
		synchronized (service) {
			if (service.user == null) {
				callback.onError(Collections.singletonList("Not signed in"));
				return;
			}
			for (QBDialog dialog : service.dialogs.values())
				if (dialog.getType() == type && dialog.getOccupants().contains(service.user.getId())
						&& result.size() < requestBuilder.getPagesLimit())
					result.add(dialog);
		}
		callback.onSuccess(result, new Bundle());
	}
}
