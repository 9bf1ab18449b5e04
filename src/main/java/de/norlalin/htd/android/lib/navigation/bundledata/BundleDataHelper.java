/*
 * Declares an empty package-private class that has no fields or methods.
 */
package de.norlalin.htd.android.lib.navigation.bundledata;

class BundleDataHelper {
}
