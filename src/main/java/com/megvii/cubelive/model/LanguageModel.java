/*
 * Pairs a language string with whether it is the checked choice.
 */
package com.megvii.cubelive.model;

import java.io.Serializable;

public class LanguageModel implements Serializable {

    private String languageStr;
    private boolean isCheck;

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getLanguageStr() {
        return languageStr;
    }

    public void setLanguageStr(String languageStr) {
        this.languageStr = languageStr;
    }

    public LanguageModel(String languageStr, boolean isCheck) {
        this.languageStr = languageStr;
        this.isCheck = isCheck;
    }


    /**
     * Leaves languageStr null and isCheck false until the setters run.
     */
    public LanguageModel() {
    }
}
