/*
 * Holds a booking header with a free-form data column and finds the bookings that point to it by
 * server id or mobile id. When the server assigns a permanent id, each of those bookings is
 * re-linked to the header and saved so it carries the new id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

@Table(name = "DBBookingHeader", id = "_id")
public class DBBookingHeader extends SyncableEntity {
    @Column
    public String data;

    /**
     * With neither id set, logs and returns an empty list instead of querying; otherwise matches
     * bookings whose headerId equals id or whose headerMId equals mobileId.
     */
    public List<DBBooking> getBookings() {
        if (this.id == null && this.mobileId == null) {
            LogManager.log("%s does not have id nor mobileId", this.getClass().getSimpleName());
            return new ArrayList<>();
        }

        From sql = new Select().from(DBBooking.class);
        if (this.id != null) {
            sql.and("headerId = ?", this.id);
        }
        if (this.mobileId != null) {
            sql.or("headerMId = ?", this.mobileId);
        }
        return sql.execute();
    }

    @Override
    protected void onPermanentIdAssigned(Integer id) {
        super.onPermanentIdAssigned(id);

        List<DBBooking> bookingList = getBookings();
        for (DBBooking booking : bookingList) {
            booking.setHeader(this);
            booking.saveWithoutRelations();
        }
    }
}
