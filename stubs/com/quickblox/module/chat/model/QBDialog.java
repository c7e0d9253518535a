/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.chat.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A chat dialog: its id, room, name, creator (user id) and occupants. */
public class QBDialog implements Serializable {
	private String dialogId;
	private String roomJid;
	private String name;
	private QBDialogType type;
	private Integer userId;
	private ArrayList<Integer> occupantsIds = new ArrayList<Integer>();

	public String getDialogId() {
		return dialogId;
	}

	public String getRoomJid() {
		return roomJid;
	}

	/** Given by the chat server when the dialog is created. */
	public void setCreated(String dialogId, String roomJid, Integer userId) {
		this.dialogId = dialogId;
		this.roomJid = roomJid;
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public QBDialogType getType() {
		return type;
	}

	public void setType(QBDialogType type) {
		this.type = type;
	}

	public Integer getUserId() {
		return userId;
	}

	public ArrayList<Integer> getOccupants() {
		return occupantsIds;
	}

	public void setOccupantsIds(ArrayList<Integer> occupantsIds) {
		this.occupantsIds = occupantsIds;
	}
}
