/*
 * Carries one image path together with whether that image is currently selected.
 */
package com.megvii.cubelive.model;

public class ImageStateBean {

    public ImageStateBean(String imagePath, boolean isSelected) {
        this.imagePath = imagePath;
        this.isSelected = isSelected;
    }

    public String imagePath;
    public boolean isSelected;
}
