/*
 * Gathers the device id, model and OS version strings used in request envelopes; the fields stay
 * null until initialWithTelephonyManager runs.
 */
package com.melvolix.game717090;

import android.os.Build;
import android.telephony.TelephonyManager;

public class GLDevice {
	public String deviceId = null;
	public String deviceModel = null;
	public String systemVersion = null;
	public int systemSDKVersion = 0;
	public String systemFullVersion = null;
	
	public GLDevice() {
		
	}
	
	public void initialWithTelephonyManager(TelephonyManager telephonyManager) {
		if (telephonyManager != null) {
			// With a null manager, deviceId stays null.
			this.deviceId = telephonyManager.getDeviceId();
		}
		
		this.deviceModel = Build.MODEL;
		
		this.systemVersion = Build.VERSION.RELEASE;
		this.systemSDKVersion = Build.VERSION.SDK_INT;
		// Example: release "9" and SDK 28 give "os:9, sdk:28.".
		this.systemFullVersion = "os:" + this.systemVersion + ", sdk:" + this.systemSDKVersion + "."; 
	}
}
