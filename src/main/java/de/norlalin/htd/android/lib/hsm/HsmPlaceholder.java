/*
 * An empty package-private class with no members or behavior.
 */
package de.norlalin.htd.android.lib.hsm;

class HsmPlaceholder {
}
