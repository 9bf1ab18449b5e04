package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A configured filter of means of transport for the disruption list (AppConfig
 * Disruptions_MotFilter). Nothing in the app reads its contents yet.
 */
public class MotFilter implements Serializable {
}
