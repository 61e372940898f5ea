/*
 * Groups the images that share one imageTimes value, each with its own selection state.
 */
package com.megvii.cubelive.model;

import java.io.Serializable;
import java.util.List;

public class ImageBean implements Serializable {
    public String  imageTimes;
    public List<ImageStateBean> imageStateBeanLists;

    public ImageBean(String imageTimes, List<ImageStateBean> imageStateBeanLists) {
        this.imageTimes = imageTimes;
        this.imageStateBeanLists = imageStateBeanLists;
    }
}
