/*
 * Builds raw request-line strings for talking to a device over HTTP, each one a method followed by
 * a path. Most already end with headerTerminator, so they form a complete header block as they
 * stand. Paths containing %s are templates that must be filled with String.format before sending.
 */
package com.megvii.cubelive.constants;

/**
 * 这个类包含了client模拟出来的http请求。
 *
 */
public class HttpRequestTemplates {
    // 用来表示请求头结束的标志
    public static final String headerTerminator = "\r\n\r\n";

    // 查询中控屏联动控制的请求
    public static final String getLinkControlRequest = "GET " + "/ISAPI/AIScreen/linkControl" + headerTerminator;
    public static final String putLinkControlRequest = "PUT " + "/ISAPI/AIScreen/linkControl" + headerTerminator;
    public static final String linkControlPath = "/ISAPI/AIScreen/linkControl";
    // 获取所有底库的请求
    public static final String getLibraryRequest = "GET " + "/ISAPI/VCA/library" + headerTerminator;

    /**
     * This template and several below (getSdkStatusRequest, getDeviceCapRequest,
     * getDeviceCapChannelRequest, getSnapshotRequest) lack headerTerminator, so the caller must
     * add any headers and the closing blank line itself.
     */
    public static final String postLibraryPictureRequest = "POST " + "/ISAPI/VCA/library/%s/picture";
    public static final String libraryPathPrefix = "/ISAPI/VCA/library/";
    /**
     * Takes two %s arguments in order: the first fills the segment after library and the second
     * the segment after picture.
     */
    public static final String getLibraryPictureInfoRequest = "GET " + "/ISAPI/VCA/library/%s/picture/%s/info" + headerTerminator;
    // 查询某个底库信息的请求
    public static final String getLibraryByIdRequest = "GET " + "/ISAPI/VCA/library/%s" + headerTerminator;

    // 获取语音场景信息的请求
    public static final String getAudioScenesRequest = "GET " + "/Audio/Scenes" + headerTerminator;
    public static final String audioFileUploadPath = "/Audio/FileUpload";
    public static final String postAudioFileUploadRequest = "POST " + audioFileUploadPath + headerTerminator;

    // 设备信息请求
    public static final String getDeviceInfoRequest = "GET " + "/ISAPI/System/deviceInfo" + headerTerminator;
    public static final String getLegacyDeviceInfoRequest = "GET " + "/System/DeviceInfo" + headerTerminator;
    public static final String getSdkStatusRequest = "GET " + "/MVSDK/status";

    // 通道状态信息请求
    public static final String getInputChannelsStatusRequest = "GET " + "/ISAPI/ContentMgmt/InputProxy/channels/status" + headerTerminator;
    public static final String inputChannelsStatusPath = "/ISAPI/ContentMgmt/InputProxy/channels/status";
    public static final String getDeviceCapRequest = "GET " + "/System/DeviceCap";
    public static final String deviceLabel = "Device";

    // 获取设备截图
    public static final String getSnapshotRequest = "GET /Snapshot/1/1/RemoteImageCaptureV2?ImageFormat=jpg HTTP/1.1";
    public static final String getDeviceCapChannelRequest = "GET " + "/System/DeviceCap/1";
}
