/*
 * Shows the logged-in user's profile: name, follower and following counts, picture, and a grid of
 * the products they sell, plus buttons that stack the following, followers, settings and favorite
 * screens over it. Grid data arrives two ways: a list cached in internal storage under the
 * "selling" key, read when the fragment is shown, and a pair of POST requests whose replies are
 * parsed, stored and then drawn by assignViewsValues. The products field is shared by both load
 * paths, the grid adapter and the item click handler, and it is replaced as a whole rather than
 * edited. The user record and its auth key, sent with every request, come from the preferences
 * held by the Velsatia singleton.
 */
package velsatia.buy.sell.mainactivity.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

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
import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;
import velsatia.buy.sell.detailsactivity.ProductDetails;
import velsatia.buy.utils.ConnectionDetector;
import velsatia.buy.utils.Constants;
import velsatia.buy.utils.InternalStorage;

public class ProfileFragment extends Fragment {

    /**
     * Set in onCreateView and used by the cache read and write, so it is null until the view has
     * been created.
     */
    private Context mContext;

    private TextView username, followersValue, followingValue;
    private RoundedImageView profilePic;
    private View followers, following, settings, favorite, empty;
    private GridView productsGrid;
    /**
     * Null until the cache read or the seller-products reply fills it; assignViewsValues skips the
     * grid while it is null.
     */
    private ArrayList<Product> products;

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.activity_profile_fragment, container, false);

        mContext = getActivity();

        followers = rootView.findViewById(R.id.follower);
        following = rootView.findViewById(R.id.followings);
        username = (TextView) rootView.findViewById(R.id.UserName);
        followersValue = (TextView) rootView.findViewById(R.id.followers_txt);
        followingValue = (TextView) rootView.findViewById(R.id.following_txt);
        profilePic = (RoundedImageView) rootView.findViewById(R.id.profile_pic);
        productsGrid = (GridView) rootView.findViewById(R.id.productGrid);
        settings = rootView.findViewById(R.id.settings);
        favorite = rootView.findViewById(R.id.favorite);
        empty = rootView.findViewById(R.id.empty);

        // Leave room at the top of the grid for the profile header
        View infoCont = rootView.findViewById(R.id.infoCont);
        // Reads the declared layout height, so the header needs a fixed size; MATCH_PARENT or
        // WRAP_CONTENT would give -1 or -2 here. A 400 px header gives a top padding of 405.
        int height = infoCont.getLayoutParams().height;
        productsGrid.setPadding(5,height + 5,5,50);

        productsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tapped product is handed over through the shared Velsatia instance, not through
                // the intent.
                Velsatia.getInstance().setChosenItem(products.get(position));
                Intent intent = new Intent(getActivity(), ProductDetails.class);
                // With CLEAR_TOP, a ProductDetails already in the task and every activity above it
                // are finished before the new one starts, so detail screens do not pile up.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                // Must follow startActivity directly to replace the default animation of that
                // launch.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slow_left);
            }
        });

        following.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                ConnectionDetector cd = new ConnectionDetector(getActivity());
                // The list screens open only when the connectivity check passes; otherwise a toast
                // is shown and the profile stays in place.
                if (cd.isConnectingToInternet()) {
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    // add rather than replace keeps the profile in the container underneath, and
                    // addToBackStack lets Back pop the list off again; the profile is not hidden
                    // here, so onHiddenChanged does not fire.
                    ft.add(R.id.realtabcontent, new FollowingFragment()).addToBackStack(null);
                    ft.commit();
                } else {
                    Toast.makeText(getActivity(), "You are not connected to the internet", Toast.LENGTH_SHORT).show();
                }
                v.setEnabled(true);
            }
        });
        followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                ConnectionDetector cd = new ConnectionDetector(getActivity());
                if (cd.isConnectingToInternet()) {
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    ft.add(R.id.realtabcontent, new FollowersFragment()).addToBackStack(null);
                    ft.commit();
                } else {
                    Toast.makeText(getActivity(), "You are not connected to the internet", Toast.LENGTH_SHORT).show();
                }

                v.setEnabled(true);
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slow_left, R.anim.slide_in_left, R.anim.slide_out_right);
                // Hiding triggers onHiddenChanged(true) now, and popping this transaction with
                // Back triggers onHiddenChanged(false), which reloads the cached and remote data.
                ft.hide(ProfileFragment.this);
                ft.add(R.id.realtabcontent, new SettingsFragment()).addToBackStack(null);
                ft.commit();
                v.setEnabled(true);
            }
        });
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slow_left, R.anim.slide_in_left, R.anim.slide_out_right);
                ft.hide(ProfileFragment.this);
                ft.add(R.id.realtabcontent, new FavoriteFragment()).addToBackStack(null);
                ft.commit();
                v.setEnabled(true);
            }
        });

        Constants.changeFonts((ViewGroup) rootView, getActivity());
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible, and only for a logged-in user, the cached list is read first so the
        // grid can draw at once; the network replies then overwrite it. When hidden, the refresh
        // still runs, but assignViewsValues redraws only the header because the grid needs
        // isVisible().
        if (hidden == false) {
            if (Velsatia.getInstance().getPreferences().isLoggedIn()) {
                getCachedData();
                assignViewsValues();
                refreshProfile();
            }
        } else {
            refreshProfile();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Velsatia.getInstance().getPreferences().shouldRefreshUserProfile()) {
            // The flag is cleared before refreshing, so each request for a refresh is handled
            // once.
            Velsatia.getInstance().getPreferences().setRefreshUserProfile(false);
            refreshProfile();
        }
    }

    private void assignViewsValues() {
        // A reply that comes after the fragment left its activity draws nothing.
        if (!isAdded()) return;
        SUser sUser = Velsatia.getInstance().getPreferences().getUserDetails();
        username.setText(sUser.getUsername());
        followersValue.setText(sUser.getFollower());
        followingValue.setText(sUser.getFollowing());

        Picasso.with(getActivity()).load(sUser.getProfilePic()).fit().placeholder(R.drawable.placeholder_img).into(profilePic);

        // A new adapter is set each time rather than notifying the old one; the adapter reads the
        // products field when asked, so it always shows the current list.
        if (isVisible() && products != null) {
            productsGrid.setAdapter(new GridAdapter(getActivity()));
            // The empty-state view is shown only when a list exists and has no items.
            if (products.size() > 0) {
                empty.setVisibility(View.GONE);
            } else {
                empty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null when "response" is not "success" or when any key is missing or the text is not
     * valid JSON, since getString and getJSONObject throw into the catch. Only the first element
     * of "data" is read. The counts are kept as strings, and two constructor arguments are fixed
     * as 0 and null.
     */
    public SUser parseLoginResponse(String response) {
        SUser sUser = null;

        try {
            JSONObject jsonResponse = new JSONObject(response);
            String res = jsonResponse.getString("response");
            if (res.equals("success")) {
                JSONArray jsonData = jsonResponse.getJSONArray("data");
                JSONObject jsonUser = jsonData.getJSONObject(0).getJSONObject("User");
                sUser = new SUser(jsonUser.getInt("id"), jsonUser.getString("auth_key"), jsonUser.getString("username"), jsonUser.getString("email"),
                        jsonUser.getString("first_name"), jsonUser.getString("last_name"), jsonUser.getString("address"),
                        jsonUser.getString("profile_picture"), jsonUser.getString("followers_count"), jsonUser.getString("following_count"), 0, null, jsonUser.getString("total_products"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sUser;
    }

    /**
     * Sends two independent requests, seller products and then profile; their replies may arrive
     * in either order, and each calls assignViewsValues, so the view can redraw twice.
     */
    public void refreshProfile() {
        fetchSellingItems();
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://market.example/users/fetch_user_profile",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SUser sUser = parseLoginResponse(response);
                        // A failed parse leaves the stored user unchanged, but the header is still
                        // redrawn from the stored values.
                        if (sUser != null) Velsatia.getInstance().getPreferences().updateUser(sUser);
                        assignViewsValues();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("auth_key", Velsatia.getInstance().getPreferences().getUserDetails().getAuth());
                return params;
            }
        };
        Velsatia.getInstance().addToRequestQueue(postRequest);
    }

    private void getCachedData() {
        try {
            // The stored object is cast to the list type without a check; if the read throws,
            // products keeps its previous value, which is null before any load.
            products = (ArrayList<Product>) InternalStorage.readObject(mContext, "selling");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void fetchSellingItems() {
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://market.example/products/fetch_seller_products",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // parseProducts never returns null, so once this reply arrives the grid is
                        // drawn whenever the fragment is visible.
                        products = parseProducts(response);
                        assignViewsValues();
                        try {
                            // The cache is written after drawing; it is what getCachedData reads
                            // the next time the fragment is shown.
                            InternalStorage.writeObject(mContext, "selling", products);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("auth_key", Velsatia.getInstance().getPreferences().getUserDetails().getAuth());
                return params;
            }
        };
        Velsatia.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Each "data" element must hold "Product", "User" and "ProductsLike" objects. A JSONException
     * stops the loop and returns the products parsed so far; for example, three items where the
     * second lacks "ProductsLike" yield a list of one. A reply that is not "success" gives an
     * empty list.
     */
    public ArrayList<Product> parseProducts(String response) {
        ArrayList<Product> products = new ArrayList<Product>();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String res = jsonResponse.getString("response");
            if (res.equals("success")) {
                JSONArray jsonData = jsonResponse.getJSONArray("data");
                for (int i = 0; i < jsonData.length(); i++) {
                    JSONObject obj = jsonData.getJSONObject(i);
                    JSONObject jsonProduct = obj.getJSONObject("Product");
                    JSONObject jsonUser = obj.getJSONObject("User");
                    JSONObject jsonLike = obj.getJSONObject("ProductsLike");
                    // All four image fields are always added, whatever their contents; the grid
                    // uses only index 0.
                    ArrayList<String> pictures = new ArrayList<String>();
                    pictures.add(jsonProduct.getString("image1"));
                    pictures.add(jsonProduct.getString("image2"));
                    pictures.add(jsonProduct.getString("image3"));
                    pictures.add(jsonProduct.getString("image4"));
                    // Latitude and longitude come from the stored preferences, not from the reply,
                    // and one argument is fixed at 0.
                    Product product = new Product(jsonProduct.getInt("id"), jsonProduct.getString("product_code"),
                            jsonProduct.getInt("category_id"), jsonProduct.getInt("user_id"), jsonProduct.getString("name"),
                            jsonProduct.getString("description"), pictures, jsonProduct.getString("price"),
                            0, jsonProduct.getBoolean("sold"), jsonLike.getInt("count"), Velsatia.getInstance().getPreferences().getLat(), Velsatia.getInstance().getPreferences().getLng());
                    // The local list shadows the field, so the field changes only when the caller
                    // assigns the result.
                    product.addUserDetails(jsonUser.getString("username"), jsonUser.getString("profile_picture"));
                    products.add(product);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * Holds a tile's child views and is stored as the tile's tag, so recycled tiles skip
     * findViewById.
     */
    static class ViewHolder {
        RoundedImageView productImg;
        TextView price;
    }

    /**
     * A non-static inner class, so it reads the outer fragment's products field directly instead
     * of keeping its own copy.
     */
    public class GridAdapter extends BaseAdapter {
        private Context mContext;
        private int width;
        private int[] palette;

        /**
         * The context must be a MainActivity, or the cast below throws ClassCastException; width
         * is the full screen width in pixels.
         */
        public GridAdapter(Context context) {
            this.mContext = context;
            this.palette = context.getResources().getIntArray(R.array.palette);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            this.width = displaymetrics.widthPixels;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are always 0; the click handler works from the position instead.
            return 0;
        }

        // inflate or reuse a square product tile sized to half the screen width
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            if (rowView == null) {
                rowView = getActivity().getLayoutInflater().inflate(R.layout.box, parent, false);
                // Tiles are sized only when inflated, so recycled views keep their size. With a
                // 1080 px wide screen each tile is 530 by 530, and two per row leave 20 px for
                // spacing.
                rowView.getLayoutParams().width = width / 2 - 10;
                rowView.getLayoutParams().height = width / 2 - 10;
                // configure view holder
                holder = new ViewHolder();
                holder.productImg = (RoundedImageView) rowView.findViewById(R.id.productImg);
                holder.price = (TextView) rowView.findViewById(R.id.price);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            Product p = products.get(position);
            // A new random palette colour is chosen on every bind, so the placeholder colour of a
            // tile can change when it is rebound while scrolling.
            ColorDrawable cd = new ColorDrawable(palette[new Random().nextInt(palette.length)]);
            // Only the first picture is shown, resized to 300 by 300 whatever the tile size.
            Picasso.with(mContext).load(p.getPictures().get(0)).placeholder(cd).resize(300, 300).into(holder.productImg);
            holder.price.setText("$" + p.getPrice());
            // Fonts are reapplied on every bind, recycled tiles included.
            Constants.changeFonts((ViewGroup) rowView, mContext);
            return rowView;
        }
    }
}
