/*
 * Three-valued status enum with no fields or methods beyond its constants.
 */
package de.norlalin.htd.android.lib.util;

public enum LogPayStatus
{
   LOGPAY, NOTLOGPAY, UNKNOWN
}
