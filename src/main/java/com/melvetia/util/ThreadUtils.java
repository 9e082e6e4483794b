package com.melvetia.util;

/**
 * Thread helpers.
 */
public class ThreadUtils {

    /**
     * Sleeps for the given time. An interruption ends the wait early and keeps the interrupt flag.
     */
    public static void delay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
