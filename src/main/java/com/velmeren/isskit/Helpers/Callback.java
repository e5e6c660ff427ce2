package com.velmeren.isskit.Helpers;

/**
 * Result of an asynchronous operation: success with a value, an error, or a progress step.
 */
public class Callback<T> {

    public void onSuccess(T data) {
    }

    public void onError(Exception e) {
    }

    public void onProgress(Object data) {
    }
}
