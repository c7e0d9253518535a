package com.instabug.library.network;

/**
 * Request for the "upload_bug_image" service: a report's screenshot, sent as multipart "file"
 * with the server's "bugID".
 */
public class UploadBugImageRequest extends WebServiceRequest {

	private static final String SERVICE_NAME = "upload_bug_image";

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

}
