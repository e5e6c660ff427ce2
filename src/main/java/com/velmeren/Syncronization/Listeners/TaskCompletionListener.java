package com.velmeren.Syncronization.Listeners;

import com.velmeren.isskit.Webservice.ICJsonTask;

/**
 * Hears the end of a server call: success, or the error message.
 */
public interface TaskCompletionListener {
    void onCompleted(ICJsonTask task, boolean success, String message);
}
