/*
 * Read-only contract for one list entry: a name, a description and extra info.
 */
package de.norlalin.htd.android.lib.pauswahl.adapter;

/**
 * A choosable ticket parameter as the wizard's lists show it.
 */
public interface ProductItem {

    String getName();

    String getDescription();

    String getExtraInfo();
}
