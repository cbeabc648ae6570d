package com.prirovio.murattal;

/**
 * Holds only the no-op setup method below.
 */
public abstract class NotificationSetup {

    // intentionally does nothing
    public static void setup() {
    }
}
