package com.ixvatro.common.map.layer.customizer;

/**
 * Customizes the layer of live vehicle locations (AppConfig.Map_VehicleLocationLayer_Customizer).
 */
public class VehicleLocationLayerCustomizer {
}
