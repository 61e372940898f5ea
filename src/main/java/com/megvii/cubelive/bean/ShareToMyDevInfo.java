/*
 * Carries one device-share record as plain fields with getters and setters and no behavior of its
 * own. The constructor fills only seven of the fields, and the rest keep their defaults until a
 * setter is called, so code reading them must allow for that.
 */
package com.megvii.cubelive.bean;

public class ShareToMyDevInfo {

    /**
     * The constructor never sets these three ints, so they read 0 until setId, setHost_id or
     * setVisitor_id is called.
     */
    private int id,host_id,visitor_id;
    /**
     * Of these, sn, pwd, username and expire_time are not constructor arguments and stay null
     * until their setters run.
     */
    private String create_time,dtype,host,alias,visitor,did,sn,pwd,username,expire_time;
    /**
     * The false initializer is always overwritten, because the only constructor assigns isConfirm
     * from its first argument.
     */
    private boolean isConfirm = false;


    public ShareToMyDevInfo(boolean isConfirm, String create_time, String dtype, String host, String alias, String visitor, String did) {
        this.isConfirm = isConfirm;
        this.create_time = create_time;
        this.dtype = dtype;
        this.host = host;
        this.alias = alias;
        this.visitor = visitor;
        this.did = did;
    }

    public String getAlias() {
        return alias;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getDid() {
        return did;
    }

    public String getDtype() {
        return dtype;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public String getHost() {
        return host;
    }

    public int getHost_id() {
        return host_id;
    }

    public int getId() {
        return id;
    }

    public String getPwd() {
        return pwd;
    }

    public String getSn() {
        return sn;
    }

    public String getUsername() {
        return username;
    }

    public String getVisitor() {
        return visitor;
    }

    public int getVisitor_id() {
        return visitor_id;
    }

    public boolean isConfirm() {
        return isConfirm;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The parameter is named confirm, not isConfirm, so the unqualified assignment reaches the
     * field without needing this.
     */
    public void setConfirm(boolean confirm) {
        isConfirm = confirm;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setDtype(String dtype) {
        this.dtype = dtype;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setHost_id(int host_id) {
        this.host_id = host_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVisitor(String visitor) {
        this.visitor = visitor;
    }

    public void setVisitor_id(int visitor_id) {
        this.visitor_id = visitor_id;
    }
}
