/*
 * Serves as the app's single Application object, reached statically through getInstance after
 * onCreate has run. It starts the Instabug library, holds a lazily created Volley request queue
 * whose requests all carry one tag, and keeps the chosen seller, product and chat dialog that one
 * screen sets for the next. It also builds the chat user from the stored user details and signs it
 * in.
 */
package velsatia.buy.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.instabug.library.Instabug;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.model.QBDialog;
import com.quickblox.module.users.model.QBUser;

import velsatia.buy.objects.Product;
import velsatia.buy.utils.Preferences;
import velsatia.buy.utils.ServerUrlRewriter;

/**
 * The application: one instance, reached through getInstance. It holds the request queue, the
 * session preferences and what one screen hands to the next (the chosen seller, product and chat
 * dialog).
 */
public class Velsatia extends Application {

	public static final String TAG = Velsatia.class.getSimpleName();

	/**
	 * Set in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static Velsatia mInstance;

	private RequestQueue mRequestQueue;
	private Preferences preferences;
	private int chosenUser;
	private Product chosenItem;
	private QBDialog qbDialog;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before anything else so code that runs later can use getInstance.
		mInstance = this;
		preferences = new Preferences(this);
		Instabug.initialize(this, "YOUR_INSTABUG_TOKEN");
	}

	public static synchronized Velsatia getInstance() {
		return mInstance;
	}

	/**
	 * Created on the first queued request. Its HurlStack passes URLs through ServerUrlRewriter.
	 */
	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new ServerUrlRewriter()));
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		// Every request gets the same tag so cancelPendingRequests can cancel them all at once.
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests() {
		// If no request was ever queued, the queue does not exist and there is nothing to cancel.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(TAG);
		}
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public int getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package is turned into an unchecked exception, so callers need no try
			// block.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public int getChosenUser() {
		return chosenUser;
	}

	public void setChosenUser(int chosenUser) {
		this.chosenUser = chosenUser;
	}

	public Product getChosenItem() {
		return chosenItem;
	}

	public void setChosenItem(Product chosenItem) {
		this.chosenItem = chosenItem;
	}

	public QBDialog getQbDialog() {
		return qbDialog;
	}

	public void setQbDialog(QBDialog qbDialog) {
		this.qbDialog = qbDialog;
	}

	/** The chat user is the app's logged-in user. */
	public QBUser getQbUser() {
		return new QBUser(preferences.getUserDetails().getId());
	}

	/** The chat service, signed in as the logged-in user. */
	public QBChatService getChatService() {
		QBChatService chatService = QBChatService.getInstance();
		// Logs in again on every call before returning the shared chat service.
		chatService.login(getQbUser());
		return chatService;
	}
}
