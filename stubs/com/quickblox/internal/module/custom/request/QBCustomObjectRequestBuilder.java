/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.internal.module.custom.request;

public class QBCustomObjectRequestBuilder {
	private int pagesLimit = 100;

	public void setPagesLimit(int limit) {
		pagesLimit = limit;
	}

	public int getPagesLimit() {
		return pagesLimit;
	}
}
