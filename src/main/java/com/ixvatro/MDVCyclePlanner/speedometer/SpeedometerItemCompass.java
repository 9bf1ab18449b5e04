/*
 * Speedometer item that shows the device heading in degrees with a compass point. setActive starts
 * and stops the two sensor feeds. onSensorChanged keeps the latest reading of each sensor and
 * recomputes the heading once both exist. initCustom must run before setActive, because it looks
 * up the sensor manager and both sensors.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;

/**
 * Shows the current heading of the device, taken from the accelerometer and the magnetic field sensor
 */
public class SpeedometerItemCompass extends SpeedometerItem implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Null until the first reading arrives, and kept across deactivation, so a heading can be
     * shown as soon as either sensor reports again.
     */
    private float[] gravity;
    private float[] geomagnetic;

    public SpeedometerItemCompass(Context context) {
        super(context);
    }
    public SpeedometerItemCompass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initCustom() {
        itemDescription.setText(getResources().getString(R.string.speedometer_compass));
        itemValue.setText("---");

        sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void reset() {
        itemValue.setText("---");
    }

    @Override
    protected void setActive(boolean active) {
        if(active) {
            // Both sensors report to this object; onSensorChanged tells them apart by sensor type.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }else {
            // Removes this listener from both sensors at once.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) {
            // Copied because the framework may reuse the event's values array for later events.
            gravity = event.values.clone();
        }else if(Sensor.TYPE_MAGNETIC_FIELD == event.sensor.getType()) {
            geomagnetic = event.values.clone();
        }
        if(gravity == null || geomagnetic == null)
            return;

        float[] rotation = new float[9];
        // When no matrix can be computed, the displayed text stays as it was.
        if(SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // Azimuth in radians (-pi..pi), shown as 0..359 degrees from north
            int heading = ((int)Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
            // E.g. an azimuth of -90 degrees gives (-90 + 360) % 360 = 270, shown as "270° W".
            itemValue.setText(heading + "° " + toDirection(heading));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    /**
     * Compass point of a heading in degrees, e.g. 100 gives "E".
     */
    static String toDirection(int heading) {
        final String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Adding 22 centres each 45-degree sector on its point: 337 gives 359 / 45 = 7 ("NW"),
        // while 338 wraps to 0 ("N").
        return directions[((heading + 22) % 360) / 45];
    }
}
