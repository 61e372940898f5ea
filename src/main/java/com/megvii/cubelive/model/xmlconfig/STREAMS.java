/*
 * A device's stream capabilities and the settings of one stream, with the XML tag names as field
 * names. capList holds one map per main-stream resolution with keys "main", "sub" and "sec";
 * codecList the codecs per stream. StreamConfig is one stream's configuration, Transport_RTSPURI
 * its RTSP address.
 */
package com.megvii.cubelive.model.xmlconfig;

import java.util.List;
import java.util.Map;

public class STREAMS {
    public List<Map<String, List<Capability>>> capList;
    public List<CodecCapability> codecList;

    public static class Capability {
        public String ID = "";
        public String ResolutionWidth = "";
        public String ResolutionHeigth = "";
        public String MaxFrameRate = "";
    }

    public static class CodecCapability {
        public String ID = "";
        public String Codec = "";
    }

    public static class StreamConfig {
        public String ID = "";
        public String StreamType = "";
        public String VideoCodecType = "";
        public String ResolutionWidth = "";
        public String ResolutionHeigth = "";
        public String FrameRate = "";
        public String BitrateType = "";
        public String Bitrate = "";
        public String FixedQuality = "";
        public String keyFrameInterval = "";
        public String Transport = "";
        public String Transport_RTSPURI = "";
    }
}
