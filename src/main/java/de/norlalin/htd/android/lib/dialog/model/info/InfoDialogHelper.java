/*
 * Package-private class with no fields, constructors or methods declared.
 */
package de.norlalin.htd.android.lib.dialog.model.info;

class InfoDialogHelper {
}
