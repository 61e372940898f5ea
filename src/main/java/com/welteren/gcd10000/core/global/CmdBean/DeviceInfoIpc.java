/*
 * Mirrors a device-information reply as nested beans. DeviceInfoIpc holds one DeviceInfoBean with
 * device-wide strings such as name, serial number, version strings and channel counts. That bean
 * also holds one sub-bean per feature section: SmartAVCList, CAY_AF, AF, DL, people_track,
 * face_recognition, face_snapshot, RTMP, ai_stick and one more snapshot section. Every value,
 * counts and flags included, is a String, and every field stays null until its setter runs, so
 * readers must null-check each level. Getters and setters read and write fields directly, with no
 * conversion or validation.
 */
package com.welteren.gcd10000.core.global.CmdBean;

import com.google.gson.annotations.SerializedName;

public class DeviceInfoIpc {


    /**
     * The single top-level entry; on a fresh instance, getDeviceInfo().getDeviceName() throws
     * NullPointerException.
     */
    private DeviceInfoBean DeviceInfo;

    public DeviceInfoBean getDeviceInfo() {
        return DeviceInfo;
    }

    public void setDeviceInfo(DeviceInfoBean DeviceInfo) {
        this.DeviceInfo = DeviceInfo;
    }

    /**
     * Static nested, so it can be built without a DeviceInfoIpc instance; its feature sub-beans
     * are static as well and share no state with the enclosing object.
     */
    public static class DeviceInfoBean {

        /**
         * Version is the only field here that carries the annotation with the argument "-Version";
         * each nested bean repeats this on its own Version field.
         */
        @SerializedName("-Version")
        private String Version;
        private String DeviceName;
        /**
         * Channel counts arrive as text such as "4", and Integer.parseInt throws
         * NumberFormatException on null or non-numeric values, so guard before converting.
         */
        private String VideoInputChannels;
        private String AudioChannels;
        private String AlarmInputChannels;
        private String AlarmOutputChannels;
        /**
         * No format check is made, so the serial number is an opaque string.
         */
        private String SerialNum;
        private String BoardType;
        private String DeviceTypeName;
        private String HardWareVersion;
        /**
         * Version strings are stored verbatim, and string comparison puts "10" before "9", so a
         * numeric comparison needs the parts split and parsed.
         */
        private String SoftWareVersion;
        private String AlgorithmVersion;
        /**
         * Kept as text like the other flags, so a check must compare the exact string stored.
         */
        private String TwoWayAudio;
        /**
         * The support flag is reached as getSmartAVCList().getSmartAVC().getSupport(), and either
         * intermediate object may be null.
         */
        private SmartAVCListBean SmartAVCList;
        private String SpotOutChannels;
        /**
         * Another count kept as text, to be converted the same way as the channel counts.
         */
        private String MonitorCount;
        /**
         * These device-wide values are separate from the same-named fields inside each feature
         * bean, and setting one never changes the other.
         */
        private String ActiveStatus;
        private String IsSupportActiveCode;
        /**
         * Each feature section has its own type even where the shapes match, so a field added to
         * one section leaves the others unchanged.
         */
        private CAYAFBean CAY_AF;
        private AFBean AF;
        private DLBean DL;
        private PeopleTrackBean people_track;  // 智能追踪
        private FaceRecognitionBean face_recognition;  // 人脸库识别
        private FaceSnapshotBean face_snapshot;  // 抓人脸
        private RTMPBean RTMP;
        private AiStickBean ai_stick;
        private MegviiFaceSnapshotBean megvii_face_snapshot;

        public AFBean getAF() {
            return AF;
        }

        public String getActiveStatus() {
            return ActiveStatus;
        }

        public AiStickBean getAi_stick() {
            return ai_stick;
        }

        public String getAlarmInputChannels() {
            return AlarmInputChannels;
        }

        public String getAlarmOutputChannels() {
            return AlarmOutputChannels;
        }

        public String getAlgorithmVersion() {
            return AlgorithmVersion;
        }

        public String getAudioChannels() {
            return AudioChannels;
        }

        public String getBoardType() {
            return BoardType;
        }

        public CAYAFBean getCAY_AF() {
            return CAY_AF;
        }

        public DLBean getDL() {
            return DL;
        }

        public String getDeviceName() {
            return DeviceName;
        }

        public String getDeviceTypeName() {
            return DeviceTypeName;
        }

        public FaceRecognitionBean getFace_recognition() {
            return face_recognition;
        }

        public FaceSnapshotBean getFace_snapshot() {
            return face_snapshot;
        }

        public String getHardWareVersion() {
            return HardWareVersion;
        }

