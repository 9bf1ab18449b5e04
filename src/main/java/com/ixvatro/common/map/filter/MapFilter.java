package com.ixvatro.common.map.filter;

/**
 * One entry of the map's filter list (AppConfig.Map_Filter_List).
 */
public class MapFilter {
}
