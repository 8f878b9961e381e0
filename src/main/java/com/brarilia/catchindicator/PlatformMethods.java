/*
 * Returns a constant platform-target string; nothing is detected at runtime.
 */
package com.brarilia.catchindicator;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
