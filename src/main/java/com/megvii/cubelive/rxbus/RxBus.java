/*
 * Keyed event bus. observe appends a new PublishSubject to the list kept under the key and returns it.
 * post calls onNext with the content on every object under that key. unregister removes one object
 * and drops the key once its list is empty. The singleton is created under the class lock; the map
 * is concurrent, but each per-key list is a plain ArrayList.
 */
package com.megvii.cubelive.rxbus;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import com.megvii.cubelive.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RxBus {
    private static final String TAG = "a";

    private static RxBus instance;// 单例

    private ConcurrentHashMap<Object, List<Subject>> subjectMap =
            new ConcurrentHashMap<Object, List<Subject>>();

    private RxBus() {}

    public static synchronized RxBus getInstance() {
        if (null == instance) {
            instance = new RxBus();
        }
        return instance;
    }

    public <T> Observable<T> observe(@NonNull Object key, @NonNull Class<T> clazz) {
        List<Subject> subjectList = subjectMap.get(key);
        if (null == subjectList) {
            subjectList = new ArrayList<Subject>();
            subjectMap.put(key, subjectList);
        }

        PublishSubject<T> subject = PublishSubject.create();
        subjectList.add(subject);
        return subject;
    }

    public void unregister(@NonNull Object key, @NonNull Observable sub) {
        List<Subject> subjectList = subjectMap.get(key);
        if (null != subjectList) {
            // The key is removed only after its last registration goes, so a later post to it
            // finds nothing and does nothing.
            subjectList.remove((Subject) sub);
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
            List<Subject> subjectList = subjectMap.get(key);
            if (!isNullOrEmpty(subjectList)) {
                // An exception from one onNext stops delivery to the rest of the list; the catch
                // below only reports it.
                for (Subject sub : subjectList) {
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
