package com.instabug.library.util.crash;

import com.instabug.library.Instabug;
import com.instabug.library.util.LL;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the custom handler for uncaught exceptions.
 * This handler will send a report containing all information about the crash
 * including the thread information (in case of a multi-threaded application) and
 * a full stack trace of the exception itself.
 */
public class IBUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public void uncaughtException(final Thread thread, final Throwable throwable) {
		JSONObject root = new JSONObject();
		// If a put fails, root keeps whatever was added before the failure and is still reported.
		try {
			JSONObject threadObject = new JSONObject();
			threadObject.put("threadName", thread.getName());
			threadObject.put("threadId", thread.getId());
			threadObject.put("threadPriority", thread.getPriority());
			threadObject.put("threadState", thread.getState().toString());

			JSONObject threadGroupObject = new JSONObject();
			threadGroupObject.put("name", thread.getThreadGroup().getName());
			threadGroupObject.put("maxPriority", thread.getThreadGroup().getMaxPriority());
			threadGroupObject.put("activeCount", thread.getThreadGroup().activeCount());

			threadObject.put("threadGroup", threadGroupObject);
			root.put("thread",threadObject);
			root.put("error",createExceptionJson(throwable));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LL.d("Instabug Uncaught Exception", root.toString());
		// The original thread and throwable are passed along with the JSON text.
		Instabug.getInstance().reportCrash(root.toString(), thread, throwable);
	}

	/**
	 * Recurses down the cause chain, so each cause nests inside its parent's "cause" key.
	 */
	private JSONObject createExceptionJson(Throwable tr) {
		JSONObject object = new JSONObject();
		try {
			object.put("exception", tr.toString());
			// When there is no message the "message" key is left out rather than written as null.
			if (tr.getMessage() != null) {
				object.put("message", tr.getMessage());
			}
			object.put("stackTrace", throwableStackTrace(tr));
			if (tr.getCause() != null) object.put("cause", createExceptionJson(tr.getCause()));
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return object;
	}

	/**
	 * Formats a Throwable's stack trace for inclusion in a crash report.
	 */
	private String throwableStackTrace(Throwable e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		return result.toString();
	}
}
