package com.ixvatro.common.util;

/**
 * Customizes the icons the map draws for its points (AppConfig.Map_IconCustomizer).
 */
public class MapIconCustomizer {
}
