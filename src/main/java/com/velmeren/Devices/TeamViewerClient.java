/*
 * Inert client: isAvailable and isSessionRunning always return false, startTeamViewerSession does
 * nothing, and getInstance builds a new object on each call.
 */
package com.velmeren.Devices;

import android.app.Activity;

public class TeamViewerClient {

    public static TeamViewerClient getInstance() {
        return new TeamViewerClient();
    }

    public static boolean isAvailable() {
        return false;
    }

    public boolean isSessionRunning() {
        return false;
    }

    public void startTeamViewerSession(Activity activity) {
    }
}
