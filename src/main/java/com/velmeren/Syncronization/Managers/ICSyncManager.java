package com.velmeren.Syncronization.Managers;

import com.velmeren.isskit.Synchronization.SyncManager;

/**
 * A sync manager of its own (apart from the app-wide SyncManager) for a part of the app that runs
 * its own scenarios; subclasses hook into its finish and failure.
 */
public class ICSyncManager extends SyncManager {
}
