/*
 * Tile showing height above sea level from GPS location updates, corrected by a configured geoid
 * separation. While active it also listens to the barometric pressure sensor and turns each
 * reading into a standard-atmosphere altitude. Every GPS update or sensor event redraws the value.
 * Until a positive GPS altitude arrives, the tile shows "--- m".
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

/**
 * Shows the currently measured meters above sea level
 */
public class SpeedometerItemMASL extends SpeedometerItem implements GlobalDataManager.CurrentOdvListener, SensorEventListener {
    private SensorManager sensorManager;
    private Sensor pressure;
    int altitudePressure = -1;
    /**
     * -1 marks that no GPS altitude has arrived yet; showAltitude treats any value not above 0 as
     * unknown.
     */
    double altitudeGPS = -1;

    public SpeedometerItemMASL(Context context) {
        super(context);
    }
    public SpeedometerItemMASL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initCustom() {
        itemDescription.setText(getResources().getString(R.string.speedometer_masl));
        itemValue.setText("--- m");

        sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no pressure sensor.
        pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    @Override
    protected void reset() {
        itemValue.setText("--- m");
    }

    @Override
    protected void setActive(boolean active) {
        if(active) {
            sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL);

            // Register location updates and ensure the max time interval. This location listener is responsible to provide
            // the altitude
            GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
        }else {
            GlobalDataManager.getInstance().removeLocationListener(this);
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onNewCurrentOdv(Odv current) {
        // The Odv argument is not read; the altitude comes from the manager's current location.
        Location currLocation = GlobalDataManager.getInstance().getCurrentLocation();

        // Take the GPS altitude of this location
        altitudeGPS = currLocation.getAltitude();
        showAltitude();
    }

    @Override
    public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errorCode) {
        // do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(Sensor.TYPE_PRESSURE == event.sensor.getType()) {
            float currentPressure = event.values[0];
            // Converts the reading in hPa against the standard sea-level pressure of 1013.25 hPa,
            // truncated to whole meters.
            altitudePressure = (int)SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, currentPressure);
        }
        // Redraws on every sensor event, but the shown value comes only from altitudeGPS.
        showAltitude();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    private void showAltitude() {
        if(altitudeGPS > 0) {
            // Subtracts the geoid separator and truncates: a GPS altitude of 350.7 m with a
            // separator of 48 gives 302 m.
            int realAltitude = (int)(altitudeGPS - ((CyclePlannerConfig)AppConfig.getInstance()).Altitude_Geoid_Seperator);
            itemValue.setText(realAltitude + " m");
        }else {
            itemValue.setText("--- m");
        }
    }
}
