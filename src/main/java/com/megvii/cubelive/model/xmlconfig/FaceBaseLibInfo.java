/*
 * Holds a list of face libraries, each with an id, name, description, quality and picture, modeled
 * and unmodeled counts kept as strings. The outer object wraps an FDLibraryListBean, which wraps
 * the list, and all three levels are built through constructors. getFDLAllPictruNumber walks that
 * list and sums the picture counts into one int.
 */
package com.megvii.cubelive.model.xmlconfig;

import com.megvii.cubelive.util.LogUtil;

import java.util.List;

/**
 * 人脸库数据列表
 */

public class FaceBaseLibInfo {
    /**
     * Parses each library's pictureNumber with Integer.valueOf and adds it up, so "12" and "30"
     * give 42. Any exception is caught, reported through LogUtil, and the sum so far is returned.
     * A null FDLibraryList gives 0, and "12", "x", "30" gives 12 because the loop stops at the bad
     * entry. The int sum wraps silently past Integer.MAX_VALUE.
     */
    public int getFDLAllPictruNumber() {
        int allPictruNumber = 0;
        try {
            // A null or empty library list skips the loop, so the result stays 0.
            if (FDLibraryList.getFDLibraryInfo() != null && FDLibraryList.getFDLibraryInfo().size() > 0) {
                for (FDLibraryListBean.FDLibraryInfoBean fdLibraryInfoBean : FDLibraryList.getFDLibraryInfo()) {
                    int i = Integer.valueOf(fdLibraryInfoBean.getPictureNumber());
                    allPictruNumber += i;
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }

        return allPictruNumber;
    }

    private FDLibraryListBean FDLibraryList;

    public FaceBaseLibInfo(FDLibraryListBean FDLibraryList) {
        this.FDLibraryList = FDLibraryList;
    }

    public FDLibraryListBean getFDLibraryList() {
        return FDLibraryList;
    }

    public void setFDLibraryList(FDLibraryListBean FDLibraryList) {
        this.FDLibraryList = FDLibraryList;
    }

    public static class FDLibraryListBean {
        private List<FDLibraryInfoBean> FDLibraryInfo;

        /**
         * Keeps the given list itself, not a copy.
         */
        public FDLibraryListBean(List<FDLibraryInfoBean> FDLibraryInfo) {
            this.FDLibraryInfo = FDLibraryInfo;
        }

        public List<FDLibraryInfoBean> getFDLibraryInfo() {
            return FDLibraryInfo;
        }

        public void setFDLibraryInfo(List<FDLibraryInfoBean> FDLibraryInfo) {
            this.FDLibraryInfo = FDLibraryInfo;
        }

        public static class FDLibraryInfoBean {

            private String pictureNumber;
            private String name;
            private String modeledNumber;
            private String unmodeledNumber;
            private String describe;
            private String id;
            private String quality;

            /**
             * The argument order differs from the field order: id, pictureNumber, modeledNumber,
             * unmodeledNumber, name, describe, quality. All are strings, so swapped arguments
             * compile without any error.
             */
            public FDLibraryInfoBean(String id,String pictureNumber,String modeledNumber,String unmodeledNumber,String name,String describe,String quality) {
                this.id=id;
                this.pictureNumber = pictureNumber;
                this.modeledNumber = modeledNumber;
                this.unmodeledNumber = unmodeledNumber;
                this.name = name;
                this.describe = describe;
                this.quality = quality;
            }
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
