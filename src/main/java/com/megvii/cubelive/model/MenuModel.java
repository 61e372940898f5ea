/*
 * One row of the side menu: its title and the drawable resource id of its icon.
 */
package com.megvii.cubelive.model;

public class MenuModel {
    private String title;
    private int icon;

    public MenuModel(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
