/*
 * Collects a listing's title, hashtags, price and category in a form whose thumbnails come from
 * the shared CameraActivity.Bitmaps list, and checks them on submit. It then uploads each bitmap
 * in its own ImageUploadTask. Each successful upload stores a returned URL in the shared paths map
 * and bumps count. When count equals the bitmap count, postProductData sends the form fields and
 * those URLs in one Volley POST, and on success hands the item to the host CameraActivity's share
 * step. The host activity must be a CameraActivity.
 */
package velsatia.buy.sell.mainactivity.sell;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.makeramen.RoundedImageView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.Product;
import velsatia.buy.objects.SUser;
import velsatia.buy.sell.R;
import velsatia.buy.sell.signup.LoginChoicesActivity;
import velsatia.buy.utils.ConnectionDetector;
import velsatia.buy.utils.Constants;
import velsatia.buy.utils.ServerUrlRewriter;

public class SubmitFragment extends Fragment {

	private TextView category;
	private int selectedCategory;
	private EditText hash;
	private TextView remaining;
	private View submit;
	private EditText price;
	private EditText title;
	private ProgressDialog pDialog;
	private InputMethodManager imgr;
	private Context mContext;
	/**
	 * Four thumbnail slots indexed by bitmap position, so at most four bitmaps can be shown
	 * without running past the array.
	 */
	private int[] thumbs = { R.id.thmb1, R.id.thmb2, R.id.thmb3, R.id.thmb4 };
	/**
	 * Upload field names "image1" to "image4" mapped to returned URLs; merged into the product
	 * POST parameters.
	 */
	private HashMap<String, String> paths = new HashMap<String, String>();
	/**
	 * Successful uploads in the current submit, compared with the bitmap count to decide when to
	 * post.
	 */
	private int count = 0;
	/**
	 * True while the wheel is dragged, so onChanged skips its per-step label updates and the label
	 * changes once when scrolling stops.
	 */
	protected boolean scrolling;
	/**
	 * Unicode code points matched to categories by index; the category array must not be longer
	 * than this one.
	 */
	private int[] emojis = { 0x1F460, 0x1F3E0, 0x1F4F1, 0x1F3A8, 0x1F3C8,
			0x1F699, 0x1F3B2 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.submit_fragment,
				container, false);

		imgr = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		mContext = getActivity();
		// One visible thumbnail per captured bitmap, in capture order.
		for (int i = 0; i < CameraActivity.Bitmaps.size(); i++) {
			RoundedImageView thumb = (RoundedImageView) view
					.findViewById(thumbs[i]);
			thumb.setImageBitmap(CameraActivity.Bitmaps.get(i));
			thumb.setVisibility(View.VISIBLE);

		}

		price = (EditText) view.findViewById(R.id.price);
		hash = (EditText) view.findViewById(R.id.hashtags);
		title = (EditText) view.findViewById(R.id.title);
		remaining = (TextView) view.findViewById(R.id.remaining);
		submit = view.findViewById(R.id.submit_btn);
		category = (TextView) view.findViewById(R.id.category);
		selectedCategory = 0;
		final AbstractWheel category_spinner = (AbstractWheel) view
				.findViewById(R.id.cat);

		category_spinner.setVisibleItems(5);

