/*
 * Package-private class that declares no members, so it holds no state.
 */
package de.norlalin.htd.android.lib.dialog.model.error;

class ErrorDialogHelper {

}
