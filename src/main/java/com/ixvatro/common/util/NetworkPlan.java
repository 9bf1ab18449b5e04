package com.ixvatro.common.util;

/**
 * A network plan offered by the configuration (AppConfig.NetworkPlans, merged from a remote
 * configuration).
 */
public class NetworkPlan {
}
