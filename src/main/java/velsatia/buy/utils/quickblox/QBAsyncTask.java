/*
 * Runs a subclass's executeAsync off the main thread and hands its Boolean result to postExecute
 * on the main thread, which does nothing unless overridden.
 */
package velsatia.buy.utils.quickblox;

import android.content.Context;
import android.os.AsyncTask;

public abstract class QBAsyncTask {
	private Context context;

	public QBAsyncTask(Context context) {
		this.context = context;
	}

	public abstract Boolean executeAsync();

	public void execute() {
		new AsyncTask<Void, Boolean, Boolean>() {
			protected Boolean doInBackground(Void... objects) {
				return executeAsync();
			}

			protected void onPostExecute(Boolean result) {
				postExecute(result);
			}
		}.execute();
	}

	protected void postExecute(Boolean result) {

	}

}
