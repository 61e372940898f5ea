/*
 * Result callbacks of device queries that answer the caller directly instead of by broadcast.
 */
package com.welteren.gcd10000.core;

import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.List;

public interface DevRetCallback {

    /**
     * Answer of DevicesManage.getRecordInfoByDay: the day's segments in time order, or onFail when
     * the device could not be asked or refused.
     */
    interface GetRecordInfoByDayListener {

        void onSuccess(List<RecordListVO> list);

        void onFail();
    }
}
