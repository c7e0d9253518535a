package com.instabug.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layer that is either open (visible) or closed (gone). The change is immediate, whether or not
 * smooth is asked for; the listener hears of every change.
 */
public class SlidingLayer extends FrameLayout {

	public interface OnInteractListener {
		void onOpen();

		void onClose();

		void onOpened();

		void onClosed();
	}

	private OnInteractListener mListener;

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnInteractListener(OnInteractListener listener) {
		mListener = listener;
	}

	public boolean isOpened() {
		return getVisibility() == VISIBLE;
	}

	/**
	 * The layer is shown before onOpen, so the listener can focus the views in it.
	 */
	public void openLayer(boolean smooth) {
		if (isOpened())
			return;
		setVisibility(VISIBLE);
		if (mListener != null) {
			mListener.onOpen();
			mListener.onOpened();
		}
	}

	public void closeLayer(boolean smooth) {
		if (!isOpened())
			return;
		if (mListener != null)
			mListener.onClose();
		setVisibility(GONE);
		if (mListener != null)
			mListener.onClosed();
	}

	public void toggle(boolean smooth) {
		if (isOpened())
			closeLayer(smooth);
		else
			openLayer(smooth);
	}
}
