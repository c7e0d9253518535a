package com.instabug.library.network;

/**
 * Request for the "upload_bug_attachment" service: a report's attached file, sent as multipart
 * "file" with the server's "bugID".
 */
public class UploadBugAttachmentRequest extends WebServiceRequest {

	private static final String SERVICE_NAME = "upload_bug_attachment";

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

}
