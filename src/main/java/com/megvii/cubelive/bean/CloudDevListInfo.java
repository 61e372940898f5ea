/*
 * Carries a device-list reply made of a code, an error text and a list of CloudDevBean records,
 * each describing one device through plain string fields plus an int id. There is no logic: values
 * go in only through the setters and come out unchanged through the getters. Both the outer class
 * and the nested class keep the default no-argument constructor, so an instance starts with every
 * reference null and id 0 until its setters run. Callers must check getData for null before
 * iterating, since nothing here creates an empty list.
 */
package com.megvii.cubelive.bean;

import java.util.List;

public class CloudDevListInfo {

    /**
     * The code is kept as a String, so callers compare it as text and never as a number.
     */
    private String code;
    private String error;
    /**
     * Stays null until setData runs; nothing here supplies an empty list in its place.
     */
    private List<CloudDevBean> data;

    public String getCode() {
        return code;
    }

    public List<CloudDevBean> getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setData(List<CloudDevBean> data) {
        this.data = data;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Static nested type, so instances can be created without an outer CloudDevListInfo. Its
     * fields are independent of the outer object.
     */
    public static class CloudDevBean {

        private String account;
        private String alias;
        private String attr1;
        private String attr2;
        private String attr3;
        private String attr5;
        private String auth;
        /**
         * Held as raw text and never parsed here, so any date handling is left to callers.
         */
        private String createTime;
        private String did;
        private String dtype;
        private String host;
        /**
         * The only primitive field; it reads 0 when no value was ever set.
         */
        private int id;
        /**
         * Stored and returned exactly as given, with no transformation applied.
         */
        private String pwd;
        private String shareNumber;
        private String sn;
        private String username;

        public String getAccount() {
            return account;
        }

        public String getAlias() {
            return alias;
        }

        public String getAttr1() {
            return attr1;
        }

        public String getAttr2() {
            return attr2;
        }

        public String getAttr3() {
            return attr3;
        }

        public String getAttr5() {
            return attr5;
        }

        public String getAuth() {
            return auth;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getDid() {
            return did;
        }

        public String getDtype() {
            return dtype;
        }

        public String getHost() {
            return host;
        }

        public int getId() {
            return id;
        }

        public String getPwd() {
            return pwd;
        }

        public String getShareNumber() {
            return shareNumber;
        }

        public String getSn() {
            return sn;
        }

        public String getUsername() {
            return username;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setAttr1(String attr1) {
            this.attr1 = attr1;
        }

        public void setAttr2(String attr2) {
            this.attr2 = attr2;
        }

        public void setAttr3(String attr3) {
            this.attr3 = attr3;
        }

        public void setAttr5(String attr5) {
            this.attr5 = attr5;
        }

        public void setAuth(String auth) {
            this.auth = auth;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public void setDtype(String dtype) {
            this.dtype = dtype;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public void setShareNumber(String shareNumber) {
            this.shareNumber = shareNumber;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }
}
