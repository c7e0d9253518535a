/*
 * Stand-in for the QuickBlox chat and push SDK (not served by any registry; the app uses its old
 * com.quickblox.* API). An in-memory working replacement with only the members the app calls.
 */
package com.quickblox.internal.core.helper;

import java.util.ArrayList;

/** A list that prints as its items joined by commas, as the push API takes user ids. */
public class StringifyArrayList<T> extends ArrayList<T> {
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (T item : this) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(item);
		}
		return sb.toString();
	}
}
