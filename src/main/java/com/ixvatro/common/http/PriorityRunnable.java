package com.ixvatro.common.http;

/**
 * Base of the requests: each one is run as a Runnable on its own thread.
 */
public abstract class PriorityRunnable implements Runnable {
}
