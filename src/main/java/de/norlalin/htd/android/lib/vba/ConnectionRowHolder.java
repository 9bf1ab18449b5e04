/*
 * Groups the views of one connection list row together with the adapter of that list; the adapter
 * is fixed in the constructor, while every view field is null until code in the package assigns
 * it.
 */
package de.norlalin.htd.android.lib.vba;

import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one row of the connection legs list.
 */
class ConnectionRowHolder {
    final ArrayAdapter adapter;
    ImageView icon;
    TextView startTime;
    TextView startTimeDiff;
    TextView from;
    TextView arrivalTime;
    TextView arrivalTimeDiff;
    TextView destination;
    ImageView infoIcon;
    TextView info;
    TextView type;
    TextView direction;
    ImageView dirIcon;
    ImageView mapIcon;
    ImageView liveIcon;

    ConnectionRowHolder(ArrayAdapter adapter) {
        this.adapter = adapter;
    }
}
