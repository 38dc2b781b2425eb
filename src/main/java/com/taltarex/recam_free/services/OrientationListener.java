package com.taltarex.recam_free.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Reports device orientation changes computed from the accelerometer.
 */
public abstract class OrientationListener {
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;
    private Sensor sensor;
    private int rate;
    /**
     * Starts at -1, which equals the flat value, so a first event while flat goes straight to the
     * flat branch.
     */
    private int lastOrientation = -1;
    private boolean enabled = false;

    /**
     * Creates a new instance of the {@code OrientationListener} class.
     *
     * @param context android context
     * @param rate    The rate sensor events are delivered, it can be one of the following:<br/>
     *                <li>{@link SensorManager#SENSOR_DELAY_FASTEST}</li><br/>
     *                <li>{@link SensorManager#SENSOR_DELAY_GAME}</li><br/>
     *                <li>{@link SensorManager#SENSOR_DELAY_UI}</li><br/>
     *                <li>{@link SensorManager#SENSOR_DELAY_NORMAL}</li>
     */
    public OrientationListener(Context context, int rate) {
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        this.rate = rate;
        // get accelerometer
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer no listener exists, and enable and disable only log.
        if (sensor != null) {
            // Create listener only if sensors do exist
            sensorListener = new SensorListener();
        }
    }

    /**
     * Enables the {@code OrientationEventListener} so it will monitor the
     * sensor and call <code>onOrientationChanged</code> when the device
     * orientation changes.
     */
    public void enable() {
        if (sensor == null) {
            Log.w("OrientationEventListener", "Cannot detect sensors. Not enabled");
            return;
        }
        if (!enabled) {
            sensorManager.registerListener(sensorListener, sensor, rate);
            enabled = true;
        }
    }

    /**
     * Disables the {@code OrientationEventListener}, it won't monitor the sensor
     * and won't call <code>onOrientationChanged</code> anymore.
     */
    public void disable() {
        if (sensor == null) {
            Log.w("OrientationEventListener", "Cannot detect sensors. Invalid disable");
            return;
        }
        if (enabled) {
            sensorManager.unregisterListener(sensorListener);
            enabled = false;
        }
    }

    /**
     * Called when the screen orientation changes.
     *
     * @param orientation New orientation of the screen specified in degrees:<br/>
     *                    <br/>
     *                    <li><b>0</b> indicates landscape with the screen in portrait
     *                    (normal orientation);</li><br/>
     *                    <br/>
     *                    <li><b>90</b> indicates portrait with the screen turned
     *                    clockwise (landscape);</li><br/>
     *                    <br/>
     *                    <li><b>180</b> indicates landscape with the screen upside
     *                    down;</li><br/>
     *                    <br/>
     *                    and
     *                    <li><b>270</b> indicates portrait with the screen
     *                    turned counter-clockwise (another portrait).</li>
     */
    public abstract void onOrientationChanged(int orientation);

    /**
     * Listens to changes in sensor values so it can adjust orientation.
     */
    public class SensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            int orientation = -1;
            float x = -event.values[0];
            float y = -event.values[1];
            float z = -event.values[2];
            float magnitude = x * x + y * y;
            // Only compute an orientation when the device isn't lying close to flat
            if (magnitude * 4 >= z * z) {
                // 180/π, converting radians to degrees.
                float oneEightyOverPi = 57.29577957855f;
                float angle = (float) Math.atan2(-y, x) * oneEightyOverPi;
                // Upright portrait, values ≈ (0, 9.81, 0): angle 90°, orientation 0. Landscape,
                // values ≈ (9.81, 0, 0): angle ±180°, orientation 270 after normalizing.
                orientation = 90 - (int) Math.round(angle);
                // normalize to 0 - 359 range
                while (orientation >= 360) {
                    orientation -= 360;
                }
                while (orientation < 0) {
                    orientation += 360;
                }
            }
            // Changes are reported once; a steady orientation, including a single -1 for going
            // flat, is not repeated.
            if (orientation != lastOrientation) {
                lastOrientation = orientation;
                onOrientationChanged(orientation);
            } else if (orientation == -1) {
                float[] values = event.values.clone();

                double norm_Of_g = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);

                // Normalize the accelerometer vector
                values[0] = (float) (values[0] / norm_Of_g);
                values[1] = (float) (values[1] / norm_Of_g);
                values[2] = (float) (values[2] / norm_Of_g);

                // Report -2 when the device is tilted close to flat
                int tiltAngle = (int) Math.round(Math.toDegrees(Math.acos(values[2])));
                if (tiltAngle < 25 || tiltAngle > 155) {
                    onOrientationChanged(-2);
                }
            }
        }
    }
}
