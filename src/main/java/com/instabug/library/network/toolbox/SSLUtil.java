package com.instabug.library.network.toolbox;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

public class SSLUtil {

	/**
	 * The HTTP stack for the bug-report API. When the system property "instabug.server" holds a
	 * base URL (e.g. "http://127.0.0.1:8080"), it replaces each request URL's scheme and
	 * host(:port), keeping path and query; unset, URLs are used as written.
	 */
	public static HurlStack prepareExtHttpClientStack(Context context) {
		return new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String url) {
				String server = System.getProperty("instabug.server");
				return server == null ? url : server + url.replaceFirst("^\\w+://[^/]+", "");
			}
		});
	}
}
