/*
 * Holds one device description as a thin wrapper whose only field points to a nested
 * DeviceInfoBean of fifteen text properties. The outer object adds no behaviour: something fills
 * the bean through its setters and attaches it with setDeviceInfo, and readers call
 * getDeviceInfo() and then the bean's getters. Nothing is computed, checked or defaulted, so every
 * value starts as null until a setter runs.
 */
package com.welteren.gcd10000.core.global.CmdBean;

public class DeviceInfoV2 {

    /**
     * Starts null, and getDeviceInfo() returns null until setDeviceInfo is called, so readers must
     * check it before calling any of the bean's getters. The capitalized name is the field's own
     * and is used as it stands.
     */
    private DeviceInfoBean DeviceInfo;

    public DeviceInfoBean getDeviceInfo() {
        return DeviceInfo;
    }

    public void setDeviceInfo(DeviceInfoBean DeviceInfo) {
        this.DeviceInfo = DeviceInfo;
    }

    /**
     * Static nested class, so it can be created without an outer DeviceInfoV2. The wrapper stores
     * the reference it is given rather than a copy, so later changes made through that reference
     * show through the wrapper.
     */
    public static class DeviceInfoBean {

        /**
         * Counts such as alarmInNum, diskNumber, maxFaceNum and videoInNumber are all kept as
         * Strings, so no range or format is enforced. A caller that needs an int must parse the
         * text itself and handle null or non-numeric values.
         */
        private String alarmInNum;
        private String alarmOutNum;
        private String algorithmVersion;
        private String deviceModel;
        private String deviceName;
        private String diskNumber;
        /**
         * firmwareReleasedDate is also a plain String with no date parsing, so its format is
         * whatever text the setter received.
         */
        private String firmwareReleasedDate;
        private String firmwareVersion;
        private String ipcSnapNum;
        private String maxFaceNum;
        private String modelVersion;
        private String nvrSnapNum;
        private String serialNumber;
        private String videoInNumber;
        private String webVersion;

        public String getAlarmInNum() {
            return alarmInNum;
        }

        public String getAlarmOutNum() {
            return alarmOutNum;
        }

        public String getAlgorithmVersion() {
            return algorithmVersion;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDiskNumber() {
            return diskNumber;
        }

        public String getFirmwareReleasedDate() {
            return firmwareReleasedDate;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public String getIpcSnapNum() {
            return ipcSnapNum;
        }

        public String getMaxFaceNum() {
            return maxFaceNum;
        }

        public String getModelVersion() {
            return modelVersion;
        }

        public String getNvrSnapNum() {
            return nvrSnapNum;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getVideoInNumber() {
            return videoInNumber;
        }

        public String getWebVersion() {
            return webVersion;
        }

        public void setAlarmInNum(String alarmInNum) {
            this.alarmInNum = alarmInNum;
        }

        public void setAlarmOutNum(String alarmOutNum) {
            this.alarmOutNum = alarmOutNum;
        }

        public void setAlgorithmVersion(String algorithmVersion) {
            this.algorithmVersion = algorithmVersion;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setDiskNumber(String diskNumber) {
            this.diskNumber = diskNumber;
        }

        public void setFirmwareReleasedDate(String firmwareReleasedDate) {
            this.firmwareReleasedDate = firmwareReleasedDate;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public void setIpcSnapNum(String ipcSnapNum) {
            this.ipcSnapNum = ipcSnapNum;
        }

        public void setMaxFaceNum(String maxFaceNum) {
            this.maxFaceNum = maxFaceNum;
        }

        public void setModelVersion(String modelVersion) {
            this.modelVersion = modelVersion;
        }

        public void setNvrSnapNum(String nvrSnapNum) {
            this.nvrSnapNum = nvrSnapNum;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public void setVideoInNumber(String videoInNumber) {
            this.videoInNumber = videoInNumber;
        }

        public void setWebVersion(String webVersion) {
            this.webVersion = webVersion;
        }
    }
}
