/*
 * Sets up the game's Java helpers when Android creates the activity, and hands every result of an
 * activity started for a result on to ImagePicker.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity Android starts: it hands itself to the JS-facing helpers and passes every
 * activity result on to ImagePicker.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JniHelper.init(getApplicationContext());
        // ImagePicker gets the activity itself, not the application context, because its results
        // come back through onActivityResult below.
        ImagePicker.getInstance().init(this);
        Accelerometer.getInstance().init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
