/*
 * Pairs two int resource ids, one for a name and one for an icon, fixed at construction and with
 * no setters.
 */
package com.ralnomex.talk24.model;

public class MenuItem {
    private int nameResource;
    private int iconResource;

    public MenuItem(int nameResource, int iconResource) {
        this.nameResource = nameResource;
        this.iconResource = iconResource;
    }

    public int getIconResource() {
        return iconResource;
    }

    public int getNameResource() {
        return nameResource;
    }
}
