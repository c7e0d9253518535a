/*
 * Base for endpoint requests: subclasses supply getServiceName, and before asking for the URL,
 * callers fill either a JSON body for POST or an insertion-ordered map of query parameters for
 * GET. getRequestUrl adds the query string only for GET.
 */
package com.instabug.library.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceRequest {

	protected static final String BASE_URL = "https://www.instabug.com/api/android/v1/";
	
	protected LinkedHashMap serviceParameters;
	
	private JSONObject jsonRequest;
	
	private Context context;
	
	public JSONObject getJsonRequestBody() {
		return this.jsonRequest;
	}
	
	public void setJsonRequestBody(JSONObject body) {
		jsonRequest = body;
	}
	
	public void setContext(Context c) {
		context = c;
	}
	
	public String getRequestUrl(int requestType) {
		if (requestType == Request.Method.GET)
			return BASE_URL + getServiceName() + getUrlEncodedParameters();
		else
			return BASE_URL + getServiceName();
	}
	
	/**
	 * Creates the JSON body on first use; chained calls add keys to the same object, and a
	 * repeated key replaces its earlier value.
	 */
	public WebServiceRequest addPostParameter(String key, String value) throws JSONException {
		if (jsonRequest == null)
			jsonRequest = new JSONObject();
		jsonRequest.put(key, value);
		return this;
	}
	
	public WebServiceRequest addGetParameter(String key, String value) {
		if (serviceParameters == null)
			serviceParameters = new LinkedHashMap();
		serviceParameters.put(key, value);
		return this;
	}
	
	/**
	 * Returns an empty string when no GET parameter was added; otherwise Uri.Builder encodes the
	 * pairs in insertion order, so token "a b" then os "4" gives ?token=a%20b&os=4.
	 */
	protected String getUrlEncodedParameters() {
		
		String params = "";
		
		Uri.Builder builder = new Uri.Builder();
		if (serviceParameters != null) {
			Iterator<Map.Entry> s = serviceParameters.entrySet().iterator();
		
			while(s.hasNext()){
			     Map.Entry parameter = s.next();
			     builder.appendQueryParameter((String) parameter.getKey(), (String) parameter.getValue());
			}
			
			params = builder.toString();
		}
		
		return params;
		
	}
	
	public abstract String getServiceName();
}
