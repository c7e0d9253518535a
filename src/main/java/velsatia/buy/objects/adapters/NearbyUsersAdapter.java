/*
 * Backs a ListView with a list of SUser, one row per entry. getView reuses or inflates the row,
 * binds the seller's fields, then rebuilds the product strip from scratch on every call. Both
 * click handlers pass the choice through the Velsatia singleton before starting the next screen.
 * The seller handler stores the user id and sends only name and picture as extras. The product
 * handler sends no extras at all. updateAdapter swaps in a new list and triggers a redraw.
 */
package velsatia.buy.objects.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.Product;
import velsatia.buy.objects.SUser;
import velsatia.buy.sell.R;
import velsatia.buy.sell.detailsactivity.ProductDetails;
import velsatia.buy.sell.detailsactivity.ProfileDetials;
import velsatia.buy.utils.Constants;

/**
 * One row per nearby seller: picture, name, distance and a strip of the seller's products. The
 * seller opens ProfileDetials, a product opens ProductDetails.
 */
public class NearbyUsersAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SUser> sUsers;
	/**
	 * Colour ints from R.array.palette. Each product tile's placeholder uses one entry picked at
	 * random.
	 */
	private int[] palette;

	public NearbyUsersAdapter(Context context, ArrayList<SUser> sUsers) {
		this.context = context;
		this.sUsers = sUsers;
		this.palette = context.getResources().getIntArray(R.array.palette);
	}

	/**
	 * Keeps the caller's list reference. notifyDataSetChanged makes the ListView call getCount and
	 * getView again.
	 */
	public void updateAdapter(ArrayList<SUser> sUsers) {
		this.sUsers = sUsers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return sUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return sUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return sUsers.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows the previous seller's data until every field below is
		// rebound.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.nearby_user_row, parent, false);
		final SUser sUser = sUsers.get(position);

		((TextView) convertView.findViewById(R.id.UserName)).setText(sUser.getUsername());
		// Products carry the distance, so the first one supplies the row's label. For example, a
		// distance of 7 shows "7 mi", and a seller with no products gets an empty label.
		ArrayList<Product> products = sUser.getProducts();
		((TextView) convertView.findViewById(R.id.distance))
				.setText(products.isEmpty() ? "" : products.get(0).getDistance() + " mi");
		Picasso.with(context).load(sUser.getProfilePic()).placeholder(R.drawable.placeholder_img).fit()
				.into((RoundedImageView) convertView.findViewById(R.id.profile_pic));
		convertView.findViewById(R.id.seller).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before startActivity, since ProfileDetials gets only "name" and "pic" from
				// the intent.
				Velsatia.getInstance().setChosenUser(sUser.getId());
				Intent intent = new Intent(context, ProfileDetials.class);
				intent.putExtra("name", sUser.getUsername());
				intent.putExtra("pic", sUser.getProfilePic());
				context.startActivity(intent);
			}
		});

		LinearLayout strip = (LinearLayout) convertView.findViewById(R.id.products);
		// A recycled row still holds the tiles of whichever seller it showed before, so they are
		// removed before this seller's are added.
		strip.removeAllViews();
		for (final Product product : products) {
			View tile = LayoutInflater.from(context).inflate(R.layout.box, strip, false);
			// A new Random is made for each tile, so the placeholder colour can differ each time a
			// row is bound.
			ColorDrawable placeholder = new ColorDrawable(palette[new Random().nextInt(palette.length)]);
			// Only the first picture is loaded, resized to 200 by 200 pixels.
			Picasso.with(context).load(product.getPictures().get(0)).placeholder(placeholder).resize(200, 200)
					.into((RoundedImageView) tile.findViewById(R.id.productImg));
			((TextView) tile.findViewById(R.id.price)).setText("$" + product.getPrice());
			tile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ProductDetails reads this with getChosenItem, so it must be set before the
					// activity starts.
					Velsatia.getInstance().setChosenItem(product);
					context.startActivity(new Intent(context, ProductDetails.class));
				}
			});
			strip.addView(tile);
		}
		// Runs after the strip is filled, so the tiles' text views are already inside the row it
		// is given.
		Constants.changeFonts((ViewGroup) convertView, context);
		return convertView;
	}
}