        /**
         * Returns only the device-wide value; feature-level values come from each sub-bean's own
         * getter.
         */
        public String getIsSupportActiveCode() {
            return IsSupportActiveCode;
        }

        public MegviiFaceSnapshotBean getMegvii_face_snapshot() {
            return megvii_face_snapshot;
        }

        public String getMonitorCount() {
            return MonitorCount;
        }

        public PeopleTrackBean getPeople_track() {
            return people_track;
        }

        public RTMPBean getRTMP() {
            return RTMP;
        }

        public String getSerialNum() {
            return SerialNum;
        }

        public SmartAVCListBean getSmartAVCList() {
            return SmartAVCList;
        }

        public String getSoftWareVersion() {
            return SoftWareVersion;
        }

        public String getSpotOutChannels() {
            return SpotOutChannels;
        }

        public String getTwoWayAudio() {
            return TwoWayAudio;
        }

        /**
         * Returns the annotated Version field, not SoftWareVersion, HardWareVersion or
         * AlgorithmVersion.
         */
        public String getVersion() {
            return Version;
        }

        public String getVideoInputChannels() {
            return VideoInputChannels;
        }

        public void setAF(AFBean AF) {
            this.AF = AF;
        }

        /**
         * Setters for upper-case fields assign without this because the parameter differs in case.
         * Renaming a parameter to match its field would make the line assign the parameter to
         * itself and leave the field unchanged, and this holds for every such setter in this file.
         */
        public void setActiveStatus(String activeStatus) {
            ActiveStatus = activeStatus;
        }

        public void setAi_stick(AiStickBean ai_stick) {
            this.ai_stick = ai_stick;
        }

        public void setAlarmInputChannels(String alarmInputChannels) {
            AlarmInputChannels = alarmInputChannels;
        }

        public void setAlarmOutputChannels(String alarmOutputChannels) {
            AlarmOutputChannels = alarmOutputChannels;
        }

        public void setAlgorithmVersion(String algorithmVersion) {
            AlgorithmVersion = algorithmVersion;
        }

        public void setAudioChannels(String audioChannels) {
            AudioChannels = audioChannels;
        }

        public void setBoardType(String boardType) {
            BoardType = boardType;
        }

        public void setCAY_AF(CAYAFBean CAY_AF) {
            this.CAY_AF = CAY_AF;
        }

        public void setDL(DLBean DL) {
            this.DL = DL;
        }

        public void setDeviceName(String deviceName) {
            DeviceName = deviceName;
        }

        public void setDeviceTypeName(String deviceTypeName) {
            DeviceTypeName = deviceTypeName;
        }

        public void setFace_recognition(FaceRecognitionBean face_recognition) {
            this.face_recognition = face_recognition;
        }

        public void setFace_snapshot(FaceSnapshotBean face_snapshot) {
            this.face_snapshot = face_snapshot;
        }

        public void setHardWareVersion(String hardWareVersion) {
            HardWareVersion = hardWareVersion;
        }

        public void setIsSupportActiveCode(String isSupportActiveCode) {
            IsSupportActiveCode = isSupportActiveCode;
        }

        public void setMegvii_face_snapshot(MegviiFaceSnapshotBean megvii_face_snapshot) {
            this.megvii_face_snapshot = megvii_face_snapshot;
        }

        public void setMonitorCount(String monitorCount) {
            MonitorCount = monitorCount;
        }

        public void setPeople_track(PeopleTrackBean people_track) {
            this.people_track = people_track;
        }

        /**
         * When the parameter has the field's exact name, this is required; without it the
         * parameter would be assigned to itself.
         */
        public void setRTMP(RTMPBean RTMP) {
            this.RTMP = RTMP;
        }

        public void setSerialNum(String serialNum) {
            SerialNum = serialNum;
        }

        /**
         * Stores the reference it is given, so later changes to that SmartAVCListBean show through
         * this bean.
         */
        public void setSmartAVCList(SmartAVCListBean smartAVCList) {
            SmartAVCList = smartAVCList;
        }

        public void setSoftWareVersion(String softWareVersion) {
            SoftWareVersion = softWareVersion;
        }

        public void setSpotOutChannels(String spotOutChannels) {
            SpotOutChannels = spotOutChannels;
        }

        public void setTwoWayAudio(String twoWayAudio) {
            TwoWayAudio = twoWayAudio;
        }

        public void setVersion(String version) {
            Version = version;
        }

        public void setVideoInputChannels(String videoInputChannels) {
            VideoInputChannels = videoInputChannels;
        }


