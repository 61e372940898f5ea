/*
 * Models a versioned list of audio scenes. The outer holder wraps a ScenesListBean, which carries
 * a version string and a list of SceneInfoBean entries. Each entry has its own version, type,
 * enable and support values as text, plus a file name. Readers go getScenesList, then
 * getSceneInfo, then each entry's getters, and any level may be null if it was never set.
 */
package com.megvii.cubelive.model.xmlconfig;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Audio_Upload_ScenesInfo {

    private ScenesListBean ScenesList;

    public ScenesListBean getScenesList() {
        return ScenesList;
    }

    public void setScenesList(ScenesListBean ScenesList) {
        this.ScenesList = ScenesList;
    }

    public static class ScenesListBean {
        @SerializedName("-Version")
        private String Version;
        private List<SceneInfoBean> SceneInfo;

        public List<SceneInfoBean> getSceneInfo() {
            return SceneInfo;
        }

        public String getVersion() {
            return Version;
        }

        /**
         * Stores the caller's list itself rather than a copy, so later changes to that list show
         * through here.
         */
        public void setSceneInfo(List<SceneInfoBean> list) {
            this.SceneInfo = list;
        }

        public void setVersion(String Version) {
            this.Version = Version;
        }

        public static class SceneInfoBean {

            /**
             * Each scene keeps its own Version string, separate from the Version of the list that
             * contains it.
             */
            @SerializedName("-Version")
            private String Version;
            private String type;
            private String enable;
            private String support;
            private String fileName;

            public String getEnable() {
                return enable;
            }

            public String getFileName() {
                return fileName;
            }

            public String getSupport() {
                return support;
            }

            public String getType() {
                return type;
            }

            public String getVersion() {
                return Version;
            }

            public void setEnable(String enable) {
                this.enable = enable;
            }

            public void setFileName(String fileName) {
                this.fileName = fileName;
            }

            public void setSupport(String support) {
                this.support = support;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setVersion(String Version) {
                this.Version = Version;
            }
        }
    }
}
