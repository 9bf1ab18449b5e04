/*
 * Package-private class holding no fields, methods or constructors.
 */
package de.norlalin.htd.android.lib.analytics.params;

class ReservedParamsN {
}
