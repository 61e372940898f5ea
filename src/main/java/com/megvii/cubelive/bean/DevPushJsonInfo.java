/*
 * Maps a push message to fields that mirror DevPushInfo. Here custom_content is an object, not a
 * JSON string. Its nested CustomContentBean carries only a payload string. It is a separate type
 * from the top-level CustomContentBean that DevPushInfo parses. The two should not be mixed when
 * converting between the classes.
 */
package com.megvii.cubelive.bean;

/**
 * @description 推送信息返回的类信息
 */
public class DevPushJsonInfo {

    private int builder_id;
    private String ring_raw;
    private String title;
    private String content;
    private CustomContentBean custom_content;

    public int getBuilder_id() {
        return builder_id;
    }

    public void setBuilder_id(int builder_id) {
        this.builder_id = builder_id;
    }

    public String getRing_raw() {
        return ring_raw;
    }

    public void setRing_raw(String ring_raw) {
        this.ring_raw = ring_raw;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public CustomContentBean getCustom_content() {
        return custom_content;
    }

    public void setCustom_content(CustomContentBean custom_content) {
        this.custom_content = custom_content;
    }

    public static class CustomContentBean {

        private String payload;

        public String getPayload() {
            return payload;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }
    }
}
