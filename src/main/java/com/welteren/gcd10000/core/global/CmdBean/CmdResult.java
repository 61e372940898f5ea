/*
 * Generic wrapper whose one nameValuePairs field holds the typed T content of a command reply's
 * outer layer.
 */
package com.welteren.gcd10000.core.global.CmdBean;

/**
 * 所有指令返回的第一层解析
 */
public class CmdResult<T> {
    private T nameValuePairs;

    public T getNameValuePairs() {
        return nameValuePairs;
    }

    public void setNameValuePairs(T nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }
}
