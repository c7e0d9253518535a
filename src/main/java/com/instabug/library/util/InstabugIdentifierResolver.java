package com.instabug.library.util;

import android.content.Context;

/**
 * Resolves the library's resources by name in the host app's package.
 */
public class InstabugIdentifierResolver {

	private Context context;

	public InstabugIdentifierResolver(Context context) {
		this.context = context;
	}

	/**
	 * Returns 0 when no resource of that name and type exists.
	 */
	public int getIdentifier(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
