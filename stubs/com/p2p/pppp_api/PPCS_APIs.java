/*
 * Stand-in for the CS2 PPCS P2P SDK (a native library this build does not have). Sessions are
 * opened to the in-memory cameras of StandInDeviceHost instead of the network: PPCS_Write hands the
 * bytes to the camera, PPCS_Read returns what the camera sent back, with the SDK's byte-stream
 * semantics and error codes. PPCS_LanSearch stands in for the LAN broadcast search.
 */
package com.p2p.pppp_api;

public class PPCS_APIs {

    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;
    public static final int ERROR_PPCS_MAX_SESSION = -17;

    /** Version 4.5.1.0, one byte per part. */
    public static int PPCS_GetAPIVersion() {
        return 0x04050100;
    }

    public static int PPCS_Initialize(byte[] parameter) {
        return StandInDeviceHost.get().initialize();
    }

    public static int PPCS_DeInitialize() {
        return StandInDeviceHost.get().deinitialize();
    }

    /**
     * @return a session handle (>= 0) or an ERROR_PPCS_* code
     */
    public static int PPCS_Connect(String targetId, byte enableLanSearch, int udpPort) {
        return StandInDeviceHost.get().connect(targetId);
    }

    public static int PPCS_Close(int sessionHandle) {
        return StandInDeviceHost.get().close(sessionHandle);
    }

    /**
     * @return the number of bytes written or an ERROR_PPCS_* code
     */
    public static int PPCS_Write(int sessionHandle, byte channel, byte[] dataBuf, int dataSizeToWrite) {
        return StandInDeviceHost.get().write(sessionHandle, dataBuf, dataSizeToWrite);
    }

    /**
     * Reads dataSize[0] bytes, waiting at most timeoutMs. On return dataSize[0] holds the bytes
     * actually read; ERROR_PPCS_TIME_OUT means fewer arrived in time.
     */
    public static int PPCS_Read(int sessionHandle, byte channel, byte[] dataBuf, int[] dataSize, int timeoutMs) {
        return StandInDeviceHost.get().read(sessionHandle, dataBuf, dataSize, timeoutMs);
    }

    /**
     * Answers of the cameras on the local network, one JSON text each ({"DID","ip","chum"}).
     */
    public static String[] PPCS_LanSearch(int timeoutMs) {
        return StandInDeviceHost.get().lanSearch();
    }
}
