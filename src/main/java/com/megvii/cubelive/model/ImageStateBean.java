/*
 * Carries one image path together with whether that image is currently selected.
 */
package com.megvii.cubelive.model;

import java.io.Serializable;

public class ImageStateBean implements Serializable {

    public ImageStateBean(String imagePath, boolean isSelected) {
        this.imagePath = imagePath;
        this.isSelected = isSelected;
    }

    public String imagePath;
    public boolean isSelected;
}
