/*
 * Shows sellers near the device, each with their products, in a list headed by a small map and a
 * button for the search range. On view creation the map header is built, the location is read and
 * cached, and the list is first bound to users read from internal storage. Resumes then ask the
 * server for page zero when a location or a new range is known. FetchNearbyUsers replaces the
 * shared sUsers list and rewrites the cache, while LoadMore appends later pages when scrolling
 * stops near the bottom. parseResponse fills sUsers, advances page_index and records the server's
 * total in max, which ends paging.
 */
package velsatia.buy.sell.mainactivity.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.Product;
import velsatia.buy.objects.SUser;
import velsatia.buy.objects.adapters.NearbyUsersAdapter;
import velsatia.buy.sell.ChangeRangeActivity;
import velsatia.buy.sell.R;
import velsatia.buy.utils.ConnectionDetector;
import velsatia.buy.utils.Constants;
import velsatia.buy.utils.InternalStorage;
import velsatia.buy.utils.LocationService;

public class StoreFragment extends ListFragment implements OnScrollListener{

	
	
	/**
	 * Users shown in the list, replaced by each first-page fetch, appended to by later pages, and
	 * handed to the adapter after each change.
	 */
	private ArrayList<SUser> sUsers;
	/**
	 * Page to request next: reset to 0 by FetchNearbyUsers and raised by one in every
	 * parseResponse call, so after a first-page reply LoadMore sends 1.
	 */
	private int page_index=0;
	private Context context;
	/**
	 * Range preference as read in onCreateView; onResume compares it with the current preference
	 * to spot a change.
	 */
	private int Range;
	/**
	 * Device coordinates set by initMap; they stay 0 until a provider gives a location.
	 */
	private double lng,lat;
	private GoogleMap store_map;
	private View map;
	/**
	 * Scroll positions recorded by the scroll callbacks; max is the server's "all" count of users
	 * available in total.
	 */
	private int currentFirstVisibleItem,currentScrollState,currentVisibleItemCount,max,total;
	/**
	 * isLoading blocks a second page request while one is pending; isGpsOn records whether any
	 * provider gave a location.
	 */
	private boolean isLoading = false,isGpsOn;
	/**
	 * Non-null while a settings dialog built by showSettingsAlert is open.
	 */
	private AlertDialog.Builder alertDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_store_fragment,container, false);
		context=getActivity();
		// Snapshot of the range, compared in onResume.
		Range=Velsatia.getInstance().getPreferences().getRange();
		Constants.changeFonts((ViewGroup) view, context);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initMap();
		// Adding the header before any adapter is set makes the list wrap later adapters in a
		// HeaderViewListAdapter, which every updateAdapter call below unwraps by cast.
		getListView().addHeaderView(map);
		// Cached users show at once, before any network reply.
		getCachedItemsIfAvailable();
		// The scroll listener is set only after sUsers exists, since isScrollCompleted reads it.
		getListView().setOnScrollListener(this);
		
	}
	
	
	
	/**
	 * Builds the map header once, then on every call refreshes the range button, reads a location
	 * and moves the map to it; onViewCreated and each onResume call it.
	 */
	private void initMap(){
		
		// The header view is kept, so later calls reuse the view already in the list.
		if(map==null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			map=inflater.inflate(R.layout.map_box,getListView(),false);
		}
		int range=Velsatia.getInstance().getPreferences().getRange();
		Button changeRange=(Button)map.findViewById(R.id.chngrange);
		changeRange.setText(String.valueOf(range)+" mi");
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"GothamMedium.ttf");
		changeRange.setTypeface(tf);
		// The button and a map tap both open ChangeRangeActivity with the same slide-in animation.
		changeRange.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),ChangeRangeActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition( R.anim.slide_in_down, R.anim.nothing );
			}
			
		});


		// The map is found through the activity's framework fragment manager, not this support
		// fragment's own manager.
		store_map=((MapFragment)getActivity().getFragmentManager().findFragmentById(R.id.store_map)).getMap();
		
		// getMap can return null, so every use of store_map is guarded.
		if(store_map!=null){
			store_map.setOnMapClickListener(new OnMapClickListener() {
			
				@Override
				public void onMapClick(LatLng point) {
					Intent intent = new Intent(getActivity(),ChangeRangeActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition( R.anim.slide_in_down, R.anim.nothing );	
				}
			});
		}
		
		// All three providers are read up front; the first non-null of GPS, network and passive
		// wins, e.g. no GPS fix but a network fix uses the network coordinates.
		final LocationService locationService=new LocationService(getActivity());
		Location nwLocation = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
		Location passiveLocation = locationService.getLocation(LocationManager.PASSIVE_PROVIDER);
		Location gpsLocation = locationService.getLocation(LocationManager.GPS_PROVIDER);
			// check if GPS location can get
	        if (gpsLocation != null) {
	            lat = gpsLocation.getLatitude();
	            lng = gpsLocation.getLongitude();
	            getView().findViewById(R.id.nolocation).setVisibility(View.GONE);
	            isGpsOn=true;
	        } 
	        else if (nwLocation != null) {
	            lat = nwLocation.getLatitude();
	            lng = nwLocation.getLongitude();
	            getView().findViewById(R.id.nolocation).setVisibility(View.GONE);
	            isGpsOn=true;
	            
	        }
	        else if(passiveLocation != null){
	        	            lat = passiveLocation.getLatitude();
	           	            lng = passiveLocation.getLongitude();
	           	            getView().findViewById(R.id.nolocation).setVisibility(View.GONE);
	           	            isGpsOn=true;

	        }
	        else{
	        	// With no location from any provider the dialog is offered, the no-location notice
	        	// shown, and lat and lng keep their previous values.
	        	showSettingsAlert("GPS");
	        	  getView().findViewById(R.id.nolocation).setVisibility(View.VISIBLE);
	        	
	        	isGpsOn=false;
	        }
	        
			// The coordinates are cached whether or not a new location was found.
			Velsatia.getInstance().getPreferences().cacheLocation(lat, lng);
	        
	        if(store_map!=null){
				LatLng latlng=new LatLng(lat,lng);
	        	store_map.getUiSettings().setZoomControlsEnabled(false);
	        	store_map.getUiSettings().setAllGesturesEnabled(false);
	        	store_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,15));	
	        	store_map.setMapType(GoogleMap.MAP_TYPE_NORMAL); 
				// Zoom is chosen from the range in miles: 1 gives 15, 5 gives 12, 10 gives 11, 50
				// gives 9, and any other value, e.g. 25, falls through to 8.
				if(range==1){
		        	store_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,15));	 	
				}
				else if(range==5){
		        	store_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,12));
				}
				else if(range==10){
					store_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,11));
				}
				else if(range==50){
					store_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,9));
				}
				else{
					store_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,8));
				}
				
			}	
	}
	
	/**
	 * Binds the list saved under "users" by FetchNearbyUsers to a new adapter; the stored object
	 * is cast unchecked to ArrayList<SUser>.
	 */
	private void getCachedItemsIfAvailable(){
		try {
			// On a read failure the list starts empty.
			sUsers=(ArrayList<SUser>)InternalStorage.readObject(getActivity(), "users");
			getListView().setAdapter(new NearbyUsersAdapter(context,sUsers));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			sUsers=new ArrayList<SUser>();
			getListView().setAdapter(new NearbyUsersAdapter(context,sUsers));
		} catch (IOException e) {
			e.printStackTrace();
			sUsers=new ArrayList<SUser>();
			getListView().setAdapter(new NearbyUsersAdapter(context,sUsers));
		}
	}
	
	
	/**
	 * Requests the first page for the current location and range; its reply replaces the whole
	 * list.
	 */
	public void FetchNearbyUsers(){
	      
		
		final SUser sUser=Velsatia.getInstance().getPreferences().getUserDetails();
		final int range=Velsatia.getInstance().getPreferences().getRange();
		// Reset so parseResponse lifts it to 1 and the next LoadMore asks for the second page.
		page_index=0;
		final Map<String, String>  params = new HashMap<String, String>();  
		// getUserDetails must return a user here, since its auth key goes into the request.
		params.put("auth_key", sUser.getAuth());
		params.put("latitude",String.valueOf(lat));
		params.put("longitude",String.valueOf(lng));
		params.put("range",String.valueOf(range));
		params.put("page_index",String.valueOf(page_index));
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://shop.example/products/fetch_nearby_users_products", 
        new Response.Listener<String>() 
        {
            @Override
            public void onResponse(String response) {
            	// A fresh list, so the first page replaces rather than extends what was shown.
            	sUsers= new ArrayList<SUser>();

            	parseResponse(response);
            		try {
						// The cache is written before the isAdded check, so a reply after detach
						// still updates what getCachedItemsIfAvailable reads next time.
						InternalStorage.writeObject(context, "users", sUsers);
					} catch (IOException e) {
						e.printStackTrace();
					}
					catch(IllegalStateException e){
						e.printStackTrace();
					}
            	Log.v("velsatia", "fetching...");
            	// A reply that comes after the fragment left its activity draws nothing.
            	if(!isAdded()) return;
            	// empty_view toggles with whether the first page held any users.
            	if(sUsers.isEmpty()){
            		getView().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            	}else{
            		getView().findViewById(R.id.empty_view).setVisibility(View.GONE);
            	}
            	((NearbyUsersAdapter)((HeaderViewListAdapter)getListView().getAdapter())
						.getWrappedAdapter()).updateAdapter(sUsers);
            	// isLoading is cleared on both reply and error so scrolling can request again.
            	isLoading=false;
            }
        }, 
        new Response.ErrorListener() 
        {
            @Override
            public void onErrorResponse(VolleyError error) {
            	isLoading=false;
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // 20 second timeout with one retry and backoff multiplier 1.0; LoadMore uses 40 seconds.
        int socketTimeout = 20000;//20 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
		postRequest.setRetryPolicy(policy);
		Velsatia.getInstance().addToRequestQueue(postRequest);
	      
	   }
		
		
	
	/**
	 * Requests the page in page_index and appends its users to sUsers; isScrollCompleted calls it
	 * after setting isLoading.
	 */
	public void LoadMore(){
	    final ProgressBar spinner=new ProgressBar(context);
	    // The spinner footer stays until a response or an error arrives, and is removed then.
	    getListView().addFooterView(spinner);
		final SUser sUser=Velsatia.getInstance().getPreferences().getUserDetails();
		final int range=Velsatia.getInstance().getPreferences().getRange();
		final Map<String, String>  params = new HashMap<String, String>();  
		params.put("auth_key", sUser.getAuth());
		params.put("page_index", String.valueOf(page_index));
		params.put("latitude",String.valueOf(lat));
		params.put("longitude",String.valueOf(lng));
		params.put("range",String.valueOf(range));
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://shop.example/products/fetch_nearby_users_products", 
        new Response.Listener<String>() 
        {
            @Override
            public void onResponse(String response) {
                // The isAdded check comes first because removing the footer and updating the
                // adapter need the list view.
                if(!isAdded()) return;
                getListView().removeFooterView(spinner);
            	// parseResponse appends to the existing sUsers, so pages accumulate; the cache is
            	// not rewritten here, so it holds only the first page.
            	parseResponse(response);
            	try{
            	((NearbyUsersAdapter)((HeaderViewListAdapter)getListView().getAdapter())
						.getWrappedAdapter()).updateAdapter(sUsers);
            	}catch(IllegalStateException e){
            		e.printStackTrace();
            	}
            			 isLoading=false;
            }
        }, 
        new Response.ErrorListener() 
        {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// On error page_index is unchanged, so the same page is asked for again at the
            	// next stop near the bottom.
            	if(isAdded()) getListView().removeFooterView(spinner);
            	isLoading=false;
            
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        int socketTimeout = 40000;//40 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
		postRequest.setRetryPolicy(policy);
		Velsatia.getInstance().addToRequestQueue(postRequest);
	      
	   }


	
	/**
	 * When the fragment is shown again, shows or hides the no-internet notice and, if online with
	 * a known location, rebinds the current sUsers to the adapter.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			ConnectionDetector cd=new ConnectionDetector(getActivity());
			if(!cd.isConnectingToInternet()){
				getView().findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
			}
			else{
	    		getView().findViewById(R.id.no_internet).setVisibility(View.GONE);

				if(isGpsOn){
					((NearbyUsersAdapter)((HeaderViewListAdapter)getListView().getAdapter())
							.getWrappedAdapter()).updateAdapter(sUsers);		
				}
			}
		}
	}

	@Override
	public void onResume() {
		// initMap runs first so lat and lng are fresh; since && binds tighter than ||, a fetch
		// runs when both coordinates are nonzero or when the range differs from the snapshot taken
		// in onCreateView.
		initMap();
		if(lat!=0&&lng!=0||Range!=Velsatia.getInstance().getPreferences().getRange()){
			FetchNearbyUsers();
		}
		super.onResume();
	}
	
	/**
	 * Appends users from a reply to sUsers and raises page_index by one. Users are read only if
	 * "response" is "success"; otherwise nothing is added, though the page index has already
	 * moved.
	 */
	private void parseResponse(String response){
		page_index=page_index+1;
        try {
			JSONObject jsonResponse = new JSONObject(response);
			if(jsonResponse.getString("response").equals("success")){
				JSONArray jsonData=jsonResponse.getJSONArray("data");
				// Compared with sUsers.size() in isScrollCompleted to stop paging once every user
				// is held.
				max=jsonResponse.getInt("all");
				for(int i=0;i<jsonData.length();i++){
					JSONObject jsonObj=jsonData.getJSONObject(i);
					JSONArray jsonProducts=jsonObj.getJSONArray("Product");
					JSONObject jsonUser=jsonObj.getJSONObject("User");
					SUser sUser=new SUser(jsonUser.getInt("id"),null,jsonUser.getString("username"),jsonUser.getString("email"),
							jsonUser.getString("first_name"),jsonUser.getString("last_name"),
							jsonUser.getString("address"),jsonUser.getString("profile_picture"),jsonUser.getString("followers_count"),
							jsonUser.getString("following_count"),jsonUser.getInt("followed"),
							jsonUser.getString("memeber_since"),jsonUser.getString("total_products"));
					ArrayList<Product> userProducts=new ArrayList<Product>();
					// These locals shadow the lat and lng fields: they hold the seller's
					// coordinates, copied into each product, and leave the device location
					// unchanged.
					double lat=jsonUser.getDouble("latitude");
					double lng=jsonUser.getDouble("longitude");
					for(int j=0;j<jsonProducts.length();j++){
						JSONObject jsonProduct=jsonProducts.getJSONObject(j);
						ArrayList<String> pictures=new ArrayList<String>();
						// Four image slots per product, always added in the same order.
						pictures.add(jsonProduct.getString("image1"));
						pictures.add(jsonProduct.getString("image2"));
						pictures.add(jsonProduct.getString("image3"));
						pictures.add(jsonProduct.getString("image4"));

						// category_id and the user id are read as strings and parsed, so a
						// non-numeric value throws NumberFormatException out of this method;
						// distance_from_place is the seller's and is shared by all their products.
						Product product=new Product(jsonProduct.getInt("id"),"",Integer.parseInt(jsonProduct.getString("category_id")),
								Integer.parseInt(jsonUser.getString("id")),jsonProduct.getString("name"),
								jsonProduct.getString("description"),pictures,jsonProduct.getString("price"),
								jsonUser.getInt("distance_from_place"),jsonProduct.getBoolean("sold"),jsonProduct.getInt("Liked"),lat,lng);
						product.addUserDetails(jsonUser.getString("username"), jsonUser.getString("profile_picture"));
						userProducts.add(product);
					}
					sUser.setProducts(userProducts);
					sUsers.add(sUser);	
				}
				return;
			}
		} catch (JSONException e) {
			// A parse error part way leaves the users already added in sUsers.
			e.printStackTrace();
		}	
	}
	
	/**
	 * Function to show settings alert dialog
	 * On pressing Settings button will launch Settings Options
	 * */
	
	public void showSettingsAlert(String provider){
		// The builder is kept in a field so repeated calls don't stack dialogs; each button, and the
		// back key, clears it so the next call can build a new one.
		if(alertDialog==null){
			alertDialog = new AlertDialog.Builder(getActivity());
	        // Title and message use the provider name, e.g. "GPS" gives "GPS SETTINGS".
	        alertDialog.setTitle(provider+" SETTINGS");
	        alertDialog.setMessage(provider + " is not enabled! Want to go to settings menu?");
	        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int which) {
	                // Opens the system location settings screen.
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                startActivity(intent);
	                alertDialog=null;
	                }
	        });
	        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	                alertDialog=null;
	                }
	        });
	        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                alertDialog=null;
	                }
	        });
	        alertDialog.show();	
		}
	}

	/**
	 * Records the list position on each scroll; the paging decision waits for isScrollCompleted
	 * when the scroll state changes.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		currentFirstVisibleItem = firstVisibleItem;
	    currentVisibleItemCount = visibleItemCount;
	    // totalItemCount counts the map header and any spinner footer along with the users.
	    total = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		currentScrollState = scrollState;
		isScrollCompleted();

	}
	
	/**
	 * Acts only when idle. Near the bottom means the first visible row is beyond six from the
	 * total count: with 20 items, a first visible position of 15 qualifies (15 > 14) but 14 does
	 * not. A next page loads only while fewer users are held than max.
	 */
	private void isScrollCompleted() {
	    if (currentFirstVisibleItem > total-6
	    		&& currentScrollState == SCROLL_STATE_IDLE) {
	    	if(!isLoading){
		        // scrolling stopped near the bottom: load the next page
		        if(sUsers.size()<max){
		        	// Set before the request so further idle stops don't queue duplicates; both
		        	// listeners in LoadMore clear it.
		        	isLoading=true;
		            LoadMore();
		        }
	    	}
	    }
	    else if(currentFirstVisibleItem==0 && currentScrollState == SCROLL_STATE_IDLE){
	    	// scrolling stopped at the top: refresh from the first page
	    	isLoading=true;
	    	// At the top the first page is fetched again whatever isLoading holds.
	    	FetchNearbyUsers();
	    }
	}
	
	

	

}
