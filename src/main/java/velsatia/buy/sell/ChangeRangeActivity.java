/*
 * Builds a single-choice list of labels from RANGES and checks the row matching the range stored
 * in the preferences. A tap stores that row's range and closes the screen.
 */
package velsatia.buy.sell;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import velsatia.buy.app.Velsatia;

/** Lists the ranges the store searches, the current one checked; a pick is stored and closes. */
public class ChangeRangeActivity extends ListActivity {

	/**
	 * A list position is an index into this array; for example, tapping the third row stores 10.
	 */
	private static final int[] RANGES = { 1, 5, 10, 50, 100 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.change_range);
		String[] labels = new String[RANGES.length];
		int range = Velsatia.getInstance().getPreferences().getRange();
		for (int i = 0; i < RANGES.length; i++)
			labels[i] = RANGES[i] + " mi";
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Rows that don't match are set unchecked. A stored range that is missing from RANGES
		// leaves no row checked.
		for (int i = 0; i < RANGES.length; i++)
			getListView().setItemChecked(i, RANGES[i] == range);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Velsatia.getInstance().getPreferences().setRange(RANGES[position]);
		finish();
	}
}
