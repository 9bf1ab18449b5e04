/*
 * Three-valued completion result with no behaviour beyond its constants.
 */
package de.norlalin.htd.android.lib.util;

public enum CompletionStatus
{
   OK, NOT_COMPLETED, UNKNOWN
}
