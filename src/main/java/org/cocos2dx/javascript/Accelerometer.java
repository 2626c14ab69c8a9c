/*
 * Reads the device accelerometer, magnetometer and gyroscope and sends an orientation triple to
 * the game's JavaScript side. A lazily created singleton keeps the activity given to init, which
 * must come before OpenSensor or CloseSensor, since initSensorManager reads it to get the
 * SensorManager. OpenSensor registers one listener for all three sensors, and CloseSensor
 * unregisters it and clears the integrated gyroscope state. Each event updates shared arrays, then
 * pitch and the last angle come from accelerometer and magnetometer data, roll from the integrated
 * gyroscope x axis, and the result is run as a script on the GL thread.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

class Accelerometer {
    private final String TAG = "Accelerometer";
    private static Accelerometer instance;
    private static Activity app;
    private SensorManager mSensorManager;
    private MySensorEventListener mMySensorEventListener;

    /**
     * Latest accelerometer and magnetometer readings, overwritten in place by each event of that
     * sensor.
     */
    private float[] mAccValues = new float[3];
    private float[] mMagValues = new float[3];
    /**
     * Nanosecond timestamp of the previous gyroscope event; 0 means none has arrived yet.
     */
    private long mTimestamp;
    /**
     * Gyroscope rates integrated over time, in radians per axis.
     */
    private float[] mGyrosValues = new float[3];
    // Constructor
    Accelerometer() {

    }

    public static Accelerometer getInstance() {
        if (instance == null) {
            instance = new Accelerometer();
        }
        return instance;
    }


    // initialize
    public void init(Activity context) {
        Log.d(TAG, "初始化传感器类");
        app = context;
    }


    public void initSensorManager() {
        // Reusing the one manager and listener lets onPause unregister exactly the listener that
        // onResume registered.
        if (mSensorManager != null)
            return;

        Log.d(TAG, "初始化传感器");
        mSensorManager = (SensorManager) app.getBaseContext().getSystemService(Context.SENSOR_SERVICE);
        mMySensorEventListener = new MySensorEventListener();
    }

    public static void OpenSensor() {
        getInstance().initSensorManager();
        getInstance().onResume();
    }

    public static void CloseSensor() {
        getInstance().initSensorManager();
        getInstance().onPause();

        // Reset the accumulated gyroscope angles
        getInstance().mGyrosValues = new float[3];

        // With mTimestamp back at 0, the first gyroscope event after reopening only records its
        // time instead of integrating over the closed gap.
        getInstance().mMagValues = new float[3];
        getInstance().mTimestamp = 0;
    }
    /**
     * 监听传感器
     */
    protected void onResume() {
        Log.d(TAG, "传感器 启动");
        if (mSensorManager == null)
            return;

        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A missing sensor is only logged; without a gyroscope, roll stays at 0.
        if (accelerometer != null) {
            // 第三个参数为更新速率
            mSensorManager.registerListener(mMySensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            Log.d(TAG, "传感器 加速度传感器数据监听中");
        } else {
            Log.d(TAG, "传感器 当前设备不支持加速度传感");
        }
        Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null) {
            mSensorManager.registerListener(mMySensorEventListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            Log.d(TAG, "传感器 磁力传感器数据监听中");

        } else {
            Log.d(TAG, "传感器 当前设备不支持磁力传感器传感");
        }

        Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            mSensorManager.registerListener(mMySensorEventListener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
            Log.d(TAG, "传感器 陀螺仪数据监听中");
        } else {
            Log.d(TAG, "传感器 当前设备不支持陀螺仪");
        }

    }

    /**
     * 停止监听传感器
     */
    protected void onPause() {
        Log.d(TAG, "传感器 暂停监听");
        if (mSensorManager == null)
            return;

        // This overload removes the listener from every sensor it was registered for.
        mSensorManager.unregisterListener(mMySensorEventListener);

    }

    /**
     * Converts nanosecond event timestamps to seconds.
     */
    private final static float NS2S = 1.0f / 1000000000.0f;

    private class MySensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    //处理加速度数据
                    System.arraycopy(event.values, 0, mAccValues, 0, mAccValues.length);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    //处理地磁场数据
                    System.arraycopy(event.values, 0, mMagValues, 0, mMagValues.length);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    //处理陀螺仪数据
                    if (mTimestamp != 0) {
                        // Events 20,000,000 ns apart give dT = 0.02 s, so a rate of 1.5 rad/s adds
                        // 0.03 rad.
                        final float dT = (event.timestamp - mTimestamp) * NS2S;
                        mGyrosValues[0] += event.values[0] * dT;
                        mGyrosValues[1] += event.values[1] * dT;
                        mGyrosValues[2] += event.values[2] * dT;
                    }
                    mTimestamp = event.timestamp;
                    break;
            }

            float[] r = new float[9];
            // Fails while both input vectors are still unusable, such as the initial zeros, so no
            // data is sent until real readings exist.
            if (!SensorManager.getRotationMatrix(r, null, mAccValues, mMagValues)) {
                return;
            }

            float[] values = new float[3];
            // Fills values with azimuth, pitch and roll in radians, in that order; indexes 1 and 2
            // are used below.
            SensorManager.getOrientation(r, values);

            //处理角度值
            if (mGyrosValues[0] > 0.52f)mGyrosValues[0] = 0.52f;
            if (mGyrosValues[0] < -0.52f)mGyrosValues[0] = -0.52f;
            int rollDegree = (int) Math.toDegrees(mGyrosValues[0]);
            int pitchDegree = (int) Math.toDegrees(values[1]);
            // For values[2] = 0.5 rad, toDegrees gives 28.6, truncated to 28 and negated to -28,
            // then shifted to -118 below.
            int yawDegree = -(int) (Math.toDegrees(values[2]));

            yawDegree -= 90;

            // The script receives one string of the form orientation|roll|pitch|yaw.
            String jsCall = String.format("cc.JNIHelper.SensorData('orientation|%d|%d|%d');", rollDegree, pitchDegree, yawDegree);
            SendData(jsCall);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, "onAccuracyChanged:" + sensor.getType() + "->" + accuracy);
        }
    }

    private void SendData(final String callJsFunc) {
        // The call is queued on the GL thread rather than evaluated inside the sensor callback.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callJsFunc);
            }
        });
    }

 }
