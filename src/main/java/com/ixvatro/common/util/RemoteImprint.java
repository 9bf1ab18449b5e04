package com.ixvatro.common.util;

/**
 * An imprint page offered by the configuration (AppConfig.RemoteImprints, merged from a remote
 * configuration).
 */
public class RemoteImprint {
}
