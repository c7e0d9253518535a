/*
 * Names the register_device endpoint for WebServiceRequest URL building and lists the JSON keys
 * that callers use when they fill in a device registration body.
 */
package com.instabug.library.network;

public class RegisterDeviceRequest extends WebServiceRequest{
	private static final String SERVICE_NAME = "register_device";
	
	public static final String PARAM_TOKEN = "token";
	public static final String PARAM_UUID = "uuid";
	public static final String PARAM_APP_IDENTIFIER = "bundleID";
	public static final String PARAM_MIN_OS = "minOS";
	public static final String PARAM_SDK_VERSION = "SDKVersion";
	public static final String PARAM_OS = "os";
	public static final String PARAM_MAX_OS = "maxOS";
	public static final String PARAM_DEVICE = "device";
	public static final String PARAM_METHODS_LOG = "methodsLog";
	public static final String PARAM_UI_DEVICE_FAMILY = "uiDeviceFamily";
	public static final String PARAM_DEVICE_ROOTED = "deviceRooted";

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

}
