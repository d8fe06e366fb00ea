/*
 * Describes an upgrade target: a version string, a mode, a log text, a status and a list of file
 * entries. These are set through one of two constructors and read through getters.
 */
package com.bradalin.common;

import java.util.List;

public class ACOTAUpgradeInfo {
    protected String targetVersion;
    protected int otaMode;
    protected String upgradeLog;
    protected int status;
    protected List<ACOTAFileInfo> files;

    /**
     * Leaves otaMode and status at 0 and files null, so getFiles returns null for objects built
     * this way.
     */
    public ACOTAUpgradeInfo(String targetVersion, String upgradeLog) {
        this.targetVersion = targetVersion;
        this.upgradeLog = upgradeLog;
    }

    public ACOTAUpgradeInfo(String targetVersion, int otaMode, String upgradeLog, int status, List<ACOTAFileInfo> files) {
        this.targetVersion = targetVersion;
        this.otaMode = otaMode;
        this.upgradeLog = upgradeLog;
        this.status = status;
        // Keeps the caller's own list, so later changes to that list show through getFiles.
        this.files = files;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public int getOtaMode() {
        return otaMode;
    }

    public int getStatus() {
        return status;
    }

    public String getUpgradeLog() {
        return upgradeLog;
    }

    public List<ACOTAFileInfo> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return "ACOTAUpgradeInfo{" +
                "targetVersion='" + targetVersion + '\'' +
                ", otaMode=" + otaMode +
                ", status=" + status +
                ", upgradeLog='" + upgradeLog + '\'' +
                ", files=" + files +
                '}';
    }
}
