/*
 * Remembers the last reported value for each device serial and channel in a static two-level map,
 * so callers can tell whether a new report differs from the last one.
 */
package com.megvii.cubelive.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 按摄像机在线状态的实时查询结果,缓存已使用映射的key-value键值对
 * 1.当某个摄像机的状态发生变化时候,对其进行更新
 * 2.哪些摄像机的状态未变化
 */

public class ChannelStateCache {

  private static Map<String, Map<Integer, String>> cache;

  /***
   *
   * @param sn   摄像机的序列号
   * @param channel  摄像机的通道
   * @param onlineState  实时查询结果
   * @return 若摄像机的在线状态发生了变化,返回true。  或者摄像机状态未变化但sn,channel对应的缓存条目不存在，
   * 否则返回false
   */
  public static boolean putIfChanged(String sn, int channel, String onlineState) {
    try {
      if (cache != null && cache.containsKey(sn)) {
        //在缓存中存在该(设备序列号-通道-在线状态)对应的映射,且value6未发生变化，直接返回false
        if (onlineState.equals(cache.get(sn).get(channel))) {
          return false;
        }
      }
      put(sn, channel, onlineState);
      return true;
    } catch (Exception e) {

    }
    return false;
  }

  private static void put(String sn, int channel, String onlineState) {
    // An empty serial is not stored, yet putIfChanged still returns true.
    if (TextUtils.isEmpty(sn)) {
      return;
    }
    if (cache == null) {
      cache = new HashMap<>();
    }
    // Reuses the existing inner map, so other channels of the same serial keep their values.
    Map<Integer, String> channelInfo = new HashMap<>();
    if (cache.containsKey(sn)) {
      channelInfo = cache.get(sn);
    }
    channelInfo.put(channel, onlineState);
    cache.put(sn, channelInfo);
  }
}
