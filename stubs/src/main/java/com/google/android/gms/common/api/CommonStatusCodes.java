// Stand-in for play-services' CommonStatusCodes (part of the camera barcode scanner's result
// codes); only the member the app uses.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;
}
