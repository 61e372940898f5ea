/*
 * Holds the criteria for filtering push records: a time window, a list of chosen integer types,
 * and a map from string keys to chosen integer lists. The -1 and null initializers are always
 * replaced by the constructor arguments. Those values therefore appear only when passed in or set
 * later. Lists and map are stored by reference.
 */
package com.megvii.cubelive.bean;

import java.util.List;
import java.util.Map;

public class DevPushInfoFilterInfo {

    private long startTime = -1;
    private long endTime = -1;
    private List<Integer> chooseTypeList = null;
    private Map<String, List<Integer>> chooseSouceMap = null;

    public DevPushInfoFilterInfo(long startTime, long endTime, List<Integer> chooseTypeList, Map<String, List<Integer>> chooseSouceMap) {
        super();
        this.startTime = startTime;
        this.endTime = endTime;
        this.chooseTypeList = chooseTypeList;
        this.chooseSouceMap = chooseSouceMap;
    }

    public Map<String, List<Integer>> getChooseSouceMap() {
        return chooseSouceMap;
    }

    public List<Integer> getChooseTypeList() {
        return chooseTypeList;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setChooseSouceMap(Map<String, List<Integer>> chooseSouceMap) {
        this.chooseSouceMap = chooseSouceMap;
    }

    public void setChooseTypeList(List<Integer> chooseTypeList) {
        this.chooseTypeList = chooseTypeList;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
