/*
 * Renders a root view, and optionally a dialog view, into a bitmap on a background thread. The
 * dialog bitmap is overlaid at dialogLocation. The status bar strip is cropped off, and the result
 * is written as a PNG to private app storage. The task returns the saved File, or null if writing
 * fails.
 */
package com.instabug.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotProcessor extends  AsyncTask<View, Void, File>{
	
	private Context context;
	private String fileName;
	/**
	 * Holds the x and y pixel offsets at which the second view's bitmap is drawn. It is read only
	 * when two views are passed.
	 */
	private int[] dialogLocation;
	
	/**
	 * The crop keeps rows from statusBarHeight downward. With height 1920, width 1080 and
	 * statusBarHeight 63, the result is 1080 x 1857. width and height must fit inside the first
	 * view's size, or Bitmap.createBitmap throws.
	 */
	private int height;
	private int width;
	private int statusBarHeight;
	
	public ScreenshotProcessor(Context context, String fileName, int height, int width, int statusBarHeight, int[] dialogLocation){
		this.context = context;
		this.fileName = fileName;
		this.height = height;
		this.width = width;
		this.statusBarHeight = statusBarHeight;
		this.dialogLocation = dialogLocation;
	}

	@Override
	protected File doInBackground(View... rootViews) {
		// The first view is required. A second view is treated as a dialog and composited. Any
		// views beyond the second are ignored.
		if(rootViews.length > 1){
			/*First bitmap*/
			Bitmap b1 = Bitmap.createBitmap(rootViews[0].getWidth(), rootViews[0].getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas1 = new Canvas(b1);
			rootViews[0].draw(canvas1);
			
			/*Second bitmap*/
			Bitmap b2 = Bitmap.createBitmap(rootViews[1].getWidth(), rootViews[1].getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas2 = new Canvas(b2);
			rootViews[1].draw(canvas2);

			/*Inserting b2 into b1 */
			canvas1.drawBitmap(b2, dialogLocation[0], dialogLocation[1], new Paint());

			/*Cropping the status bar from the screenshot*/
			b1 = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
			return saveSnapshotToDisk(b1);
		}
		else{
			/*No dialog to insert*/
			Bitmap b1 = Bitmap.createBitmap(rootViews[0].getWidth(), rootViews[0].getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas1 = new Canvas(b1);
			rootViews[0].draw(canvas1);
			/*Cropping the status bar from the screenshot*/
			b1 = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
			return saveSnapshotToDisk(b1);
		}
	}
	
	/*
	 * Saves the screenshot to the disk, in the app's private files
	 */
	private File saveSnapshotToDisk(Bitmap b){
		FileOutputStream fos;
		File screenShotFile;
		File instabugFolder = new File(context.getFilesDir(), "instabug");
		instabugFolder.mkdirs();
		// The millisecond timestamp keeps repeated captures with the same fileName from
		// overwriting each other.
		screenShotFile = new File(instabugFolder, "bug_"+System.currentTimeMillis()+"_"+fileName+".png");
		try {
			fos = new FileOutputStream(screenShotFile);
			LL.d("Image Path",screenShotFile.getAbsolutePath());
			// PNG is lossless, so the quality argument has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return screenShotFile;
		} catch (FileNotFoundException e) {
			LL.e("Instabug", "File not found: " + e.getMessage());
		} catch ( IOException e ) {
			LL.e("Instabug","Error accessing file: " + e.getMessage());
		}
		// The task yields null to onPostExecute when the file cannot be opened or written.
		return null;
	}

}
