/*
 * Plugs a favourites URL and a product parser into FollowingFragment's getUrl and parse hooks.
 * parse keeps the parsed products and returns one label for each, in the same order, so a tapped
 * position finds its product.
 */
package velsatia.buy.sell.mainactivity.profile;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.Product;
import velsatia.buy.sell.detailsactivity.ProductDetails;

/** The products the logged-in user liked, from the server; a tap shows the product. */
public class FavoriteFragment extends FollowingFragment {

	private ArrayList<Product> products = new ArrayList<Product>();

	@Override
	protected String getUrl() {
		return "https://market.example/products/fetch_favorites";
	}

	@Override
	protected List<String> parse(String response) {
		// Replaces the whole list on every parse. A product named "Lamp" priced "15" becomes the
		// label "Lamp  $15".
		products = new ProfileFragment().parseProducts(response);
		List<String> lines = new ArrayList<String>();
		for (Product product : products)
			lines.add(product.getName() + "  $" + product.getPrice());
		return lines;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position indexes the products from the most recent parse.
		Velsatia.getInstance().setChosenItem(products.get(position));
		startActivity(new Intent(getActivity(), ProductDetails.class));
	}
}
