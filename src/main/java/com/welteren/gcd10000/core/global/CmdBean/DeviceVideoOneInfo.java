/*
 * Follows the same chain of holders as DeviceVideoListInfo, but for a single input proxy channel.
 * The outer object holds one InputProxyChannelStatusListBean, whose InputProxyChannelStatus field
 * is one InputProxyChannelStatusBean rather than a List. That channel carries an id, a text online
 * state, a source port descriptor and a list of streaming channel ids. Nothing is defaulted or
 * validated, so each link can be null and every leaf is an unparsed String.
 */
package com.welteren.gcd10000.core.global.CmdBean;

import java.util.List;

public class DeviceVideoOneInfo {

    /**
     * Starts null. Callers reach the channel only through
     * getInputProxyChannelStatusList().getInputProxyChannelStatus() and must check each step for
     * null.
     */
    private InputProxyChannelStatusListBean InputProxyChannelStatusList;

    public InputProxyChannelStatusListBean getInputProxyChannelStatusList() {
        return InputProxyChannelStatusList;
    }

    public void setInputProxyChannelStatusList(InputProxyChannelStatusListBean InputProxyChannelStatusList) {
        this.InputProxyChannelStatusList = InputProxyChannelStatusList;
    }

    public static class InputProxyChannelStatusListBean {

        /**
         * Despite the list-style names, this holds exactly one channel, so a report with several
         * channels cannot be stored here, and code that needs a List must wrap the value itself.
         */
        private InputProxyChannelStatusBean InputProxyChannelStatus;

        public InputProxyChannelStatusBean getInputProxyChannelStatus() {
            return InputProxyChannelStatus;
        }

        public void setInputProxyChannelStatus(InputProxyChannelStatusBean InputProxyChannelStatus) {
            this.InputProxyChannelStatus = InputProxyChannelStatus;
        }

        /**
         * A separate type from DeviceVideoListInfo's InputProxyChannelStatusBean even though the
         * fields match, so values must be copied field by field to move between the two.
         */
        public static class InputProxyChannelStatusBean {

            private String id;
            /**
             * Held as text, so the code that reads it decides which value means online.
             */
            private String online;
            private SourceInputPortDescriptorBean sourceInputPortDescriptor;
            private StreamingProxyChannelIdListBean streamingProxyChannelIdList;

            public String getId() {
                return id;
            }

            public String getOnline() {
                return online;
            }

            public SourceInputPortDescriptorBean getSourceInputPortDescriptor() {
                return sourceInputPortDescriptor;
            }

            public StreamingProxyChannelIdListBean getStreamingProxyChannelIdList() {
                return streamingProxyChannelIdList;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setOnline(String online) {
                this.online = online;
            }

            public void setSourceInputPortDescriptor(SourceInputPortDescriptorBean sourceInputPortDescriptor) {
                this.sourceInputPortDescriptor = sourceInputPortDescriptor;
            }

            public void setStreamingProxyChannelIdList(StreamingProxyChannelIdListBean streamingProxyChannelIdList) {
                this.streamingProxyChannelIdList = streamingProxyChannelIdList;
            }

            /**
             * Source connection details, stored and returned unchanged. managePortNo is a String
             * with no numeric or range check, and userName and password are plain text fields like
             * the rest.
             */
            public static class SourceInputPortDescriptorBean {

                private String addressingFormatType;
                private String deviceType;
                private String ipAddress;
                private String managePortNo;
                private String password;
                private String proxyProtocol;
                private String userName;

                public String getAddressingFormatType() {
                    return addressingFormatType;
                }

                public String getDeviceType() {
                    return deviceType;
                }

                public String getIpAddress() {
                    return ipAddress;
                }

                public String getManagePortNo() {
                    return managePortNo;
                }

                public String getPassword() {
                    return password;
                }

                public String getProxyProtocol() {
                    return proxyProtocol;
                }

                public String getUserName() {
                    return userName;
                }

                public void setAddressingFormatType(String addressingFormatType) {
                    this.addressingFormatType = addressingFormatType;
                }

                public void setDeviceType(String deviceType) {
                    this.deviceType = deviceType;
                }

                public void setIpAddress(String ipAddress) {
                    this.ipAddress = ipAddress;
                }

                public void setManagePortNo(String managePortNo) {
                    this.managePortNo = managePortNo;
                }

                public void setPassword(String password) {
                    this.password = password;
                }

                public void setProxyProtocol(String proxyProtocol) {
                    this.proxyProtocol = proxyProtocol;
                }

                public void setUserName(String userName) {
                    this.userName = userName;
                }
            }

            public static class StreamingProxyChannelIdListBean {
                /**
                 * The getter returns the stored List itself, not a copy, so edits through one
                 * reference show through every other, and it is null until the setter runs.
                 */
                private List<String> streamingProxyChannelId;

                public List<String> getStreamingProxyChannelId() {
                    return streamingProxyChannelId;
                }

                public void setStreamingProxyChannelId(List<String> streamingProxyChannelId) {
                    this.streamingProxyChannelId = streamingProxyChannelId;
                }
            }
        }
    }
}
