/*
 * Describes a locally known device by DID, channel count, type, version and model. Identity is the
 * DID alone: equals uses instanceof, so subclass instances can also match. hashCode uses the DID
 * hash, or 0 for null. Other fields do not affect equality.
 */
package com.megvii.cubelive.bean;

public class LocalDeviceInfoBean {

    private String did;
    private int channelSize;
    private String devType;
    private String version;
    private String model;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof LocalDeviceInfoBean))
            return false;
        LocalDeviceInfoBean value = (LocalDeviceInfoBean) obj;
        boolean result = true;
        result = result && ((did == null && value.did == null) || (did != null && did.equals(value.did)));
        return result;
    }

    public int getChannelSize() {
        return channelSize;
    }

    public String getDevType() {
        return devType;
    }

    public String getDid() {
        return did;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = did != null ? did.hashCode() : 0;
        return result;
    }

    public void setChannelSize(int channelSize) {
        this.channelSize = channelSize;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Sets only the DID and leaves the other fields at default values. That is enough to build a
     * key that matches a full instance in equals or hashCode lookups.
     */
    public LocalDeviceInfoBean(String did) {
        super();
        this.did = did;
    }

    public LocalDeviceInfoBean(String did, int channelSize, String devType, String version, String model) {
        super();
        this.did = did;
        this.channelSize = channelSize;
        this.devType = devType;
        this.version = version;
        this.model = model;
    }
}
