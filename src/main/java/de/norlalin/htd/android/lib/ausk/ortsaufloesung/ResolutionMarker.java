/*
 * Package-private class with no members, fields or behaviour.
 */
package de.norlalin.htd.android.lib.ausk.ortsaufloesung;

class ResolutionMarker {
}
