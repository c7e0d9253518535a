/*
 * Shows a borderless dialog with a frame-by-frame animation above an instruction text, both given
 * as resource ids. The animation list becomes the image's background. It is started once the
 * dialog is shown and stopped when the window loses focus.
 */
package com.instabug.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class InstabugFrameAnimationDialog extends Dialog implements DialogInterface.OnShowListener {

	private ImageView mAnimatedFrame;
	private TextView mAnimationDescription;
	private int mAnimationList;
	private int mInstructionString;
	private AnimationDrawable animationDrawable;

	public InstabugFrameAnimationDialog(Context context, int animationListResID, int stringResID) {
		super(context, context.getResources().getIdentifier("InstabugBorderlessDialog", "style", context.getPackageName()));
		this.mAnimationList = animationListResID;
		this.mInstructionString = stringResID;
		this.initDialog();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Depends on onShow having already run, since that is where animationDrawable is assigned.
		if(!hasFocus)
			animationDrawable.stop();
	}

	private void initDialog() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Resources resources = getContext().getResources();
		setContentView(resources.getIdentifier("animated_dialog", "layout", getContext().getPackageName()));
		// The dialog registers itself as its own show listener, so the animation starts once the
		// window is on screen rather than during construction.
		setOnShowListener(this);
		mAnimatedFrame = (ImageView) findViewById(resources.getIdentifier("animation_frame", "id", getContext().getPackageName()));
		mAnimatedFrame.setBackgroundResource(mAnimationList);
		
		mAnimationDescription = (TextView) findViewById(resources.getIdentifier("animation_description", "id", getContext().getPackageName()));
		mAnimationDescription.setText(getContext().getResources().getString(mInstructionString));
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// The cast assumes the background set from mAnimationList is an AnimationDrawable; any
		// other drawable type throws ClassCastException.
		animationDrawable = (AnimationDrawable) mAnimatedFrame.getBackground();
		animationDrawable.start();
	}
}
