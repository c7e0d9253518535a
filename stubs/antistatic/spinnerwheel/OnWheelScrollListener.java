/*
 * Stand-in for the android-spinnerwheel widget library (antistatic.spinnerwheel, not served by any
 * registry): a small working wheel with only the members the app calls.
 */
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {
	void onScrollingStarted(AbstractWheel wheel);

	void onScrollingFinished(AbstractWheel wheel);
}
