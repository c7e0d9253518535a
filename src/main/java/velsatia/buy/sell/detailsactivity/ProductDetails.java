/*
 * Shows the product stored in the Velsatia singleton and reads no intent extras.
 * NearbyUsersAdapter and FavoriteFragment call setChosenItem just before starting this screen. The
 * chat button starts ChatActivity with a CREATE action, the room name and the seller's id as the
 * peer.
 */
package velsatia.buy.sell.detailsactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.Product;
import velsatia.buy.sell.ChatActivity;
import velsatia.buy.sell.R;
import velsatia.buy.utils.Constants;
import velsatia.buy.utils.quickblox.RoomChat;

/** Shows the chosen product; Chat opens a new chat room with its seller, named after the product. */
public class ProductDetails extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_details);

		// Declared final because the click listener below reads it.
		final Product product = Velsatia.getInstance().getChosenItem();
		((TextView) findViewById(R.id.name)).setText(product.getName());
		((TextView) findViewById(R.id.price)).setText("$" + product.getPrice());
		((TextView) findViewById(R.id.description)).setText(product.getDescription());
		((TextView) findViewById(R.id.seller)).setText(product.getUsername());
		// Only the first picture is shown, with the same placeholder as the seller picture until
		// it loads.
		Picasso.with(this).load(product.getPictures().get(0)).placeholder(R.drawable.placeholder_img)
				.into((ImageView) findViewById(R.id.productImg));
		Picasso.with(this).load(product.getUserPic()).placeholder(R.drawable.placeholder_img)
				.into((RoundedImageView) findViewById(R.id.profile_pic));

		findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProductDetails.this, ChatActivity.class);
				intent.putExtra(RoomChat.EXTRA_ROOM_ACTION, RoomChat.RoomAction.CREATE);
				intent.putExtra(RoomChat.EXTRA_ROOM_NAME, product.getName());
				// The seller's user id, not the logged-in user's, so the new room is opened with
				// the product's owner.
				intent.putExtra(RoomChat.EXTRA_PEER_ID, product.getUserId());
				startActivity(intent);
			}
		});
		Constants.changeFonts((ViewGroup) findViewById(R.id.details), this);
	}
}
