/*
 * Holds an account, URL and username, with no accessors or constructor.
 */
package com.welteren.gcd10000.core.entity;

/**
 * obs本地登录对象
 */
public class ObsLocalObj {

    private String account;
    private String url;
    private String username;
}
