/*
 * Holds one recorded time span on a device as a start and end time. Depending on which constructor
 * built it, it also carries an integer type or a string record type. It is Serializable so it can
 * be passed around whole, and toString reports only the two times.
 */
package com.megvii.cubelive.model;

import java.io.Serializable;

/**
 * 保存设备录像信息类型实体类
 * <p>
 */

public class RemoteFile implements Serializable {

    private long startT;
    private long endT;
    private int type;
    public String recordType;

    public long getEndT() {
        return endT;
    }

    public long getStartT() {
        return startT;
    }

    public int getType() {
        return type;
    }

    public void setEndT(long endT) {
        this.endT = endT;
    }

    public void setStartT(long startT) {
        this.startT = startT;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "RemoteFile{" +
                "startT=" + startT +
                ", endT=" + endT +
                '}';
    }

    public RemoteFile(long startT, long endT) {
        super();
        this.startT = startT;
        this.endT = endT;
    }

    public RemoteFile(long startT, long endT, int type) {
        super();
        this.startT = startT;
        this.endT = endT;
        this.type = type;
    }
    /**
     * This constructor leaves type at 0. The two-argument one leaves type at 0 and recordType
     * null, so callers must know which form they received.
     */
    public RemoteFile(long startT, long endT, String recordType) {
        super();
        this.startT = startT;
        this.endT = endT;
        this.recordType = recordType;
    }

}
