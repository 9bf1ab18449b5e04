/*
 * Declares a public class that has no fields or methods.
 */
package de.norlalin.htd.android.lib.dialog;

public class DialogHelpers {

}
