package com.megvii.cubelive.util;

/**
 * 占位类
 */
public class Placeholder {
}
