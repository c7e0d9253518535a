package velsatia.buy.utils;

import com.android.volley.toolbox.HurlStack;

import java.net.URI;

/**
 * The server setting: when the system property velsatia.server holds a base URL (such as
 * http://127.0.0.1:8080), a request's scheme and host are replaced by it and its path and query
 * kept. Unset, URLs stay as written.
 */
public class ServerUrlRewriter implements HurlStack.UrlRewriter {

	@Override
	public String rewriteUrl(String originalUrl) {
		String server = System.getProperty("velsatia.server");
		if (server == null)
			return originalUrl;
		URI uri = URI.create(originalUrl);
		return server + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
	}
}
