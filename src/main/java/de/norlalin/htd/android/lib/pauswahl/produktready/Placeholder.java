/*
 * Declares an empty package-private class with no members.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

class Placeholder {
}
