/*
 * Stand-in for the android-spinnerwheel widget library (antistatic.spinnerwheel, not served by any
 * registry): a small working wheel with only the members the app calls.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the visible items around the current one. Dragging a finger up moves to the following
 * items and down to the earlier ones, one item per item height; the scroll listeners hear the
 * drag start and end, the changing listeners each change of the current item.
 */
public abstract class AbstractWheel extends LinearLayout {

	private ArrayWheelAdapter<?> adapter;
	private int visibleItems = 5;
	private int currentItem;
	private float lastY;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		showItems();
	}

	public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
		adapter = viewAdapter;
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null)
			return;
		index = Math.max(0, Math.min(adapter.getItemsCount() - 1, index));
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		showItems();
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void showItems() {
		if (adapter == null)
			return;
		for (int i = 0; i < visibleItems; i++) {
			int index = currentItem - visibleItems / 2 + i;
			if (i < getChildCount())
				adapter.getItem(index, getChildAt(i), this);
			else
				addView(adapter.getItem(index, null, this));
		}
		while (getChildCount() > visibleItems)
			removeViewAt(getChildCount() - 1);
	}

	private float itemHeight() {
		if (getChildCount() > 0 && getChildAt(0).getHeight() > 0)
			return getChildAt(0).getHeight();
		return 40 * getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				for (OnWheelScrollListener listener : scrollingListeners)
					listener.onScrollingStarted(this);
				break;
			case MotionEvent.ACTION_MOVE:
				int steps = (int) ((lastY - event.getY()) / itemHeight());
				if (steps != 0) {
					lastY -= steps * itemHeight();
					setCurrentItem(currentItem + steps);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				for (OnWheelScrollListener listener : scrollingListeners)
					listener.onScrollingFinished(this);
				break;
		}
		return true;
	}
}