        /**
         * Four strings: the shared Version, ActiveStatus and IsSupportActiveCode plus
         * ActiveFunction, the same shape as FaceRecognitionBean, DLBean and AFBean.
         */
        public static class MegviiFaceSnapshotBean {

            @SerializedName("-Version")
            private String Version;
            private String ActiveStatus;
            private String IsSupportActiveCode;
            /**
             * ActiveFunction exists only in the four-field beans; the three-field ones have no
             * such getter, so code reading it must know the concrete type.
             */
            private String ActiveFunction;

            public String getActiveFunction() {
                return ActiveFunction;
            }

            public String getActiveStatus() {
                return ActiveStatus;
            }

            public String getIsSupportActiveCode() {
                return IsSupportActiveCode;
            }

            public String getVersion() {
                return Version;
            }

            public void setActiveFunction(String activeFunction) {
                ActiveFunction = activeFunction;
            }

            public void setActiveStatus(String activeStatus) {
                ActiveStatus = activeStatus;
            }

            public void setIsSupportActiveCode(String isSupportActiveCode) {
                IsSupportActiveCode = isSupportActiveCode;
            }

            public void setVersion(String version) {
                Version = version;
            }
        }

        /**
         * Three strings, Version, ActiveStatus and IsSupportActiveCode, the shape shared with
         * PeopleTrackBean, FaceSnapshotBean, CAYAFBean and RTMPBean.
         */
        public static class AiStickBean {

            @SerializedName("-Version")
            private String Version;
            private String ActiveStatus;
            private String IsSupportActiveCode;

            public String getActiveStatus() {
                return ActiveStatus;
            }

            public String getIsSupportActiveCode() {
                return IsSupportActiveCode;
            }

            public String getVersion() {
                return Version;
            }

            public void setActiveStatus(String activeStatus) {
                ActiveStatus = activeStatus;
            }

            public void setIsSupportActiveCode(String isSupportActiveCode) {
                IsSupportActiveCode = isSupportActiveCode;
            }

            public void setVersion(String version) {
                Version = version;
            }
        }

        /**
         * Held in the people_track field, with the same three fields as AiStickBean.
         */
        public static class PeopleTrackBean {

            @SerializedName("-Version")
            private String Version;
            private String ActiveStatus;
            private String IsSupportActiveCode;

            public String getActiveStatus() {
                return ActiveStatus;
            }

            public String getIsSupportActiveCode() {
                return IsSupportActiveCode;
            }

            public String getVersion() {
                return Version;
            }

            public void setActiveStatus(String activeStatus) {
                ActiveStatus = activeStatus;
            }

            public void setIsSupportActiveCode(String isSupportActiveCode) {
                IsSupportActiveCode = isSupportActiveCode;
            }

            public void setVersion(String version) {
                Version = version;
            }
        }

        /**
         * Held in face_recognition; it has ActiveFunction in addition to the three shared fields.
         */
        public static class FaceRecognitionBean {

            @SerializedName("-Version")
            private String Version;
            private String ActiveStatus;
            private String IsSupportActiveCode;
            private String ActiveFunction;

            public String getActiveFunction() {
                return ActiveFunction;
            }

            public String getActiveStatus() {
                return ActiveStatus;
            }

            public String getIsSupportActiveCode() {
                return IsSupportActiveCode;
            }

            public String getVersion() {
                return Version;
            }

            public void setActiveFunction(String activeFunction) {
                ActiveFunction = activeFunction;
            }

            public void setActiveStatus(String activeStatus) {
                ActiveStatus = activeStatus;
            }

            public void setIsSupportActiveCode(String isSupportActiveCode) {
                IsSupportActiveCode = isSupportActiveCode;
            }

            public void setVersion(String version) {
                Version = version;
            }
        }

        /**
         * Held in face_snapshot; it has three fields and no ActiveFunction.
         */
        public static class FaceSnapshotBean {

            @SerializedName("-Version")
            private String Version;
            private String ActiveStatus;
            private String IsSupportActiveCode;

            public String getActiveStatus() {
                return ActiveStatus;
            }

            public String getIsSupportActiveCode() {
                return IsSupportActiveCode;
            }

            public String getVersion() {
                return Version;
            }

            public void setActiveStatus(String activeStatus) {
                ActiveStatus = activeStatus;
            }

            public void setIsSupportActiveCode(String isSupportActiveCode) {
                IsSupportActiveCode = isSupportActiveCode;
            }

            public void setVersion(String version) {
                Version = version;
            }
        }

        /**
         * Held in the DL field; it has four fields, including ActiveFunction.
         */
        public static class DLBean {

