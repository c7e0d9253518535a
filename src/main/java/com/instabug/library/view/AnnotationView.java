package com.instabug.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.instabug.library.util.InstabugIdentifierResolver;

import java.util.ArrayList;

/**
 * An ImageView the user draws on with a finger. Each stroke keeps the colour chosen when it
 * started, and the strokes are drawn over the image in onDraw, so they are part of any bitmap the
 * view is drawn into.
 */
public class AnnotationView extends ImageView {

	private final ArrayList<Path> mPaths = new ArrayList<Path>();
	private final ArrayList<Integer> mColors = new ArrayList<Integer>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mColor;

	public AnnotationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		changeColor(new InstabugIdentifierResolver(context).getIdentifier("ig_blue", "color"));
	}

	/**
	 * Takes a colour resource id; strokes started from now on use that colour.
	 */
	public void changeColor(int colorResId) {
		mColor = getResources().getColor(colorResId);
	}

	public void deleteAnnotations() {
		mPaths.clear();
		mColors.clear();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Path path = new Path();
			path.moveTo(event.getX(), event.getY());
			mPaths.add(path);
			mColors.add(mColor);
		} else if (!mPaths.isEmpty()) {
			mPaths.get(mPaths.size() - 1).lineTo(event.getX(), event.getY());
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < mPaths.size(); i++) {
			mPaint.setColor(mColors.get(i));
			canvas.drawPath(mPaths.get(i), mPaint);
		}
	}
}
