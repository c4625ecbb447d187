/*
 * Reports whether this call follows the previous one within a given number of milliseconds; every
 * call records its time, whatever it returns.
 */
package com.elvavik.library.common;

public class ClickUtils {

    private static long lastClickTime;

    public synchronized static boolean isFastDoubleClick() {
        return isWithinInterval(500);
    }

    public synchronized static boolean isWithinInterval(long ms) {
        long time = System.currentTimeMillis();
        long timeInterval = time - lastClickTime;
        lastClickTime = time;
        return timeInterval >0 && timeInterval < ms;
    }
}