            @SerializedName("-Version")
            private String Version;
            private String ActiveStatus;
            private String IsSupportActiveCode;
            private String ActiveFunction;

            public String getActiveFunction() {
                return ActiveFunction;
            }

            public String getActiveStatus() {
                return ActiveStatus;
            }

            public String getIsSupportActiveCode() {
                return IsSupportActiveCode;
            }

            public String getVersion() {
                return Version;
            }

            public void setActiveFunction(String activeFunction) {
                ActiveFunction = activeFunction;
            }

            public void setActiveStatus(String activeStatus) {
                ActiveStatus = activeStatus;
            }

            public void setIsSupportActiveCode(String isSupportActiveCode) {
                IsSupportActiveCode = isSupportActiveCode;
            }

            public void setVersion(String version) {
                Version = version;
            }
        }

        /**
         * Held in the CAY_AF field; it has three fields, unlike AFBean, which also has
         * ActiveFunction.
         */
        public static class CAYAFBean {

            @SerializedName("-Version")
            private String Version;
            private String ActiveStatus;
            private String IsSupportActiveCode;

            public String getActiveStatus() {
                return ActiveStatus;
            }

            public String getIsSupportActiveCode() {
                return IsSupportActiveCode;
            }

            public String getVersion() {
                return Version;
            }

            public void setActiveStatus(String activeStatus) {
                ActiveStatus = activeStatus;
            }

            public void setIsSupportActiveCode(String isSupportActiveCode) {
                IsSupportActiveCode = isSupportActiveCode;
            }

            public void setVersion(String version) {
                Version = version;
            }
        }

        /**
         * Held in the AF field; it has four fields, one more than CAYAFBean.
         */
        public static class AFBean {

            @SerializedName("-Version")
            private String Version;
            private String ActiveStatus;
            private String IsSupportActiveCode;
            private String ActiveFunction;

            public String getActiveFunction() {
                return ActiveFunction;
            }

            public String getActiveStatus() {
                return ActiveStatus;
            }

            public String getIsSupportActiveCode() {
                return IsSupportActiveCode;
            }

            public String getVersion() {
                return Version;
            }

            public void setActiveFunction(String activeFunction) {
                ActiveFunction = activeFunction;
            }

            public void setActiveStatus(String activeStatus) {
                ActiveStatus = activeStatus;
            }

            public void setIsSupportActiveCode(String isSupportActiveCode) {
                IsSupportActiveCode = isSupportActiveCode;
            }

            public void setVersion(String version) {
                Version = version;
            }
        }

        /**
         * Held in the RTMP field; it has three fields and no ActiveFunction.
         */
        public static class RTMPBean {

            @SerializedName("-Version")
            private String Version;
            private String ActiveStatus;
            private String IsSupportActiveCode;

            public String getActiveStatus() {
                return ActiveStatus;
            }

            public String getIsSupportActiveCode() {
                return IsSupportActiveCode;
            }

            public String getVersion() {
                return Version;
            }

            public void setActiveStatus(String activeStatus) {
                ActiveStatus = activeStatus;
            }

            public void setIsSupportActiveCode(String isSupportActiveCode) {
                IsSupportActiveCode = isSupportActiveCode;
            }

            public void setVersion(String version) {
                Version = version;
            }
        }


        /**
         * Unlike the other sections, it wraps another bean: besides its own Version it holds one
         * SmartAVCBean, not a collection.
         */
        public static class SmartAVCListBean {

            @SerializedName("-Version")
            private String Version;
            /**
             * Null until setSmartAVC runs, so check it before calling getSupport().
             */
            private SmartAVCBean SmartAVC;

            public SmartAVCBean getSmartAVC() {
                return SmartAVC;
            }

            public String getVersion() {
                return Version;
            }

            /**
             * Replaces the inner bean outright; passing null removes it, after which getSupport()
             * cannot be reached through this list.
             */
            public void setSmartAVC(SmartAVCBean SmartAVC) {
                this.SmartAVC = SmartAVC;
            }

            public void setVersion(String version) {
                Version = version;
            }

            /**
             * The innermost level, holding its own annotated Version and the Support string, both
             * null until set.
             */
            public static class SmartAVCBean {

                @SerializedName("-Version")
                private String Version;
                /**
                 * Support is text, not a boolean, so checks must compare the exact stored string.
                 */
                private String Support;

                public String getSupport() {
                    return Support;
                }

                public String getVersion() {
                    return Version;
                }

                public void setSupport(String support) {
                    Support = support;
                }

                public void setVersion(String version) {
                    Version = version;
                }
            }
        }
    }
}
