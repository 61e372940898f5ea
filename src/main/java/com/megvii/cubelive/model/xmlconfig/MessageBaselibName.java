/*
 * Device reply to the face library info request of an alarm message, read from XML through
 * JsonUtil.parseXml: the FDLibraryInfo root holds the library's name. A reply with another root
 * leaves FDLibraryInfo null.
 */
package com.megvii.cubelive.model.xmlconfig;

public class MessageBaselibName {

    private FDLibraryInfoBean FDLibraryInfo;

    public FDLibraryInfoBean getFDLibraryInfo() {
        return FDLibraryInfo;
    }

    public static class FDLibraryInfoBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
