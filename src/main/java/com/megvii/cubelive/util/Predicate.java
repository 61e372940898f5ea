/*
 * Single-method test that CollectionUtils.filter uses to keep or drop each item.
 */
package com.megvii.cubelive.util;

/**
 * 判断类型
 * @param <T>
 */

public interface Predicate<T> {
  public boolean test(T t);
}
