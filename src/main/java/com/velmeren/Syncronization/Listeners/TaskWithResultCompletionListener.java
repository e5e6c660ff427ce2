package com.velmeren.Syncronization.Listeners;

import com.velmeren.isskit.Webservice.ICJsonTask;

/**
 * Hears the end of a server call that yields a result: success (or the error message) and the result.
 */
public interface TaskWithResultCompletionListener<T> {
    void onCompleted(ICJsonTask task, boolean success, String message, T result);
}
