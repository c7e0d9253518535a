/*
 * Fetches a list of usernames from getUrl() once the view exists and shows them as plain text
 * lines. The request is a form POST carrying the stored auth key, and parse turns the reply into
 * the lines. Subclasses change only the endpoint by overriding getUrl, as the followers screen
 * does, and reuse the request, parsing and display. A network error or an unreadable reply never
 * sets an adapter, so the list stays in ListFragment's loading state.
 */
package velsatia.buy.sell.mainactivity.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsatia.buy.app.Velsatia;

/**
 * The users the logged-in user follows, from the server, by username. It opens over the profile,
 * so it paints its own background.
 */
public class FollowingFragment extends ListFragment {

	/**
	 * The endpoint used by onViewCreated, read once for each view that is created.
	 */
	protected String getUrl() {
		return "https://market.example/users/fetch_following";
	}

	/** The list's lines, from the server's reply. */
	protected List<String> parse(String response) throws JSONException {
		// A reply whose "response" is anything but "success" gives this empty list, which still
		// replaces the loading state with an empty list.
		List<String> names = new ArrayList<String>();
		JSONObject jsonResponse = new JSONObject(response);
		// A missing "response", "data", "User" or "username" key throws JSONException, which the
		// response listener catches, so no adapter is set. For example,
		// {"response":"success","data":[{"User":{"username":"ann"}}]} gives ["ann"].
		if (jsonResponse.getString("response").equals("success")) {
			JSONArray data = jsonResponse.getJSONArray("data");
			for (int i = 0; i < data.length(); i++)
				names.add(data.getJSONObject(i).getJSONObject("User").getString("username"));
		}
		return names;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Clickable, so touches on blank parts of the list are consumed here instead of reaching
		// the profile underneath.
		view.setBackgroundColor(Color.WHITE);
		view.setClickable(true);
		final Map<String, String> params = new HashMap<String, String>();
		// The auth key is read when the view is created, so a new view sends the key of whoever is
		// logged in at that moment.
		params.put("auth_key", Velsatia.getInstance().getPreferences().getUserDetails().getAuth());
		StringRequest postRequest = new StringRequest(Request.Method.POST, getUrl(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					List<String> lines = parse(response);
					// The reply can arrive after the fragment has left its activity, when
					// getActivity() would give no context for the adapter.
					if (isAdded())
						setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley form-encodes this map as the POST body.
				return params;
			}
		};
		Velsatia.getInstance().addToRequestQueue(postRequest);
	}
}
