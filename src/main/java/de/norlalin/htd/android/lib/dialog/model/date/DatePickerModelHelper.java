/*
 * Package-private class that declares no fields, constructors or methods.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

class DatePickerModelHelper {

}
