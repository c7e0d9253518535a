/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.chat;

import com.quickblox.internal.core.exception.QBResponseException;
import com.quickblox.module.chat.model.QBDialog;

public class QBGroupChatManager {

	private final QBChatService service;
	private int lastDialogId;

	QBGroupChatManager(QBChatService service) {
		this.service = service;
	}

	/** Creates the dialog on the server: it gets an id and a room, and its creator joins the occupants. */
	public QBDialog createDialog(QBDialog dialog) throws QBResponseException {
		synchronized (service) {
			if (service.getUser() == null)
				throw new QBResponseException("Not signed in");
			String id = String.valueOf(++lastDialogId);
			Integer creator = service.getUser().getId();
			dialog.setCreated(id, "velsatia_" + id + "@muc.chat.example", creator);
			if (!dialog.getOccupants().contains(creator))
				dialog.getOccupants().add(creator);
			service.dialogs.put(id, dialog);
			return dialog;
		}
	}

	public QBGroupChat createGroupChat(String roomJid) {
		return new QBGroupChat(service, roomJid);
	}
}
