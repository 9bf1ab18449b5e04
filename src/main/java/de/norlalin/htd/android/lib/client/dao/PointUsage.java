/*
 * Has a single constant, so every usage is POINT_USAGE_UNKNOWN.
 */
package de.norlalin.htd.android.lib.client.dao;

/**
 * How a stored point is used.
 */
public enum PointUsage {
    POINT_USAGE_UNKNOWN
}
