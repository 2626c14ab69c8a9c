/*
 * Feeds made-up accelerometer, magnetometer and gyroscope events through Robolectric's shadow
 * SensorManager and checks the orientation string that Accelerometer sends to JS as roll|pitch|yaw
 * in whole degrees. Each test opens the sensors itself. The @After close keeps listeners and roll
 * from leaking into the next test, because Accelerometer is driven through static calls.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest {
    private ShadowSensorManager sensors;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    @Before
    public void startApp() {
        GameHost host = new GameHost();
        // GameHost starts AppActivity, whose onCreate hands the activity to Accelerometer, so the
        // sensors added here sit in the same SensorManager it listens on.
        sensors = shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        sensors.addSensor(gyroscope);
    }

    @After
    public void closeSensor() {
        // Runs even when a test fails part-way, so no listener stays registered on the shared
        // sensor manager.
        Accelerometer.CloseSensor();
    }

    /**
     * Delivers one event to every listener registered for sensor. The timestamp is in nanoseconds,
     * as in SensorEvent.
     */
    private void send(Sensor sensor, long timestamp, float... values) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timestamp).setValues(values).build(), sensor);
    }

    private static String lastJsCall() {
        List<String> calls = GameHost.jsCalls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void openSensorSendsOrientationAndCloseSensorStopsListening() {
        Accelerometer.OpenSensor();
        send(accelerometer, 0, -3f, 4f, 8f);
        send(magnetometer, 0, 0f, 20f, -40f);
        send(gyroscope, 1_000_000_000L, 0f, 0f, 0f);
        // With |a| = √89 ≈ 9.43, the angles come to 11.46, −25.09 and −110.56 degrees, and they
        // are sent as 11, −25 and −110. The fractions are cut toward zero, not rounded.
        send(gyroscope, 1_100_000_000L, 2f, 0f, 0f);

        // roll: 2 rad/s for 0.1 s; pitch: asin(-4 / |a|); yaw: -atan2(3, 8) - 90, all in degrees.
        assertEquals("cc.JNIHelper.SensorData('orientation|11|-25|-110');", lastJsCall());

        Accelerometer.CloseSensor();
        assertTrue(sensors.getListeners().isEmpty());

        // Hours after boot, timestamps near 10^13 ns: 30 rad/s for 10 ms is still 0.3 rad.
        Accelerometer.OpenSensor();
        // Roll starts again from zero after CloseSensor: 0.3 rad gives 17, not 11 + 17. Pitch and
        // yaw still use the accelerometer reading from before the close, since no accelerometer
        // event is sent after reopening.
        send(magnetometer, 0, 0f, 20f, -40f);
        send(gyroscope, 10_000_000_000_000L, 0f, 0f, 0f);
        send(gyroscope, 10_000_010_000_000L, 30f, 0f, 0f);
        assertEquals("cc.JNIHelper.SensorData('orientation|17|-25|-110');", lastJsCall());
    }

    @Test
    public void orientationWaitsForBothSensorsClampsRollAndCloseSensorResetsIt() {
        Accelerometer.OpenSensor();
        send(accelerometer, 0, 0f, 0f, 9.8f);
        assertEquals(Arrays.asList(), GameHost.jsCalls());

        send(magnetometer, 0, 0f, 20f, -40f);
        send(gyroscope, 1_000_000_000L, 0f, 0f, 0f);
        send(gyroscope, 1_100_000_000L, 10f, 0f, 0f);
        // 10 rad/s for 0.1 s is 1 rad, about 57°, yet 29 is sent. Roll is capped, and −20 rad/s
        // for 0.1 s drives it to the same cap below zero.
        assertEquals("cc.JNIHelper.SensorData('orientation|29|0|-90');", lastJsCall());
        send(gyroscope, 1_200_000_000L, -20f, 0f, 0f);
        assertEquals("cc.JNIHelper.SensorData('orientation|-29|0|-90');", lastJsCall());

        Accelerometer.CloseSensor();
        Accelerometer.OpenSensor();
        // After the reopen, a magnetometer event on its own sends a call. It reuses the earlier
        // accelerometer reading, with roll back at 0.
        send(magnetometer, 0, 0f, 20f, -40f);
        assertEquals("cc.JNIHelper.SensorData('orientation|0|0|-90');", lastJsCall());
    }
}
