/*
 * Common view of groups and products, so one adapter can show both.
 */
package de.norlalin.htd.android.lib.pauswahl.adapter;

/**
 * A row of the product lists: title, optional icon name and optional colour ("#rrggbb").
 */
public interface DisplayItem {

    String getTitle();

    String getIcon();

    String getColor();
}
