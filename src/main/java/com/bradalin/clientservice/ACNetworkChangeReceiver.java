/*
 * Passes connectivity changes to the native device service. On a CONNECTIVITY_CHANGE broadcast it
 * wakes the device with the current local IP address when a network is connected, and puts the
 * device to sleep otherwise. Other actions are only logged.
 */
package com.bradalin.clientservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradalin.deviceservice.DeviceService;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;

public class ACNetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtil.d("ac_jni_android", "network change");
		if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			if (ACUtils.isNetworkConnected()) {
				LogUtil.d("ac_jni_android", "device wake up");
                DeviceService.DeviceWakeUp(ACUtils.getLocalIpAddress());
			} else {
				LogUtil.d("ac_jni_android", "device sleep");
                DeviceService.DeviceSleep();
			}
		}
	}
}
