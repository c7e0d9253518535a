/*
 * Persists the app's session state in one private preferences file through a single editor created
 * in the constructor and reused by every setter. Readers pull straight from the preferences with a
 * fixed default per key. A fresh install or a logout therefore yields first-run true, logged-out,
 * a range of 100, push subscription ID 1 and a location of 0.0, 0.0. A login writes the profile
 * fields together with the logged-in flag, while profile updates rewrite the same fields without
 * touching it.
 */
package velsatia.buy.utils;

import android.content.Context;
import android.content.SharedPreferences;

import velsatia.buy.objects.SUser;

/**
 * Wraps the "VelsatiaPref" file: first-run and login flags, refresh flags, the cached user profile,
 * search range, push subscription ID, last visit and last location. Every setter commits
 * immediately.
 */
public class Preferences {

	/**
	 * Android Context registered with this session
	 */
	Context _context;

	// Shared Pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;

	// shared pref file name
	private static final String PREF_NAME = "VelsatiaPref";

	// All Shared Preferences Keys
	private static final String IS_LOGGED_IN = "IsLoggedIn";
	private static final String IS_FIRST_TIME = "IsFirstTime";
	private static final String IS_SIGNED_UP = "signedup";

	// Refresh
	private static final String REFRESH_USER_PROFILE = "ShouldRefreshUserProfile";
	private static final String REFRESH_EXPLORE_RESULTS = "ShouldRefreshExploreResults";
	private static final String REFRESH_FAVORITES = "ShouldRefreshFavorites";

	// User Keys
	private static final String KEY_ID = "id";
	private static final String KEY_AUTH = "auth_key";
	private static final String KEY_NAME = "username";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_FNAME = "first_name";
	private static final String KEY_LNAME = "last_name";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_IMAGE = "profile_picture";

	private static final String KEY_FOLLOWERS = "followers_count";
	private static final String KEY_FOLLOWING = "following_count";
	private static final String KEY_TOTAL_PRODUCTS = "total_products";
	private static final String KEY_PUSH_SUB_ID = "subid";
	private static final String KEY_RANGE = "range";

	private static final String KEY_LAT = "latitude";
	private static final String KEY_LNG = "longitude";

	private static final String KEY_LAST_VISIT = "lastvisit";

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Shared pref
	SharedPreferences pref;

	// Constructor
	public Preferences(Context context) {
		this._context = context;
		// The file name is fixed, so separate Preferences objects read and write the same data.
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();

	}

	public boolean isFirstTime() {
		// Defaults to true until setOld stores false, so a key that was never written counts as a
		// first run.
		return pref.getBoolean(IS_FIRST_TIME, true);
	}

	public boolean signedUpYet() {
		return pref.getBoolean(IS_SIGNED_UP, false);
	}

	public void signedUp() {
		editor.putBoolean(IS_SIGNED_UP, true);
		editor.commit();
	}

