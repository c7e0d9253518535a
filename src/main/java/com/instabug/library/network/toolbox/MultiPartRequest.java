/*
 * Builds a Volley POST body in multipart/form-data format from named string parts and file parts.
 * It parses the server's reply into a JSON object. Callers add parts before the request is queued;
 * getBody serializes them on the network thread. The reply goes to the success listener, and parse
 * or body errors go to the error listener.
 */
package com.instabug.library.network.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A multipart/form-data POST of string and file parts whose reply is a JSON object.
 */
public class MultiPartRequest extends Request<JSONObject> {

	/**
	 * The fixed boundary separates the parts, so it must not occur inside any string value or
	 * file.
	 */
	private static final String BOUNDARY = "InstabugFormBoundary7MA4YWxkTrZu0gW";

	private final Response.Listener<JSONObject> mListener;
	/**
	 * LinkedHashMap keeps parts in the order they were added; adding the same name again replaces
	 * the earlier value.
	 */
	private final Map<String, String> mStrings = new LinkedHashMap<String, String>();
	private final Map<String, File> mFiles = new LinkedHashMap<String, File>();

	/**
	 * The JSON object argument is not sent: the body is made of the parts added.
	 */
	public MultiPartRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The JSON argument is not passed on, so only the added parts form the body.
		super(method, url, errorListener);
		mListener = listener;
	}

	public void addFileUpload(String name, File file) {
		mFiles.put(name, file);
	}

	public void addStringUpload(String name, String value) {
		mStrings.put(name, value);
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	/**
	 * Files are read here, on Volley's network thread. A file that cannot be read fails the
	 * request through its error listener.
	 */
	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// All string parts come first and all file parts after, whatever order they were added
			// in.
			for (Map.Entry<String, String> part : mStrings.entrySet()) {
				// For a part named bugID this writes "--" + BOUNDARY, then the line
				// Content-Disposition: form-data; name="bugID", then a blank line, and the value
				// follows.
				writePartHeader(body, "name=\"" + part.getKey() + "\"\r\n");
				body.write(part.getValue().getBytes("UTF-8"));
				body.write("\r\n".getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> part : mFiles.entrySet()) {
				writePartHeader(body, "name=\"" + part.getKey() + "\"; filename=\"" + part.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n");
				InputStream in = new FileInputStream(part.getValue());
				try {
					byte[] buffer = new byte[8192];
					// Copies the file in 8 KB chunks until read returns -1.
					for (int n; (n = in.read(buffer)) != -1; )
						body.write(buffer, 0, n);
				} finally {
					in.close();
				}
				body.write("\r\n".getBytes("UTF-8"));
			}
			// The final delimiter ends with an extra "--" to close the multipart body.
			body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// Wraps the IOException in an unchecked exception because getBody may only declare
			// AuthFailureError.
			throw new IllegalStateException("Cannot build the upload body", e);
		}
		return body.toByteArray();
	}

	private void writePartHeader(ByteArrayOutputStream body, String disposition) throws IOException {
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n").getBytes("UTF-8"));
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header; Volley's HttpHeaderParser falls back
			// to ISO-8859-1 when none is given.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// A body that is not a JSON object becomes a ParseError for the error listener.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// Volley calls this on its delivery thread, the main thread by default.
		mListener.onResponse(response);
	}
}
