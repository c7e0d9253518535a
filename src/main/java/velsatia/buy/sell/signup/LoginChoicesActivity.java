/*
 * Logs in with a username and password. A tap first checks connectivity, then POSTs the two
 * fields. A reply that parses to a user is stored as the login session with a profile-refresh
 * flag, and the screen closes. A failed parse or a network error shows an alert and keeps the
 * screen open for another try.
 */
package velsatia.buy.sell.signup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.SUser;
import velsatia.buy.sell.R;
import velsatia.buy.sell.mainactivity.profile.ProfileFragment;
import velsatia.buy.utils.ConnectionDetector;
import velsatia.buy.utils.Constants;
import velsatia.buy.utils.Preferences;

/** Logs in with username and password; the server's user becomes the login session. */
public class LoginChoicesActivity extends Activity {

	private EditText username, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection no request is sent; the user only sees the warning alert.
				if (new ConnectionDetector(LoginChoicesActivity.this).isConnectingToInternet())
					login();
				else
					Constants.alert(R.string.warning, R.string.error_internet, LoginChoicesActivity.this);
			}
		});
		// The app font is applied with each text's bold or italic style kept.
		Constants.changeFonts((ViewGroup) findViewById(R.id.login_form), this);
	}

	private void login() {
		final Map<String, String> params = new HashMap<String, String>();
		// The username is trimmed, but the password is sent exactly as typed, since spaces may
		// belong to it.
		params.put("username", username.getText().toString().trim());
		params.put("password", password.getText().toString());
		StringRequest postRequest = new StringRequest(Request.Method.POST, "https://market.example/users/login",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The reply has the fetch_user_profile shape, auth key included.
						SUser sUser = new ProfileFragment().parseLoginResponse(response);
						// A reply that does not parse to a user counts as a failed login: the user
						// is told, nothing is stored and the screen stays open.
						if (sUser == null) {
							Constants.alert(R.string.error, R.string.login_failed, LoginChoicesActivity.this);
							return;
						}
						Preferences preferences = Velsatia.getInstance().getPreferences();
						preferences.createLoginSession(sUser);
						// Flags the profile to refresh, so it shows the new user's data.
						preferences.setRefreshUserProfile(true);
						// Returns to whichever screen opened the login.
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Reached when the request itself fails, as opposed to a reply that is a
						// rejected login.
						Constants.alert(R.string.error, R.string.couldnot_connect, LoginChoicesActivity.this);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		// The request runs on the app's shared Volley queue, and the listeners are called on the
		// main thread.
		Velsatia.getInstance().addToRequestQueue(postRequest);
	}
}
