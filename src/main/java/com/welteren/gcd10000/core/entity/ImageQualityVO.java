/*
 * Image quality of one channel, as the RET_GET_DEVICEQUALITY broadcast carries it under
 * "imageQuality". The video part holds the quality level as text (0 to 6).
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class ImageQualityVO implements Serializable {

    private Video video;

    public ImageQualityVO(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }

    public static class Video implements Serializable {

        private String quality;

        public Video(String quality) {
            this.quality = quality;
        }

        public String getQuality() {
            return quality;
        }
    }
}
