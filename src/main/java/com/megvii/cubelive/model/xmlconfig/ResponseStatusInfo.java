/*
 * Wraps a single ResponseStatusBean that carries a request URL, a status code, a status string and
 * a sub-status code, reached only through getters and setters. Nothing here parses or checks these
 * values, and every field stays null until it is set.
 */
package com.megvii.cubelive.model.xmlconfig;

public class ResponseStatusInfo {
    private ResponseStatusBean ResponseStatus;

    public ResponseStatusBean getResponseStatus() {
        return ResponseStatus;
    }

    public void setResponseStatus(ResponseStatusBean responseStatusBean) {
        this.ResponseStatus = responseStatusBean;
    }

    /**
     * A static nested class, so it can be created without an outer ResponseStatusInfo; its four
     * string fields have no defaults and start as null.
     */
    public static class ResponseStatusBean {
        private String requestURL;
        private String statusCode;
        private String statusString;
        private String subStatusCode;

        public String getRequestURL() {
            return requestURL;
        }

        public String getStatusCode() {
            return statusCode;
        }

        public String getStatusString() {
            return statusString;
        }

        public String getSubStatusCode() {
            return subStatusCode;
        }

        public void setRequestURL(String requestURL) {
            this.requestURL = requestURL;
        }

        public void setStatusCode(String statusCode) {
            this.statusCode = statusCode;
        }

        public void setStatusString(String statusString) {
            this.statusString = statusString;
        }

        public void setSubStatusCode(String subStatusCode) {
            this.subStatusCode = subStatusCode;
        }
    }
}
