package velsatia.buy.sell.detailsactivity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/** A seller's profile; the intent carries the seller's "name" and "pic" for the first draw. */
public class ProfileDetials extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new ProfileDetailsFragment()).commit();
		}
	}
}
