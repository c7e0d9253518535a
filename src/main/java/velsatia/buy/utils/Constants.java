package velsatia.buy.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Helpers shared by the screens: the app's font and a plain alert. */
public class Constants {

	private static Typeface gotham;

	private static Typeface gotham(Context context) {
		if (gotham == null)
			gotham = Typeface.createFromAsset(context.getAssets(), "GothamMedium.ttf");
		return gotham;
	}

	/** Sets the app's font on every text in the tree, keeping each text's bold or italic style. */
	public static void changeFonts(ViewGroup root, Context context) {
		setFont(root, context, true);
	}

	/** Sets the plain app font on every text in the tree. */
	public static void changeFontsToGotham(ViewGroup root, Context context) {
		setFont(root, context, false);
	}

	private static void setFont(ViewGroup root, Context context, boolean keepStyle) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof TextView) {
				Typeface current = ((TextView) child).getTypeface();
				int style = keepStyle && current != null ? current.getStyle() : Typeface.NORMAL;
				((TextView) child).setTypeface(gotham(context), style);
			} else if (child instanceof ViewGroup) {
				setFont((ViewGroup) child, context, keepStyle);
			}
		}
	}

	public static void alert(int title, int message, Context context) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