	public void setOld() {
		editor.putBoolean(IS_FIRST_TIME, false);
		editor.commit();
	}

	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGGED_IN, false);
	}

	public void setRefreshUserProfile(boolean should) {
		editor.putBoolean(REFRESH_USER_PROFILE, should);
		editor.commit();
	}

	public boolean shouldRefreshUserProfile() {
		return pref.getBoolean(REFRESH_USER_PROFILE, false);
	}

	public void setRefreshExploreResults(boolean should) {
		editor.putBoolean(REFRESH_EXPLORE_RESULTS, should);
		editor.commit();
	}

	public boolean shouldRefreshExploreResults() {
		return pref.getBoolean(REFRESH_EXPLORE_RESULTS, false);
	}

	public void setRefreshFavorites(boolean should) {
		editor.putBoolean(REFRESH_FAVORITES, should);
		editor.commit();
	}

	public boolean shouldRefreshFavorites() {
		return pref.getBoolean(REFRESH_FAVORITES, false);
	}

	/**
	 * Create login session
	 * */
	public void createLoginSession(SUser sUser) {
		// Only this method sets the logged-in flag; updateUser writes the same profile keys but
		// leaves the flag as it is.
		editor.putBoolean(IS_LOGGED_IN, true);

		editor.putInt(KEY_ID, sUser.getId());
		editor.putString(KEY_AUTH, sUser.getAuth());
		editor.putString(KEY_NAME, sUser.getUsername());
		editor.putString(KEY_EMAIL, sUser.getEmail());
		editor.putString(KEY_FNAME, sUser.getFname());
		editor.putString(KEY_LNAME, sUser.getLname());
		editor.putString(KEY_ADDRESS, sUser.getAddress());
		editor.putString(KEY_IMAGE, sUser.getProfilePic());
		editor.putString(KEY_FOLLOWERS, sUser.getFollower());
		editor.putString(KEY_FOLLOWING, sUser.getFollowing());
		editor.putString(KEY_TOTAL_PRODUCTS, sUser.getTotal_products());

		// commit changes
		editor.commit();
	}

	public void logoutUser() {
		// Clearing all data from Shared Preferences
		editor.clear();
		// Android applies clear() before the puts queued in the same edit, whatever the call
		// order. The first-time flag therefore survives as false, while the login flag, profile,
		// refresh flags, range, push ID, visit time and location all fall back to their defaults.
		editor.putBoolean(IS_FIRST_TIME, false);
		editor.commit();
	}

	public void updateUser(SUser sUser) {
		editor.putInt(KEY_ID, sUser.getId());
		editor.putString(KEY_AUTH, sUser.getAuth());
		editor.putString(KEY_NAME, sUser.getUsername());
		editor.putString(KEY_EMAIL, sUser.getEmail());
		editor.putString(KEY_FNAME, sUser.getFname());
		editor.putString(KEY_LNAME, sUser.getLname());
		editor.putString(KEY_ADDRESS, sUser.getAddress());
		editor.putString(KEY_IMAGE, sUser.getProfilePic());
		editor.putString(KEY_FOLLOWERS, sUser.getFollower());
		editor.putString(KEY_FOLLOWING, sUser.getFollowing());
		editor.putString(KEY_TOTAL_PRODUCTS, sUser.getTotal_products());

		editor.commit();
	}

	/**
	 * Get stored session data
	 * */
	public SUser getUserDetails() {
		// Keys never written come back as id 0, the placeholder auth key and null strings. The two
		// extra constructor arguments, 0 and null, are not kept in this file at all.
		SUser sUser = new SUser(pref.getInt(KEY_ID, 0), pref.getString(KEY_AUTH, "YOUR_DEFAULT_AUTH_KEY"),
				pref.getString(KEY_NAME, null), pref.getString(KEY_EMAIL, null), pref.getString(KEY_FNAME, null),
				pref.getString(KEY_LNAME, null), pref.getString(KEY_ADDRESS, null), pref.getString(KEY_IMAGE, null),
				pref.getString(KEY_FOLLOWERS, null), pref.getString(KEY_FOLLOWING, null), 0, null,
				pref.getString(KEY_TOTAL_PRODUCTS, null));

		return sUser;
	}

	public String getUsername() {
		return pref.getString(KEY_NAME, "");
	}

	public void setRange(int range) {
		editor.putInt(KEY_RANGE, range);
		editor.commit();
	}

	public void setPushSubscriptionId(int subId) {
		editor.putInt(KEY_PUSH_SUB_ID, subId);
		editor.commit();
	}

	public int getRange() {
		// An unset range reads as 100.
		return pref.getInt(KEY_RANGE, 100);
	}

	public int getPushSubscriptionId() {
		// An unset subscription ID reads as 1, not 0.
		return pref.getInt(KEY_PUSH_SUB_ID, 1);
	}

	public void setLastVisitedOn(long time) {
		editor.putLong(KEY_LAST_VISIT, time);
		editor.commit();
	}

	public long LastVisit() {
		// Returns 0 when no visit was recorded.
		return pref.getLong(KEY_LAST_VISIT, 0);
	}

	// Doubles are stored as their raw long bits
	public void cacheLocation(double latitude, double longitude) {
		// Storing the raw bits keeps the exact double, which a float preference would round; for
		// example 51.5 round-trips unchanged through getLat.
		editor.putLong(KEY_LAT, Double.doubleToRawLongBits(latitude));
		editor.putLong(KEY_LNG, Double.doubleToRawLongBits(longitude));
		editor.commit();
	}

	public double getLat() {
		// A missing key yields long 0, whose bit pattern decodes to 0.0, so an uncached location
		// reads as 0.0, 0.0.
		return Double.longBitsToDouble(pref.getLong(KEY_LAT, 0));
	}

	public double getLng() {
		return Double.longBitsToDouble(pref.getLong(KEY_LNG, 0));
	}

}
