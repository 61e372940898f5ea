/*
 * Small null-tolerant helpers: an emptiness test, a predicate filter that builds a new list, and
 * an insert for two-level string maps.
 */
package com.megvii.cubelive.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 集合操作相关的辅助工具类
 */

public final class CollectionUtils {

  /**
   * 判断集合是否为空；被判断的集合为null或没有元素时返回true;
   * @param list
   * @param <T>
   * @return
   */
  public static <T> boolean isEmpty(List<T> list) {
    return list == null || list.size() == 0;
  }

  /**
   * 对原始的集合进行过滤,返回过滤后的新列表,原列表不发生变化
   * @param rawList  原始数据集
   * @param predicate 过滤操作
   * @param <T>     原始直集合元素的类型
   * @return
   */
  public static <T> List<T> filter(List<T> rawList, Predicate<T> predicate) {
    ArrayList<T> filteredList = new ArrayList<>();
    try {
      // A null list or a throwing predicate ends the loop silently; items accepted before that are
      // still returned.
      for (T t : rawList) {
        if (predicate.test(t)) {
          filteredList.add(t);
        }
      }
      // Shrinks the backing array to the number of kept items.
      filteredList.trimToSize();
    } catch (Exception e) {
    }
    return filteredList;
  }

  /**
   * 向一个嵌套Map集合中添加一个数据
   * @param map
   * @param key
   * @param innerKey
   * @param innerValue
   * @return
   */
  public static boolean putNestedValue(Map<String, Map<Integer, String>> map, String key,
      Integer innerKey, String innerValue) {
    try {
      if (map == null || TextUtils.isEmpty(key)) {
        return false;
      }
      // The inner map is created before the value check, so an invalid inner key or value still
      // leaves an empty entry. Example: putNestedValue(m, "a", null, "x") returns false but leaves
      // m holding "a" with an empty map.
      if (!map.containsKey(key)) {
        map.put(key, new HashMap<>());
      }
      if (innerKey == null || TextUtils.isEmpty(innerValue)) {
        return false;
      }
      map.get(key).put(innerKey, innerValue);
      return true;
    } catch (Exception ex) {
      // Also covers maps that reject writes.
      return false;
    }
  }
}
