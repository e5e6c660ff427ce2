package com.velmeren.isskit.Helpers;

/**
 * Entity kinds the server knows by number (audit logs, signed waivers, booking add-ons).
 */
public enum FranposEntityType {
    OrderItems(1),
    Bookings(2),
    BookingAddon(3);

    public final Integer id;

    FranposEntityType(int id) {
        this.id = id;
    }
}
