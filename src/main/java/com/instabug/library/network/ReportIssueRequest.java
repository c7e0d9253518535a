/*
 * Describes the create_bug endpoint: getServiceName supplies the path segment that
 * WebServiceRequest.getRequestUrl appends to its base URL, and the PARAM_ constants are the JSON
 * keys of a bug report body. UploadCacheService sends one of these for each unsent cached report,
 * setting the whole body from the report's stored details rather than through addPostParameter.
 */
package com.instabug.library.network;

public class ReportIssueRequest extends WebServiceRequest{
	
	private static final String SERVICE_NAME = "create_bug";
	
	public static final String PARAM_CREATED_AT = "createdAt";
	public static final String PARAM_TOKEN = "token";
	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_UUID = "uuid";
	public static final String PARAM_USER_DATA = "userData";
	public static final String PARAM_COMMENT = "comment";
	public static final String PARAM_APP_VERSION = "appVersion";
	public static final String PARAM_SDK_VERSION = "SDKVersion";
	public static final String PARAM_COUNTRY = "country";
	public static final String PARAM_CITY = "city";
	public static final String PARAM_OS = "os";
	public static final String PARAM_DURATION = "duration";
	public static final String PARAM_METHODS_LOG = "methodsLog";
	public static final String PARAM_CONSOLE_LOG = "consoleLog";
	public static final String PARAM_USER_STEPS = "userSteps";
	public static final String PARAM_DEVICE = "device";
	public static final String PARAM_BATTERY_LEVEL = "batteryLevel";
	public static final String PARAM_BATTERY_STATE = "batteryState";
	public static final String PARAM_CARRIER = "carrier";
	public static final String PARAM_WIFI = "wifi";
	public static final String PARAM_MEM_FREE = "memoryFree";
	public static final String PARAM_MEM_USED = "memoryUsed";
	public static final String PARAM_MEM_TOTAL = "memoryTotal";
	public static final String PARAM_STOR_FREE = "storageFree";
	public static final String PARAM_STOR_USED = "storageUsed";
	public static final String PARAM_STOR_TOTAL = "storageTotal";
	public static final String PARAM_FILE_FLAG = "hasFile";
	public static final String PARAM_PHOTO_FLAG = "hasScreenshot";
	public static final String PARAM_DEVICE_ROOTED = "deviceRooted";
	
	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

}
