package com.quatator.apiclouds.videoplayer.beans;

/**
 * One danmaku (bullet comment): its text, its colour as "#RRGGBB" text and its text size in sp.
 */
public class DanmakuBean {

    private String content;
    private String color;
    private float size;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
