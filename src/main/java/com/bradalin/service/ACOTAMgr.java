package com.bradalin.service;

import com.bradalin.clientservice.PayloadCallback;
import com.bradalin.clientservice.VoidCallback;
import com.bradalin.common.ACOTACheckInfo;
import com.bradalin.common.ACOTAUpgradeInfo;

/**
 * The periodic startCheckOtaVersion/stopCheckOtaVersion pair is deprecated. checkOtaVersion does
 * one check per call, and setOtaListener sets what runs when an update is available.
 */
public interface ACOTAMgr {

    /**
     * Use this method to check if there is a newer package for your device.
     *
     * @param otaCheckInfo The check info of your device.
     * @param intervalInMinutes You specify the check interval.
     * @param callback Specify what you want to do when new update file is available.
     */
    @Deprecated
    void startCheckOtaVersion(ACOTACheckInfo otaCheckInfo, final int intervalInMinutes, PayloadCallback<ACOTAUpgradeInfo> callback);

    /**
     * Stop checking OTA update.
     */
    @Deprecated
    void stopCheckOtaVersion();

    /**
     * Set what do you want to do when new update file is available.
     */
    void setOtaListener(PayloadCallback<ACOTAUpgradeInfo> listener);

    /**
     * Update OtaCheckInfo.
     */
    void updateCheckInfo(ACOTACheckInfo otaCheckInfo);

    /**
     * Do a single ota check.
     */
    void checkOtaVersion(ACOTACheckInfo checkInfo, PayloadCallback<ACOTAUpgradeInfo> callback);

    /**
     *
     * Upgrade finished, called by device.
     */
    void otaMediaDone(String targetVersion, VoidCallback callback);

}
