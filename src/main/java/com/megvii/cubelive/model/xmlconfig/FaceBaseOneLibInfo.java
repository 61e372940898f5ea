/*
 * Same layered shape as the multi-library holder, but for a single face library: the outer object
 * holds an FDLibraryListBean whose FDLibraryInfo is one FDLibraryInfoBean rather than a list. No
 * constructors are declared, so every level is built through setters and stays null until set.
 * Counts are kept as strings and must be parsed by callers.
 */
package com.megvii.cubelive.model.xmlconfig;

/**
 * 单个人脸库信息
 */

public class FaceBaseOneLibInfo {

    private FDLibraryListBean FDLibraryList;

    public FDLibraryListBean getFDLibraryList() {
        return FDLibraryList;
    }

    public void setFDLibraryList(FDLibraryListBean FDLibraryList) {
        this.FDLibraryList = FDLibraryList;
    }

    public static class FDLibraryListBean {

        private FDLibraryInfoBean FDLibraryInfo;

        public FDLibraryInfoBean getFDLibraryInfo() {
            return FDLibraryInfo;
        }

        public void setFDLibraryInfo(FDLibraryInfoBean FDLibraryInfo) {
            this.FDLibraryInfo = FDLibraryInfo;
        }

        /**
         * Has the same fields as the list version's entry type but is a separate class. Values
         * must therefore be moved across field by field; neither type can be assigned to the
         * other.
         */
        public static class FDLibraryInfoBean {
            private String describe;
            private String id;
            private String modeledNumber;
            private String name;
            private String pictureNumber;
            private String quality;
            private String unmodeledNumber;

            public String getDescribe() {
                return describe;
            }

            public String getId() {
                return id;
            }

            public String getModeledNumber() {
                return modeledNumber;
            }

            public String getName() {
                return name;
            }

            public String getPictureNumber() {
                return pictureNumber;
            }

            public String getQuality() {
                return quality;
            }

            public String getUnmodeledNumber() {
                return unmodeledNumber;
            }

            public void setDescribe(String describe) {
                this.describe = describe;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setModeledNumber(String modeledNumber) {
                this.modeledNumber = modeledNumber;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPictureNumber(String pictureNumber) {
                this.pictureNumber = pictureNumber;
            }

            public void setQuality(String quality) {
                this.quality = quality;
            }

            public void setUnmodeledNumber(String unmodeledNumber) {
                this.unmodeledNumber = unmodeledNumber;
            }
        }
    }
}
