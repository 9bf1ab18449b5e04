/*
 * Declares an empty package-private class with no fields, methods or behaviour.
 */
package de.norlalin.htd.android.lib;

class TicketDetailPlaceholder {
}
