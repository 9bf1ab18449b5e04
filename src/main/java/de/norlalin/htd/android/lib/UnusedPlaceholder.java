/*
 * Declares an empty package-private class with no fields or methods.
 */
package de.norlalin.htd.android.lib;

class UnusedPlaceholder {}
