/*
 * Each probe turns any failure, whether a missing class, a missing method or an error thrown by
 * the call, into the answer for a system that is not HarmonyOS.
 */
package org.cocos2dx.javascript;

/**
 * Tells HarmonyOS apart from other Android systems. Its classes are not on a plain Android app's
 * class path, so both are reached by reflection; where they are absent or fail, this is not
 * HarmonyOS and the version is empty.
 */
public class HarmonyUtils {

    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(null);
            // String.valueOf turns a null brand into "null", so a null result reads as not
            // HarmonyOS.
            return "harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getHarmonyVersion() {
        try {
            Class<?> propertiesClass = Class.forName("android.os.SystemProperties");
            // The one-argument get returns an empty string for an unset key; the null check covers
            // invoke returning null.
            Object version = propertiesClass.getMethod("get", String.class).invoke(null, "hw_sc.build.platform.version");
            return version == null ? "" : version.toString();
        } catch (Throwable e) {
            return "";
        }
    }
}
