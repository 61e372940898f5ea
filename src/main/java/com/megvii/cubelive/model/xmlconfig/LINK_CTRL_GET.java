/*
 * Describes linkage settings per channel. LINK_CTRL_GET wraps a LinkControlListBean holding a list
 * of PassLinkChannelBean entries. Each entry has a channel string, optional audio and light beans,
 * and two sensor outputs held as plain Object, whose presence drives hasIpcType and hasNvrType.
 * Equality and hashing use only the channel and the two sensor outputs, so entries that differ
 * only in audio or light compare equal.
 */
package com.megvii.cubelive.model.xmlconfig;

import java.util.List;

public class LINK_CTRL_GET {

    private LinkControlListBean linkControlList;

    public LinkControlListBean getLinkControlList() {
        return linkControlList;
    }

    public void setLinkControlList(LinkControlListBean linkControlList) {
        this.linkControlList = linkControlList;
    }

    public static class LinkControlListBean {
        /**
         * Stores the list as given, without copying it.
         */
        private List<PassLinkChannelBean> passLinkChannel;

        public List<PassLinkChannelBean> getPassLinkChannel() {
            return passLinkChannel;
        }

        public void setPassLinkChannel(List<PassLinkChannelBean> passLinkChannel) {
            this.passLinkChannel = passLinkChannel;
        }

        public static class PassLinkChannelBean {

            private String channle;
            /**
             * Typed as Object rather than IpcSensorOutBean, so any value can be stored here.
             * equals and hashCode then rely on that value's own equals and hashCode.
             */
            private Object ipcSensorOut;
            private IpcAudioBean ipcAudio;
            private Object nvrSensorOut;
            private IpcLightBean ipcLight;

            public String getChannle() {
                return channle;
            }

            public void setChannle(String channle) {
                this.channle = channle;
            }

            public Object getIpcSensorOut() {
                return ipcSensorOut;
            }

            public void setIpcSensorOut(Object ipcSensorOut) {
                this.ipcSensorOut = ipcSensorOut;
            }

            public IpcAudioBean getIpcAudio() {
                return ipcAudio;
            }

            public void setIpcAudio(IpcAudioBean ipcAudio) {
                this.ipcAudio = ipcAudio;
            }

            public Object getNvrSensorOut() {
                return nvrSensorOut;
            }

            public void setNvrSensorOut(Object nvrSensorOut) {
                this.nvrSensorOut = nvrSensorOut;
            }

            public IpcLightBean getIpcLight() {
                return ipcLight;
            }

            public void setIpcLight(IpcLightBean ipcLight) {
                this.ipcLight = ipcLight;
            }

            /**
             * True whenever any IPC sensor output was set, whatever its content; an empty
             * IpcSensorOutBean still counts.
             */
            public boolean hasIpcType() {
                return ipcSensorOut != null;
            }

            public boolean hasNvrType() {
                return nvrSensorOut != null;
            }

            /**
             * Compares channle, ipcSensorOut and nvrSensorOut, treating two nulls as equal and
             * ignoring ipcAudio and ipcLight. Because the sensor beans do not override equals, two
             * separate beans with the same mode and ids are unequal, which makes their channel
             * entries unequal too.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof PassLinkChannelBean)) {
                    return false;
                }
                PassLinkChannelBean that = (PassLinkChannelBean) o;
                if (channle != null ? !channle.equals(that.channle) : that.channle != null) {
                    return false;
                }
                if (ipcSensorOut != null ? !ipcSensorOut.equals(that.ipcSensorOut) : that.ipcSensorOut != null) {
                    return false;
                }
                return nvrSensorOut != null ? nvrSensorOut.equals(that.nvrSensorOut) : that.nvrSensorOut == null;
            }

            /**
             * Combines the same three fields as equals with the multiply-by-31 scheme, counting
             * null as 0, so equal entries hash equally. With only channle "1" set, 49 becomes 1519
             * and then 47089.
             */
            @Override
            public int hashCode() {
                int result = channle != null ? channle.hashCode() : 0;
                result = 31 * result + (ipcSensorOut != null ? ipcSensorOut.hashCode() : 0);
                result = 31 * result + (nvrSensorOut != null ? nvrSensorOut.hashCode() : 0);
                return result;
            }

            /**
             * The shape of an IPC sensor output: a mode plus a list of ids. NvrSensorOutBean has
             * the same fields but is a distinct type.
             */
            public static class IpcSensorOutBean {

                private String mode;
                private List<String> id;

                public String getMode() {
                    return mode;
                }

                public void setMode(String mode) {
                    this.mode = mode;
                }

                public List<String> getId() {
                    return id;
                }

                public void setId(List<String> id) {
                    this.id = id;
                }
            }

            /**
             * Holds a single id string; IpcLightBean below has the same shape.
             */
            public static class IpcAudioBean {

                private String id;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }
            }

            public static class NvrSensorOutBean {

                private String mode;
                private List<String> id;

                public String getMode() {
                    return mode;
                }

                public void setMode(String mode) {
                    this.mode = mode;
                }

                public List<String> getId() {
                    return id;
                }

                public void setId(List<String> id) {
                    this.id = id;
                }
            }

            public static class IpcLightBean {

                private String id;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }
            }
        }
    }
}
