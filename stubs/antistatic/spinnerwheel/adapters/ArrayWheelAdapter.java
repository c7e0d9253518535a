/*
 * Stand-in for the android-spinnerwheel widget library (antistatic.spinnerwheel, not served by any
 * registry): a small working wheel with only the members the app calls.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows each item of an array as a line of text; places outside the array stay blank. */
public class ArrayWheelAdapter<T> {
	private final Context context;
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(18);
		view.setPadding(0, 8, 0, 8);
		view.setText(index >= 0 && index < items.length ? items[index].toString() : "");
		return view;
	}
}
