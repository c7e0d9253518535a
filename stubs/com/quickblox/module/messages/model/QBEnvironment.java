/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.module.messages.model;

public enum QBEnvironment {
	DEVELOPMENT, PRODUCTION
}
