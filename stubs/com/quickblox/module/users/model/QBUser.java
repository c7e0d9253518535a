/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.users.model;

public class QBUser {
	private final Integer id;

	public QBUser(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}
}
