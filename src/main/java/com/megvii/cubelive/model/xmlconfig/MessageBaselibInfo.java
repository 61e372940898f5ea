/*
 * Device reply to the face picture info request of an alarm message, read from XML through
 * JsonUtil.parseXml: the PictureInfo root holds the person's name, sex and birth date. A reply
 * with another root leaves PictureInfo null.
 */
package com.megvii.cubelive.model.xmlconfig;

public class MessageBaselibInfo {

    private PictureInfoBean PictureInfo;

    public PictureInfoBean getPictureInfo() {
        return PictureInfo;
    }

    public static class PictureInfoBean {
        private String name;
        private String sex;
        private String bornTime;

        public String getName() {
            return name;
        }

        public String getSex() {
            return sex;
        }

        public String getBornTime() {
            return bornTime;
        }
    }
}
