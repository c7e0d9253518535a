/*
 * Shows another user's profile: name, follower and following counts, picture, a follow toggle and
 * a two-column grid of that user's products. onCreateView first looks for the chosen user id in
 * the user list that internal storage holds under "users". If it is found, assignValues fills the
 * views at once; otherwise the intent's "name" and "pic" extras are shown with zero counts, and
 * getUserDetails fetches the profile and fills the views when parseResponse succeeds. The products
 * field is shared: parseResponse and assignValues set it, and GridAdapter and the grid click
 * listener read it by position.
 */
package velsatia.buy.sell.detailsactivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.Product;
import velsatia.buy.objects.SUser;
import velsatia.buy.sell.R;
import velsatia.buy.utils.Constants;
import velsatia.buy.utils.InternalStorage;

public class ProfileDetailsFragment extends Fragment {
	private TextView name, followers, following;
	private ToggleButton followunfollow;
	private GridView productsGrid;
	private RoundedImageView dispPic;
	private Context mContext;
	/**
	 * Null until the stored list or the server reply yields the profile; the toggle listener and
	 * the error handler in toggleFollow both read and change its followed flag.
	 */
	private SUser chosenUser;
	/**
	 * Must be non-null before the adapter is set, since getCount and getView index into it
	 * directly.
	 */
	private ArrayList<Product> products;
	private ArrayList<SUser> sUsers;
	private View noItems;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the app's cancelPendingRequests before this screen queues its own profile request.
		Velsatia.getInstance().cancelPendingRequests();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = getActivity();

		View v = inflater.inflate(R.layout.profile_details_fragment, container,
				false);

		name = (TextView) v.findViewById(R.id.pname);
		dispPic = (RoundedImageView) v
				.findViewById(R.id.roundedCornerNetworkImageView1);
		followers = (TextView) v.findViewById(R.id.followers);
		following = (TextView) v.findViewById(R.id.following);
		followunfollow = (ToggleButton) v.findViewById(R.id.toggleButton1);
		productsGrid = (GridView) v.findViewById(R.id.productGrid);
		noItems = v.findViewById(R.id.no_items);

		// Pads the grid's top by the declared height of the RR2 summary view plus 5 pixels, so the
		// first row starts below it; e.g. a height of 200 gives a top padding of 205. This needs a
		// fixed height in the layout, as MATCH_PARENT (-1) or WRAP_CONTENT (-2) would give no real
		// offset.
		int summary = v.findViewById(R.id.RR2).getLayoutParams().height;
		productsGrid.setPadding(5, summary + 5, 5, 50);

