/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

/** Answers a request: onSuccess with the result, or onError with the reasons. */
public class QBEntityCallbackImpl<T> {

	public void onSuccess(T result, Bundle args) {
	}

	public void onError(List<String> errors) {
	}
}
