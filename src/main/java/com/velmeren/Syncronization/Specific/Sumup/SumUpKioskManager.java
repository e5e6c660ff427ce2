package com.velmeren.Syncronization.Specific.Sumup;

/**
 * The kiosk side of the SumUp-style loyalty terminal: whether the app is in the foreground
 * (set by the root activity while it observes its broadcasts).
 */
public class SumUpKioskManager {
    public static volatile boolean isForeground;
}
