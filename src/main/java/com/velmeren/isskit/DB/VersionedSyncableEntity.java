package com.velmeren.isskit.DB;

import com.activeandroid.annotation.Column;

/**
 * An entity whose rows carry the server's version of the row (column entityVersion, added by
 * migration 254).
 */
public abstract class VersionedSyncableEntity extends SyncableEntity {

    @Column
    public Long entityVersion;
}