		// A read failure only prints the stack trace and leaves sUsers null, which sends control
		// to the server fetch below.
		try {
			sUsers = (ArrayList<SUser>) InternalStorage.readObject(
					getActivity(), "users");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (sUsers != null) {
			// check if user is already stored
			for (SUser u : sUsers) {
				// The first stored user whose id equals the chosen id is used, and the loop stops
				// there.
				if (u.getId() == Velsatia.getInstance().getChosenUser()) {
					chosenUser = u;
					assignValues();
					break;
				}
			}
		}

		// if not recieved get values from server
		if (chosenUser == null) {
			// The request is only queued here; Volley delivers its reply later on the main thread,
			// so the placeholder values set below show until assignValues replaces them.
			getUserDetails();

			name.setText(getActivity().getIntent().getStringExtra("name"));
			followers.setText("0 Follower");
			following.setText("0 Following");
			((View) following.getParent()).setVisibility(View.VISIBLE);

			Picasso.with(mContext)
					.load(getActivity().getIntent().getStringExtra("pic"))
					.resize(150, 150).placeholder(R.drawable.placeholder_img)
					.into(dispPic);

		}

		
		productsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The position indexes products, the same list the adapter reads.
				Velsatia.getInstance().setChosenItem(products.get(position));
				Intent intent = new Intent(getActivity(),
						ProductDetails.class);
				// CLEAR_TOP finishes activities above an existing ProductDetails in the task
				// instead of stacking a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.slow_left);

			}
		});

		followunfollow
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// assignValues calls setChecked(true) for a followed user, which also
						// fires this listener. The comparison sends a toggle only when the new
						// state differs from the stored flag, which then takes the new state. A
						// logged-out user sends nothing.
						if (isChecked
								!= (chosenUser.getFollowed() == 1)) {
							if(Velsatia.getInstance().getPreferences().isLoggedIn()){
								toggleFollow(chosenUser.getId());
								chosenUser.setFollowed(isChecked ? 1 : 0);
							}
						}

					}
				});
		Constants.changeFonts((ViewGroup) v, mContext);

		return v;
	}

	private void getUserDetails() {

		// Sends the chosen user's id and the logged-in user's auth_key; getParams hands Volley
		// this same map as the form body.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", String.valueOf(Velsatia.getInstance()
				.getChosenUser()));
		params.put("auth_key", Velsatia.getInstance().getPreferences()
				.getUserDetails().getAuth());

		StringRequest postRequest = new StringRequest(Request.Method.POST,
				"https://marketplace.example/products/user_profile_products",

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.v("velsatia", response);
						// parseResponse gives null when "response" is not "success" or a JSON
						// error comes before the user is built; chosenUser then stays null and
						// nothing is drawn.
						chosenUser = parseResponse(response);

						// A reply that comes after the user left the screen draws nothing.
						if (chosenUser != null && isAdded()) {
							assignValues();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (isAdded())
							Constants.alert(R.string.error, R.string.couldnot_connect, getActivity());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};

		Velsatia.getInstance().addToRequestQueue(postRequest);
	}

	/**
	 * Builds an SUser from data[0].User and one Product per entry of data[0].Product, storing the
	 * list both in the products field and on the user. If a JSONException comes partway, the stack
	 * trace is printed, products is reset to an empty list, and whatever user was built so far is
	 * returned with that empty list.
	 */
	private SUser parseResponse(String response) {
		SUser u = null;
		try {
			JSONObject r = new JSONObject(response);

			if (r.getString("response").equals("success")) {

				JSONArray arr = r.getJSONArray("data");
				u = new SUser(
						arr.getJSONObject(0).getJSONObject("User").getInt("id"),
						"",
						arr.getJSONObject(0).getJSONObject("User").getString("username"),
						arr.getJSONObject(0).getJSONObject("User").getString("email"),
						arr.getJSONObject(0).getJSONObject("User").getString("first_name"),
						arr.getJSONObject(0).getJSONObject("User").getString("last_name"),
						arr.getJSONObject(0).getJSONObject("User").getString("address"),
						arr.getJSONObject(0).getJSONObject("User").getString("profile_picture"),
						arr.getJSONObject(0).getJSONObject("User").getString("followers_count"),
						arr.getJSONObject(0).getJSONObject("User").getString("following_count"),
						Integer.parseInt(arr.getJSONObject(0).getJSONObject("User").getString("followed")),
						arr.getJSONObject(0).getJSONObject("User").getString("memeber_since"),
						arr.getJSONObject(0).getJSONObject("User").getString("total_products"));

				JSONArray arr2 = arr.getJSONObject(0).getJSONArray("Product");

				products = new ArrayList<Product>();
				//getting details of user for distance
				double latitude = arr.getJSONObject(0).getJSONObject("User").getDouble("latitude"), longitude = arr
						.getJSONObject(0).getJSONObject("User")
						.getDouble("longitude");

				for (int i = 0; i < arr2.length(); i++) {
					JSONObject p = arr2.getJSONObject(i);

					// Every product gets four picture entries, image1 to image4 in that order; the
					// grid cell shows only the first.
					ArrayList<String> pictures = new ArrayList<String>();
					pictures.add(p.getString("image1"));
					pictures.add(p.getString("image2"));
					pictures.add(p.getString("image3"));
					pictures.add(p.getString("image4"));

					Product pro = new Product(p.getInt("id"), "", 0,
							Integer.parseInt(arr.getJSONObject(0)
									.getJSONObject("User").getString("id")),
							p.getString("name"), p.getString("description"),
							pictures, p.getString("price"),
							arr.getJSONObject(0).getJSONObject("User")
									.getInt("distance_from_place"), p
									.getBoolean("sold"), p.getInt("Liked"),
							latitude, longitude);

					pro.addUserDetails(arr.getJSONObject(0)
							.getJSONObject("User").getString("username"), arr
							.getJSONObject(0).getJSONObject("User")
							.getString("profile_picture"));

					products.add(pro);
				}
				u.setProducts(products);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			products = new ArrayList<Product>();
			if (u != null) {
				u.setProducts(products);
			}

		}

		return u;

	}

	private void assignValues() {
		// Nothing here unchecks the toggle, so for a user who is not followed it keeps whatever
		// state it already had.
		if (chosenUser.getFollowed() == 1)
			followunfollow.setChecked(true);
		followunfollow.setVisibility(View.VISIBLE);


		name.setText(chosenUser.getUsername());
		followers.setText(chosenUser.getFollower() + " Follower");
		following.setText(chosenUser.getFollowing() + " Following");
		((View) following.getParent()).setVisibility(View.VISIBLE);

		Picasso.with(mContext).load(chosenUser.getProfilePic()).resize(150, 150)
				.placeholder(R.drawable.placeholder_img).into(dispPic);

		products = chosenUser.getProducts();
		// An empty list shows the no-items view; the adapter is still set and reports a count of
		// zero.
		if(products.size() == 0){
			noItems.setVisibility(View.VISIBLE);
		}
		// The activity passed in must be a ProfileDetials, because the adapter constructor casts
		// its context to that type.
		productsGrid.setAdapter(new GridAdapter(getActivity()));

	}

	/**
	 * The response is ignored. A failed request puts the stored flag and the toggle back, which
	 * sends nothing.
	 */
	public void toggleFollow(int id) {
		// Posts the logged-in user's auth_key and the target user's id to the follow endpoint.
		SUser user = Velsatia.getInstance().getPreferences().getUserDetails();
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_key", user.getAuth());
		params.put("user_id", String.valueOf(id));

		StringRequest postRequest = new StringRequest(Request.Method.POST,
				"https://marketplace.example/users/toggle_follow",

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Example: a tap moves the flag from 0 to 1; a failed request sets it back
						// to 0 and unchecks the toggle.
						chosenUser.setFollowed(chosenUser.getFollowed() == 1 ? 0 : 1);
						followunfollow.setChecked(chosenUser.getFollowed() == 1);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};

		Velsatia.getInstance().addToRequestQueue(postRequest);

	}

	/**
	 * Fills square grid cells, each showing a product's first picture over a random palette
	 * colour, with its price below.
	 */
	public class GridAdapter extends BaseAdapter {
		private Context mContext;
		private int[] palette;
		private int width;

		public GridAdapter(Context c) {
			mContext = c;
			palette = c.getResources().getIntArray(R.array.palette);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			// The cast throws ClassCastException if the context is not a ProfileDetials; the
			// screen width is read once here, from the full display.
			ProfileDetials pd = (ProfileDetials) mContext;
			pd.getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			width = displaymetrics.widthPixels;
		}

		public int getCount() {
			return products.size();
		}

		public Object getItem(int position) {
			return products.get(position);
		}

		public long getItemId(int position) {
			// Every item reports id 0, so ids cannot tell products apart; the click listener uses
			// the position instead.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Create the view holder structure so we can re-use views

			final ViewHolder holder;

			// A cell is inflated and sized only when no recycled view is offered; a recycled one
			// already carries its holder in its tag.
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.box, parent, false);

				// Each cell is half the screen width minus 10 pixels on both sides; e.g. a
				// 1080-pixel-wide screen gives 530 by 530.
				convertView.getLayoutParams().width = (width / 2) - 10;
				convertView.getLayoutParams().height = (width / 2) - 10;

				holder = new ViewHolder();

				holder.productImg = (RoundedImageView) convertView
						.findViewById(R.id.productImg);
				holder.price = (TextView) convertView.findViewById(R.id.price);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Product p = products.get(position);

			// A new random palette colour is picked each time a cell is bound, so a recycled cell
			// can show a different placeholder colour.
			ColorDrawable cd = new ColorDrawable(palette[new Random()
					.nextInt(palette.length)]);
			Picasso.with(mContext)
					.load(p.getPictures().get(0))
					.placeholder(cd)
					.resize(350, 350)
					.into(holder.productImg);
			// The price string is shown exactly as received, prefixed with "$".
			holder.price.setText("$" + p.getPrice());

			Constants.changeFonts((ViewGroup) convertView, mContext);

			return convertView;
		}
	}

	static class ViewHolder {
		RoundedImageView productImg;
		TextView price;
	}

}
