/*
 * Turns a map into PopupItems, one per key, each holding the key and its value cast to String.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PopupItems {


    public static List fromMap(Map map) {
        List<PopupItem> items = new ArrayList<>();
        for (Object key : map.keySet()) {
            // Items follow the map's key iteration order. A key or value that is not a String
            // throws ClassCastException.
            items.add(new PopupItem((String) key, (String) map.get(key)));
        }
        return items;
    }
}
