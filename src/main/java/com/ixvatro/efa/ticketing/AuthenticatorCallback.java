package com.ixvatro.efa.ticketing;

/**
 * Given to a backend's welcome view, which reports the sign-in through it.
 */
public interface AuthenticatorCallback {
}