		final String categories[] = getResources().getStringArray(R.array.cat_arrays);
		// Prefixes every category with its emoji, and the same array feeds both the wheel and the
		// label.
		for (int i = 0; i < categories.length; i++) {
			categories[i] = getEmojiByUnicode(emojis[i]) + " " + categories[i];
		}
		final ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				mContext, categories);

		category_spinner.setViewAdapter(adapter);
		category_spinner
				.addChangingListener(new OnWheelChangedListener() {

					@Override
					public void onChanged(AbstractWheel wheel, int oldValue,
							int newValue) {

						// Updates only the label for changes made outside a drag; selectedCategory
						// is left as it was.
						if (!scrolling) {
							category.setText(categories[newValue]);
							Animation animation = AnimationUtils
									.loadAnimation(mContext, R.anim.fadein);
							category.startAnimation(animation);
						}
					}
				});

		category_spinner.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				scrolling = true;

			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				scrolling = false;

				category.setText(categories[wheel.getCurrentItem()]);
				Animation animation = AnimationUtils.loadAnimation(mContext,
						R.anim.fadein);
				category.startAnimation(animation);
				// The only place the index sent to the server is set; for example, stopping on
				// position 2 makes postProductData send category id 0.
				selectedCategory = wheel.getCurrentItem();
			}
		});

		hash.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts down from 140; for example, 25 typed characters show 115, and longer text
				// shows a negative number because nothing here caps input.
				remaining.setText(String.valueOf(140 - s.length()));

			}
		});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConnectionDetector cd = new ConnectionDetector(getActivity());

				// Checks run in this order and only the first failure is shown; login and
				// connectivity are checked only once the form passes.
				if (title.length() == 0) {
					Constants.alert(R.string.warning,
							R.string.submit_failed_title, getActivity());
				} else if (hash.length() == 0) {
					Constants.alert(R.string.warning,
							R.string.submit_failed_hashtags, getActivity());
				} else if (title.getText().toString().split(" ").length < 2) {
					Constants.alert(R.string.warning,
							R.string.submit_failed_title, getActivity());
				}

				else if (hash.getText().toString().split(" ").length < 4) {
					Constants.alert(R.string.warning,
							R.string.submit_failed_hashtags, getActivity());
				} else if (price.length() == 0) {
					Constants.alert(R.string.warning,
							R.string.submit_failed_price, getActivity());
				} else if (category.getText().toString().equals("Category")) {
					Constants.alert(R.string.warning,
							R.string.submit_failed_category, getActivity());

				}

				else if (!Velsatia.getInstance().getPreferences().isLoggedIn()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage(R.string.login_first)
							.setCancelable(false)
							.setNegativeButton("Later", null)
							.setPositiveButton("Login",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent intent = new Intent(
													getActivity(),
													LoginChoicesActivity.class);
											startActivity(intent);
										}
									});
					AlertDialog alert = builder.create();
					alert.show();

				} else if (!cd.isConnectingToInternet()) {
					Constants.alert(R.string.warning, R.string.error_internet,
							getActivity());
				}

				else {
					
					imgr.hideSoftInputFromWindow(price.getWindowToken(), 0);

					// Created here but first shown by postProductData after the uploads finish.
					pDialog = new ProgressDialog(getActivity());
					pDialog.setMessage("Publishing product...");
					pDialog.setCancelable(false);

					// Resets every slot to a placeholder, so all four keys are always sent and
					// URLs from an earlier submit are overwritten.
					paths.put("image1", "test");
					paths.put("image2", "test");
					paths.put("image3", "test");
					paths.put("image4", "test");
					count = 0;
					
					
					
					// One task per bitmap, each with its own progress dialog; completions are
					// tallied in onPostExecute.
					for (Bitmap bm : CameraActivity.Bitmaps) {

						new ImageUploadTask().execute(bm);
					}

				}
			}

		});

		view.findViewById(R.id.catcont).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						imgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
						// Copies the wheel's current entry into the label without changing
						// selectedCategory.
						category.setText(categories[category_spinner
								.getCurrentItem()]);
					}
				});

		Constants.changeFontsToGotham((ViewGroup) view, getActivity());

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, so imgr and price are already set.
		imgr.showSoftInput(price, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called on a background thread by ImageUploadTask. It compresses the bitmap to JPEG at
	 * quality 100 and sends it as multipart part "file" named file_name plus ".jpg". It returns
	 * the response body with a newline after each line, or null if the request throws an
	 * IOException.
	 */
	private String uploadImage(Bitmap b, String file_name) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] data = bos.toByteArray();
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(new ServerUrlRewriter().rewriteUrl(
					"https://velsatia.example/app/webroot/demo.php"));
			InputStreamBody inputStreamBody = new InputStreamBody(
					new ByteArrayInputStream(data), file_name + ".jpg");
			MultipartEntity multipartEntity = new MultipartEntity();
			multipartEntity.addPart("file", inputStreamBody);
			httpPost.setEntity(multipartEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = null;
			if (httpResponse != null) {
				httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();

				return sb.toString();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs whether the request succeeds or fails, so each call's client releases its
			// connections.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	class ImageUploadTask extends AsyncTask<Bitmap, Void, String> {
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Uploading images...");
			this.dialog.show();
		}

		@Override
		protected String doInBackground(Bitmap... params) {
			String response = null;
			try {
				response = uploadImage(params[0], "image");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				parseImageUploadResponse(result);
			} else {
				Constants.alert(R.string.warning, R.string.couldnot_connect,
						getActivity());
			}

			// count rises only on a successful reply, so posting happens only when every upload
			// succeeded. Because each task adds at most one, only the final success triggers the
			// post.
			if (count == CameraActivity.Bitmaps.size()) {
				postProductData();
			}

		}
	}

	/**
	 * Called on the UI thread from onPostExecute, so count and paths change one reply at a time. A
	 * success stores "url" under the next slot, so slots follow arrival order rather than capture
	 * order; for example, the second reply to arrive fills "image2".
	 */
	public void parseImageUploadResponse(String response) {

		try {
			JSONObject obj = new JSONObject(response);
			String status = obj.getString("response");
			if (status.equals("success")) {
				count++;
				paths.put("image" + count,
						obj.getString("url"));
			} else {
				Constants.alert(R.string.error, R.string.error_try_again,
						getActivity());
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Constants.alert(R.string.error, R.string.error_try_again,
					getActivity());
		}
	}

	public void postProductData() {
		SUser user = Velsatia.getInstance().getPreferences().getUserDetails();
		// maps the wheel position to the server's category id
		int[] serverCategoryIds = { 1, 3, 0, 4, 5, 2, 6 };
		// For example, wheel position 5 gives "2".
		String category_id = Integer.toString(serverCategoryIds[selectedCategory]);
		
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", String.valueOf(user.getId()));
		params.put("auth_key", user.getAuth());
		params.put("price", price.getText().toString());
		params.put("description", hash.getText().toString());
		params.put("name", title.getText().toString());
		params.put("category_id", category_id);

		// Added last, so the four image keys sit beside the form fields in one flat map.
		params.putAll(paths);

		showProgressDialog();

		StringRequest postRequest = new StringRequest(Request.Method.POST,
				"https://velsatia.example/products/post_product",

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgressDialog();
						try {
							JSONObject json = new JSONObject(response);
							// Lowercased first, so "Success" also counts.
							String status = json.getString("response")
									.toLowerCase();

							if (status.equals("success")) {
								// Only the price and the first slot's URL are passed on as the
								// chosen item before the share step.
								Product uploaded = new Product();
								uploaded.setPrice(price.getText().toString());
								ArrayList<String> path = new ArrayList<String>();
								path.add(paths.get("image1"));
								uploaded.setPictures(path);
								Velsatia.getInstance().setChosenItem(uploaded);
								((CameraActivity) getActivity()).share();
							} else {
								Constants.alert(R.string.error,
										R.string.error_try_again, getActivity());
								Log.d("Velsatia", json.toString());
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Constants.alert(R.string.error,
									R.string.error_try_again, getActivity());
						}

					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgressDialog();
						Constants.alert(R.string.error, R.string.error_internet,
								getActivity());
					}
				}) {

			// Volley calls this to build the form body, and it returns the map built above.
			@Override
			protected Map<String, String> getParams() {

				return params;
			}
		};

		Velsatia.getInstance().addToRequestQueue(postRequest);
	}

	private void showProgressDialog() {

		// The guard stops a second show on a dialog that is already visible.
		if (!pDialog.isShowing())
			pDialog.show();
	}

	private void hideProgressDialog() {
		// hide keeps the dialog object, so the next showProgressDialog can show it again.
		if (pDialog.isShowing())
			pDialog.hide();
	}

	@Override
	public void onPause() {
		// Closes the keyboard opened in onCreateView and onViewCreated before the fragment leaves
		// the screen.
		imgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		super.onPause();
	}
	
	public String getEmojiByUnicode(int unicode){
	    // Character.toChars gives a surrogate pair for code points above the basic plane, so each
	    // value in emojis becomes a two-char string.
	    return new String(Character.toChars(unicode));
	}

	
}
