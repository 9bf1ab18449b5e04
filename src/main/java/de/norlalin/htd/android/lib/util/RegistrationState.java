/*
 * Four-valued registration status, with IS_MNO alongside registered and unregistered.
 */
package de.norlalin.htd.android.lib.util;

public enum RegistrationState
{
   REGISTERED, NOTREGISTERED, IS_MNO, UNKNOWN
}
