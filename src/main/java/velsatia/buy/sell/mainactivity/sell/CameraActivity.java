/*
 * The first sell step collects up to MAX_PHOTOS camera thumbnails in the static Bitmaps list,
 * shows them in a row, and then swaps in SubmitFragment for the form. Each capture result goes
 * through onActivityResult. That method closes the screen when no photo exists, opens the form by
 * itself at the fourth photo, and otherwise redraws the row. Because Bitmaps is static, it
 * outlives a recreated activity: only a fresh start (no saved state) clears it and opens the
 * camera, and a recreation just redraws what is kept. share() runs after a product is posted: it
 * flags the profile for refresh, offers the product's text to other apps and closes.
 */
package velsatia.buy.sell.mainactivity.sell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.Product;
import velsatia.buy.sell.R;

/**
 * Sell, first step: photos from the camera app, at most four, kept in Bitmaps; then the form
 * (SubmitFragment). Leaving the camera without any photo closes the screen.
 */
public class CameraActivity extends FragmentActivity {

	public static final int MAX_PHOTOS = 4;
	private static final int REQUEST_IMAGE_CAPTURE = 1;

	/**
	 * Static and public, so it outlives this activity instance and other classes can read it. It
	 * must be cleared before a new sale, as onCreate does on a fresh start.
	 */
	public static ArrayList<Bitmap> Bitmaps = new ArrayList<Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForm();
			}
		});
		// On a recreation the old photos are kept and the camera is not reopened. On a fresh start
		// the list is cleared and the camera launched right away.
		if (savedInstanceState == null) {
			Bitmaps.clear();
			takePhoto();
		}
		showPhotos();
	}

	private void takePhoto() {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_IMAGE_CAPTURE)
			return;
		// ACTION_IMAGE_CAPTURE without an output URI returns a small thumbnail Bitmap under the
		// "data" extra. A cancelled or empty result, or a fifth photo, adds nothing.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null
				&& data.getExtras().get("data") instanceof Bitmap && Bitmaps.size() < MAX_PHOTOS) {
			Bitmaps.add((Bitmap) data.getExtras().get("data"));
		}
		// Cancelling the first capture leaves the list empty and closes the screen. The fourth
		// photo makes the size 4, so the form opens with no tap. With one to three photos the row
		// is redrawn.
		if (Bitmaps.isEmpty())
			finish();
		else if (Bitmaps.size() == MAX_PHOTOS)
			showForm();
		else
			showPhotos();
	}

	private void showPhotos() {
		LinearLayout photos = (LinearLayout) findViewById(R.id.photos);
		photos.removeAllViews();
		for (Bitmap bitmap : Bitmaps) {
			ImageView photo = new ImageView(this);
			photo.setImageBitmap(bitmap);
			photo.setAdjustViewBounds(true);
			// Width 0 with weight 1 gives each photo an equal share of the row: a quarter with
			// four photos, half with two.
			photos.addView(photo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// Further captures are blocked at the limit, and the next step needs at least one photo.
		findViewById(R.id.take_photo).setEnabled(Bitmaps.size() < MAX_PHOTOS);
		findViewById(R.id.next).setEnabled(!Bitmaps.isEmpty());
	}

	private void showForm() {
		// The photo row and the camera bar are hidden so the form has the screen.
		findViewById(R.id.photos).setVisibility(View.GONE);
		findViewById(R.id.camera_bar).setVisibility(View.GONE);
		getSupportFragmentManager().beginTransaction().replace(R.id.camera_content, new SubmitFragment()).commit();
	}

	/** Offers the posted product (the chosen item) to other apps, and asks the profile to refresh. */
	public void share() {
		Velsatia.getInstance().getPreferences().setRefreshUserProfile(true);
		Product product = Velsatia.getInstance().getChosenItem();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// Uses the first picture of the chosen item, so the product must have at least one.
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, product.getPrice(), product.getPictures().get(0)));
		startActivity(Intent.createChooser(send, getString(R.string.share_title)));
		// Closes the sell flow right after starting the chooser; the chooser runs as its own
		// activity.
		finish();
	}
}
