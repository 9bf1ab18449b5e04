package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.idling.IdlingProvider;

// Verzögert ausgeführte Regionssuche nach einer Texteingabe
class DelayedSearch implements Runnable {
    private final RegionSelectFragment fragment;
    private final String search;
    private final IdlingProvider idlingProvider;

    DelayedSearch(RegionSelectFragment fragment, String s, IdlingProvider idlingProvider) {
        this.fragment = fragment;
        this.search = s;
        this.idlingProvider = idlingProvider;
    }

    @Override
    public void run() {
        // Führe die Regionssuche nur aus, wenn der Suchstring mehr als 2 Zeichen enthält.
        // Ist das nicht der Fall, aber die Suchergebnisliste wird angezeigt, wird zur
        // Regionsliste zurückgekehrt
        if (fragment.isAdded()) {
            // At least 3 characters are required, so "ab" does not search but "abc" does.
            if (search.length() > 2) {
                fragment.searchRegions(search);
            } else if (fragment.showRegionList) {
                fragment.finalizeList();
                // The flag is cleared after finalizeList, so the list is rebuilt while still in
                // result mode.
                fragment.showRegionList = false;
            }
            if (idlingProvider != null && idlingProvider.getIdle() != null) {
                idlingProvider.getIdle().setIdle(true);
            }
        }
    }
}
