/*
 * Reads a raw resource into a string.
 */
package com.instabug.library.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RawUtil {

	/**
	 * Reads a raw resource as UTF-8 text.
	 */
	public static String getRawAsString(Context context, int rawId) throws IOException {
		InputStream in = context.getResources().openRawResource(rawId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies the resource in 1 KB chunks, then decodes all the bytes at once so a
			// multi-byte character split between chunks stays whole.
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			// Closes the stream even when reading fails.
			in.close();
		}
	}
}
