/*
 * Stand-in for zxing-android-embedded's Size, used by the in-repo preview scaling strategy
 * (com.journeyapps.barcodescanner.camera.PreviewScalingStrategy): a width and a height.
 */
package com.journeyapps.barcodescanner;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
