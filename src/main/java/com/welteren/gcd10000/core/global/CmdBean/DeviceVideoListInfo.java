/*
 * Models a status report for many input proxy channels as a chain of holders. The outer object
 * holds one InputProxyChannelStatusListBean, which holds a List of InputProxyChannelStatusBean,
 * and each entry carries an id, an online state, a source port descriptor and a list of streaming
 * channel ids. Readers walk the chain from the top getter down, and any link may be null because
 * nothing is initialised or checked. Every leaf value is a String, so ids, ports and the online
 * state must be parsed by the caller.
 */
package com.welteren.gcd10000.core.global.CmdBean;

import java.util.List;

public class DeviceVideoListInfo {

    /**
     * Null until set, so a reader must check it before calling getInputProxyChannelStatus().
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
         * The getter hands back the same List that was set, not a copy, so a caller's changes to
         * that list are seen by every holder of this bean. Readers must handle both a null list
         * and an empty one.
         */
        private List<InputProxyChannelStatusBean> InputProxyChannelStatus;

        public List<InputProxyChannelStatusBean> getInputProxyChannelStatus() {
            return InputProxyChannelStatus;
        }

        public void setInputProxyChannelStatus(List<InputProxyChannelStatusBean> InputProxyChannelStatus) {
            this.InputProxyChannelStatus = InputProxyChannelStatus;
        }

        /**
         * One entry per channel. These nested classes are distinct from the same-named ones in
         * DeviceVideoOneInfo, so entries cannot be moved between the two models without copying
         * field by field.
         */
        public static class InputProxyChannelStatusBean{

            private String id;
            /**
             * Kept as text rather than a boolean, so the code that reads it decides which strings
             * count as online.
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
             * Connection details for the channel's source, kept exactly as set. managePortNo is a
             * String, so it has no numeric or range check.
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
                 * Same reference rule as the channel list: the getter returns the stored List
                 * itself, which stays null until the setter runs.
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
