package com.velmeren.Helpers;

/**
 * An action to run once something has finished.
 */
public interface ActionCallback {
    void execute();
}
