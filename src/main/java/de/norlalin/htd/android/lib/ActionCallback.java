/*
 * Declares a single no-argument action that classes in this package can run.
 */
package de.norlalin.htd.android.lib;

interface ActionCallback {

    void run();
}
