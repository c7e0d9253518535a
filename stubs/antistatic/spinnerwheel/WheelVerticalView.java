/*
 * Stand-in for the android-spinnerwheel widget library (antistatic.spinnerwheel, not served by any
 * registry): a small working wheel with only the members the app calls.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

/** The vertical wheel that layouts name. */
public class WheelVerticalView extends AbstractWheel {
	public WheelVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
