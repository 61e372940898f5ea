/*
 * Models an alarm-link output configuration as a tree of beans: LinkCtrlInfo wraps a
 * LinkControlListBean, which holds a list of PassLinkChannelBean entries. Each entry has a channle
 * string, optional IPC and NVR sensor outputs (each with an id and mode), and optional audio and
 * light sub-beans. getIdType decides which output an entry uses, and it checks the IPC output
 * first. getMode and getShowChannel both branch on that choice. equals compares entries by channle
 * and by the display text, so it reads localized strings through MyApplication.
 */
package com.megvii.cubelive.model.xmlconfig;

import android.text.TextUtils;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.LogUtil;

import java.util.List;

/**
 * 报警联动通道配置 xml
 */
public class LinkCtrlInfo {

    private LinkControlListBean linkControlList;

    public LinkCtrlInfo(LinkControlListBean linkControlList) {
        this.linkControlList = linkControlList;
    }

    public LinkControlListBean getLinkControlList() {
        return linkControlList;
    }

    public void setLinkControlList(LinkControlListBean linkControlList) {
        this.linkControlList = linkControlList;
    }

    public static class LinkControlListBean {
        /**
         * The list reference is stored as passed, not copied, so the holder and the caller share
         * it and may both change it.
         */
        private List<PassLinkChannelBean> passLinkChannel;

        public LinkControlListBean(List<PassLinkChannelBean> passLinkChannel) {
            this.passLinkChannel = passLinkChannel;
        }

        public List<PassLinkChannelBean> getPassLinkChannel() {
            return passLinkChannel;
        }

        public void setPassLinkChannel(List<PassLinkChannelBean> passLinkChannel) {
            this.passLinkChannel = passLinkChannel;
        }

        public static class PassLinkChannelBean {

            /**
             * channle : 通道
             * <p>
             * ipcAudio : {"id":""} 音频开关联动
             * ipcLight : {"id":""} 灯光开关联动
             * ipcSensorOut : {"id":"","mode":""}
             * nvrSensorOut : {"id":"","mode":""}
             */

            private String channle;
            /**
             * A null object or an object with a null id both mean that no output of this kind is
             * configured.
             */
            private IpcSensorOutBean ipcSensorOut;
            private NvrSensorOutBean nvrSensorOut;
            /**
             * The constructor does not set ipcAudio or ipcLight, so both stay null until their
             * setters are called.
             */
            private IpcAudioBean ipcAudio;
            private IpcLightBean ipcLight;

            public PassLinkChannelBean(String channle, IpcSensorOutBean ipcSensorOut, NvrSensorOutBean nvrSensorOut) {
                this.channle = channle;
                this.ipcSensorOut = ipcSensorOut;
                this.nvrSensorOut = nvrSensorOut;
            }

            public String getChannle() {
                return channle;
            }

            public void setChannle(String channle) {
                this.channle = channle;
            }

            public IpcSensorOutBean getIpcSensorOut() {
                return ipcSensorOut;
            }

            public void setIpcSensorOut(IpcSensorOutBean ipcSensorOut) {
                this.ipcSensorOut = ipcSensorOut;
            }

            public NvrSensorOutBean getNvrSensorOut() {
                return nvrSensorOut;
            }

            public void setNvrSensorOut(NvrSensorOutBean nvrSensorOut) {
                this.nvrSensorOut = nvrSensorOut;
            }

            public IpcAudioBean getIpcAudio() {
                return ipcAudio;
            }

            public void setIpcAudio(IpcAudioBean ipcAudio) {
                this.ipcAudio = ipcAudio;
            }

            public IpcLightBean getIpcLight() {
                return ipcLight;
            }

            public void setIpcLight(IpcLightBean ipcLight) {
                this.ipcLight = ipcLight;
            }

            /**
             * True only when an IPC output exists and its id is non-null. An empty-string id still
             * counts as present.
             */
            public boolean getHasIPC(){
                if(ipcSensorOut == null){
                    return false;
                }
                return ipcSensorOut.getId()!=null;
            }

            /**
             * Same rule as getHasIPC, applied to the NVR output.
             */
            public boolean getHasNVR(){
                if(nvrSensorOut == null){
                    return false;
                }
                return nvrSensorOut.getId()!=null;
            }

            // 0: IPC 输出, 1: NVR 输出, -1: 无
            public int getIdType(){
                // The IPC output wins when both are set: with ids "1" and "2" the result is 0. Any
                // exception is reported and the method falls through to -1.
                try {
                    if (ipcSensorOut != null && ipcSensorOut.getId() != null) {
                        return 0;
                    }

                    if (nvrSensorOut != null && nvrSensorOut.getId() != null) {
                        return 1;
                    }
                }catch (Exception e){
                    LogUtil.reportException(e);
                }
                return -1;
            }

            /**
             * Returns the mode of whichever output getIdType selects, which can itself be null. It
             * returns "" when neither output has an id.
             */
            public String getMode(){
                if(getIdType()==0){
                    return getIpcSensorOut().getMode();
                } else if(getIdType()==1){
                    return getNvrSensorOut().getMode();
                }
               return "";
            }

            /**
             * For channle "2" and IPC id "1" this yields the Cam string + "2" + " " + the
             * IPC-output label + "1". It needs the MyApplication instance, and it returns "" when
             * there is no output.
             */
            public String getShowChannel(){
                if(getIdType()==0){
                    return MyApplication.getInstance().getString(R.string.Cam) + channle + " "+MyApplication.getInstance().getString(R.string.intellect_doorlimit_ipc_output)+getIpcSensorOut().getId();
                } else if(getIdType()==1){
                    return MyApplication.getInstance().getString(R.string.Cam) + channle + " "+MyApplication.getInstance().getString(R.string.intellect_doorlimit_nvr_output)+getNvrSensorOut().getId();
                }
                return "";
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof PassLinkChannelBean)) return false;

                PassLinkChannelBean bean = (PassLinkChannelBean) o;

                if (channle != null ? !channle.equals(bean.channle) : bean.channle != null)
                    return false;
                // An empty display text makes the result false, so two distinct entries without an
                // output never compare equal, even with the same channle.
                return !TextUtils.isEmpty(getShowChannel()) && getShowChannel().equals(bean.getShowChannel());

            }

            @Override
            public int hashCode() {
                // This uses only channle, which stays consistent with equals because equal entries
                // always share channle.
                return channle != null ? channle.hashCode() : 0;
            }

            public static class IpcSensorOutBean {

                /**
                 * Null means no IPC output. getIdType and getShowChannel use this id as it stands.
                 */
                private String id;
                private String mode;

                public IpcSensorOutBean(String id, String mode) {
                    this.id = id;
                    this.mode = mode;
                }

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public String getMode() {
                    return mode;
                }

                public void setMode(String mode) {
                    this.mode = mode;
                }
            }

            public static class NvrSensorOutBean {

                private String id;
                private String mode;

                public NvrSensorOutBean(String id, String mode) {
                    this.id = id;
                    this.mode = mode;
                }

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public String getMode() {
                    return mode;
                }

                public void setMode(String mode) {
                    this.mode = mode;
                }
            }

            public static class IpcAudioBean {

                /**
                 * There is no constructor, so id starts null until setId is called.
                 */
                private String id;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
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
