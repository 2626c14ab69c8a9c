/*
 * The Runnable has finished before runOnGLThread returns, so its effects are visible straight
 * away.
 */
package org.cocos2dx.lib;

/**
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper, which no registry serves. There is no GL
 * thread here, so a Runnable posted to it runs at once on the caller's thread.
 */
public class Cocos2dxHelper {

    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
