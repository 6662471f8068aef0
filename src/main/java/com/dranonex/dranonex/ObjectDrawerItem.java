/*
 * Pairs an int icon with a title string for a drawer entry.
 */
package com.dranonex.dranonex;

public class ObjectDrawerItem {

    public int icon;
    public String title;

    public ObjectDrawerItem(int icon, String title) {
        super();
        this.icon = icon;
        this.title = title;
    }
}
