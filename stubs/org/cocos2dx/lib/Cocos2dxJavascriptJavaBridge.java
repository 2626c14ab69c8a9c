/*
 * Tests read every evalString script back from the log, because nothing else keeps them.
 */
package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the cocos2d-x engine's JS bridge, which no registry serves. It runs no JS: each
 * script the game's JS would receive is handed on through android.util.Log under this TAG.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
