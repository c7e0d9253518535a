package velsatia.buy.sell.mainactivity.profile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import velsatia.buy.app.Velsatia;
import velsatia.buy.sell.ChangeRangeActivity;
import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;
import velsatia.buy.utils.PlayServicesHelper;

/**
 * Settings: change the store's range, or log out (session and push registration cleared, then the
 * main screen starts afresh for a guest).
 */
public class SettingsFragment extends ListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(Color.WHITE);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.settings_items)));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			startActivity(new Intent(getActivity(), ChangeRangeActivity.class));
			getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.nothing);
		} else {
			// A profile reply still on its way would store the old user again.
			Velsatia.getInstance().cancelPendingRequests();
			Velsatia.getInstance().getPreferences().logoutUser();
			new PlayServicesHelper(getActivity(), true);
			getFragmentManager().popBackStack();
			// The tabs are made afresh for a guest, so none keeps the old user.
			startActivity(new Intent(getActivity(), MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		}
	}
}
