/*
 * Keyed event bus. observe appends a new e_2 object to the list kept under the key and returns it.
 * post calls onNext with the content on every object under that key. unregister removes one object
 * and drops the key once its list is empty. The singleton is created under the class lock; the map
 * is concurrent, but each per-key list is a plain ArrayList.
 */
package com.megvii.cubelive.rxbus;

import androidx.annotation.NonNull;

import c.a.b0;
import c.a.f1.e_2;
import c.a.f1.i;

import com.megvii.cubelive.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RxBus {
    private static final String TAG = "a";

    private static RxBus instance;// 单例

    private ConcurrentHashMap<Object, List<i>> subjectMap =
            new ConcurrentHashMap<Object, List<i>>();

    private RxBus() {}

    public static synchronized RxBus getInstance() {
        if (null == instance) {
            instance = new RxBus();
        }
        return instance;
    }

    public <T> b0<T> observe(@NonNull Object key, @NonNull Class<T> clazz) {
        List<i> subjectList = subjectMap.get(key);
        if (null == subjectList) {
            subjectList = new ArrayList<i>();
            subjectMap.put(key, subjectList);
        }

        e_2<T> subject = e_2.T();
        subjectList.add(subject);
        return subject;
    }

    public void unregister(@NonNull Object key, @NonNull b0 sub) {
        List<i> subjectList = subjectMap.get(key);
        if (null != subjectList) {
            // The key is removed only after its last registration goes, so a later post to it
            // finds nothing and does nothing.
            subjectList.remove((i) sub);
            if (isNullOrEmpty(subjectList)) {
                subjectMap.remove(key);
            }
        }
    }

    /**
     * 以类名为key，post 对象自身
     */
    public void unregisterAll(@NonNull Object who) {
        // This posts the object itself under its class name as the key; it removes nothing from
        // the map.
        post(who.getClass().getName(), who);
    }

    public void post(@NonNull Object key, @NonNull Object content) {
        try {
            List<i> subjectList = subjectMap.get(key);
            if (!isNullOrEmpty(subjectList)) {
                // An exception from one onNext stops delivery to the rest of the list; the catch
                // below only reports it.
                for (i sub : subjectList) {
                    sub.onNext(content);
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    public boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
