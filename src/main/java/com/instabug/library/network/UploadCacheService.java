/*
 * Uploads bug reports kept in the local database, together with their attachment files and
 * screenshots, whenever the service is started while the device is online. For each cached report,
 * uploadBugs either posts the report as JSON or sends multipart uploads for whichever files are
 * still pending. Each success callback sets the matching flag, raises the processed count, saves
 * the report with UpdateBugReportTask and then calls requestDone, which deletes the report once
 * its counts match. Failures are only logged, so the report stays cached for a later run.
 */
package com.instabug.library.network;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.instabug.library.db.AsyncTasks.DeleteBugReportTask;
import com.instabug.library.db.AsyncTasks.UpdateBugReportTask;
import com.instabug.library.db.DBCommand;
import com.instabug.library.model.BugReport;
import com.instabug.library.network.toolbox.MultiPartRequest;
import com.instabug.library.network.toolbox.SSLUtil;
import com.instabug.library.util.InstabugUtils;
import com.instabug.library.util.LL;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service is responsible for uploading any unsent bug reports and attachments kept in the cache.
 */
public class UploadCacheService extends IntentService {

	/** One queue serves every run, so its threads are started only once. */
	private static RequestQueue queue;

	public UploadCacheService() {
		super("worker");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LL.d("Instabug UploadCacheService", intent.toString());
		// Offline runs do nothing, and reports stay in the database until the service is started
		// again.
		if (InstabugUtils.isOnline(this)) {
			ArrayList<BugReport> bugs = DBCommand.getBugReportsCache(this);
			if (bugs != null)
				uploadBugs(bugs);
		}
	}
	
	private void uploadBugs(ArrayList<BugReport> bugs) {
		if (queue == null)
			queue = Volley.newRequestQueue(getApplicationContext(), SSLUtil.prepareExtHttpClientStack(this));
		LL.d("Instabug UploadCacheService", "Found " + bugs.size() + " reports in cache");
		for (final BugReport bug : bugs) {
			// The processed count is raised once for each step already done. For example, sent=1
			// and file uploaded=1 give 2, and a later screenshot success makes 3, which
			// requestDone then compares with getTotalFlags.
			if (bug.getSent() == 1)
				bug.incrementProcessedFlag();
			if (bug.getFileUploaded() == 1)
				bug.incrementProcessedFlag();
			if (bug.getPhotoUploaded() == 1)
				bug.incrementProcessedFlag();
			LL.d("Instabug UploadCacheService", bug.toString());
			// An unsent report is posted first, and its file uploads start only from the success
			// callback because they need the id the server returns.
			if (bug.getSent() == 0) {
				uploadBug(bug, queue);
			} else {
				// For a report that was already sent, the stored bug ID is reused and only the
				// missing attachment and screenshot are uploaded; a null path means there is
				// nothing to send for that part.
				if (bug.getFileUploaded() == 0) {
					if (bug.getFilePath() != null) {
						UploadBugAttachmentRequest fr = new UploadBugAttachmentRequest();
						uploadFile(bug, Long.toString(bug.getBugID()), new File(bug.getFilePath()), fr, queue);
					}
				}
				
				if (bug.getPhotoUploaded() == 0) {
					if (bug.getPhotoPath() != null) {
						UploadBugImageRequest img = new UploadBugImageRequest();
						uploadFile(bug, Long.toString(bug.getBugID()), new File(bug.getPhotoPath()), img, queue);
					}
				}
			}
		}
		
	}
	
	private void uploadBug(final BugReport bug, final RequestQueue reqQ) {
		ReportIssueRequest rest = new ReportIssueRequest();
		rest.setJsonRequestBody(bug.getBugDetails());
		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.POST,
				rest.getRequestUrl(Request.Method.POST),
				rest.getJsonRequestBody(),
				new Response.Listener<JSONObject>() {
	
					@Override
					public void onResponse(JSONObject response) {
						try {
							LL.d("Instabug UploadCacheService", Thread.currentThread().toString());
							// getString throws JSONException if the response has no id; the
							// exception is caught below, nothing is marked sent, and the report is
							// tried again on a later run.
							String bugId = response.getString("id");
							bug.setSent(1);
							try {
								// A non-numeric id leaves the stored bug ID unchanged, but the raw
								// string is still sent as the bugID field of the file uploads
								// below.
								bug.setBugID(Long.parseLong(bugId));
							} catch (Exception e) {
							}
							bug.incrementProcessedFlag();
							UpdateBugReportTask updateBugTask = new UpdateBugReportTask(
									UploadCacheService.this) {
								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									requestDone(bug);
								}
							};
							updateBugTask.execute(new BugReport[] { bug });
							
							if (bug.getPhotoPath() != null) {
								UploadBugImageRequest img = new UploadBugImageRequest();
								uploadFile(bug, bugId, new File(bug.getPhotoPath()), img, reqQ);
							}
							if (bug.getFilePath() != null) {
								UploadBugAttachmentRequest fr = new UploadBugAttachmentRequest();
								uploadFile(bug, bugId, new File(bug.getFilePath()), fr, reqQ);
							}
						} catch (JSONException je) {
							je.printStackTrace();
						}
	
					}
				}, new Response.ErrorListener() {
	
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error.networkResponse != null)
							if (error.networkResponse.data != null)
								LL.d("Instabug API Error", new String (error.networkResponse.data));
					}
				});
		// This sets a 60 second timeout with one retry; with a backoff multiplier of 1, the
		// retry's timeout becomes 60000 + 60000 × 1 = 120000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(60000,
				1, 1f));
		reqQ.add(request);
	}
	
	public void uploadFile(final BugReport bug, String bugId,
			File file, final WebServiceRequest rest, RequestQueue reqQ) {


		MultiPartRequest req = new MultiPartRequest(Request.Method.POST, rest.getRequestUrl(Request.Method.POST), null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							LL.d("Instabug API Response", response.toString(2));
							// The request subclass decides which flag is set; any other subclass
							// sets neither flag but still raises the processed count.
							if (rest instanceof UploadBugImageRequest)
								bug.setPhotoUploaded(1);
							else if (rest instanceof UploadBugAttachmentRequest)
								bug.setFileUploaded(1);
							bug.incrementProcessedFlag();
							UpdateBugReportTask updateBugTask = new UpdateBugReportTask(
									UploadCacheService.this) {
								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									requestDone(bug);
								}
							};
							updateBugTask.execute(new BugReport[] { bug });
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error.networkResponse != null)
							if (error.networkResponse.data != null)
								LL.d("Instabug API Error", new String (error.networkResponse.data));
					}
				});
		req.setRetryPolicy(new DefaultRetryPolicy(60000,
				1, 1f));
		req.addFileUpload("file", file);
		req.addStringUpload("bugID", bugId);
		
		reqQ.add(req);
	}
	
	/**
	 * Synchronized so that checks from separate completion callbacks do not interleave; the report
	 * is deleted only when the processed count equals getTotalFlags.
	 */
	private synchronized void requestDone(BugReport bug) {
		if (bug.getTotalFlags() == bug.getProcessedFlag())
			removeBugFromCache(bug);
	}
	
	private void removeBugFromCache(BugReport bug) {
		DeleteBugReportTask task = new DeleteBugReportTask(this);
		task.execute(new BugReport[] { bug });
	}
	
}
