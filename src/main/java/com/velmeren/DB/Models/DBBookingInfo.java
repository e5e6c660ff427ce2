package com.velmeren.DB.Models;

import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * DBBookingInfo is a view over DBBooking (one row per multi-part appointment), made by the
 * database migrations; it is read only through raw queries.
 */
@Table(name = "DBBookingInfo", id = "_id")
public class DBBookingInfo extends SyncableEntity {
}
