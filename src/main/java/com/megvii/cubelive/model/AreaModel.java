/*
 * Value holder pairing an area name and its numeric id with the array of country names that belong
 * to it.
 */
package com.megvii.cubelive.model;

public class AreaModel {
    public String area;
    public String[] country;
    public int areasId;

    public AreaModel(String area, String[] country, int areasId) {
        this.area = area;
        this.country = country;
        this.areasId = areasId;
    }
}
