/*
 * Pairs an int icon with a title string for a list entry.
 */
package com.dranonex.dranonex;

public class ObjectListItem {

    public int icon;
    public String title;

    public ObjectListItem(int icon, String title) {
        super();
        this.icon = icon;
        this.title = title;
    }
}
