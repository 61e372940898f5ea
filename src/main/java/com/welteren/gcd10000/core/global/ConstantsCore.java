/*
 * Tuning values of the device core. MyApplication sets lMaxMemory and lMaxVideoBuff from the heap
 * class at start-up; LOCAL_FILE_HEAD opens every raw recording Protocol_APIs writes.
 */
package com.welteren.gcd10000.core.global;

public class ConstantsCore {

    public static long lMaxMemory = 1024 * 100L;

    public static int lMaxVideoBuff = 1024 * 640;

    public static final byte[] LOCAL_FILE_HEAD = {'W', 'R', 'E', 'C'};
}
