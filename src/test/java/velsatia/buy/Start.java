/*
 * Launches MainActivity at the fixed Host location, waits until the store screen shows its
 * UserName view, then lets work settle. It draws the decor view into a bitmap, saves it as a PNG
 * and prints every visible non-empty text in tree order.
 */
package velsatia.buy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;

/**
 * The start command (see README): launches MainActivity under Robolectric, the host, against the
 * stand-in server, writes target/start.png and prints the texts shown. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Host.start();
		Host.locate(Host.LAT, Host.LNG);
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// UserName under realtabcontent appears only once the store content has loaded.
		Host.idleUntil(() -> activity.findViewById(R.id.realtabcontent).findViewById(R.id.UserName) != null);
		Host.settle(1500);

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing gives real pixels because the class runs in native graphics mode.
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or FileOutputStream throws.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath() + "; texts shown:");
		printTexts(screen);
		Host.stop();
	}

	private static void printTexts(View view) {
		// A hidden view hides its whole subtree, so the walk stops there. Otherwise it prints a
		// view before its children, depth first.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
