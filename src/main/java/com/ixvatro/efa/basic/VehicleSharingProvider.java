package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A configured vehicle-sharing provider of a mode (AppConfig ModeSharing). Nothing in the app
 * reads its contents yet.
 */
public class VehicleSharingProvider implements Serializable {
}
