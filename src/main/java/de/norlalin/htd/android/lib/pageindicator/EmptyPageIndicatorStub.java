/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package de.norlalin.htd.android.lib.pageindicator;

class EmptyPageIndicatorStub {
}
