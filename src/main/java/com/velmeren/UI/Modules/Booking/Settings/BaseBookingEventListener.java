/*
 * Carries out the booking popup's actions directly on the DBBooking, sending edits, rebooks and
 * family edits to the booking or boarding module through a module-activation broadcast. Each
 * status action passes its target status to processBookingStatus. Check-out picks the boarding or
 * regular path by booking type. Subclasses override whichever callbacks their screen handles
 * differently.
 */
package com.velmeren.UI.Modules.Booking.Settings;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.UI.Modules.Booking.BookingInfoPopup;

/**
 * The booking actions of the info popup done on the booking itself: status changes, cart,
 * check-out and the hand-off to the booking module for edits and rebooks. Screens override the
 * ones they handle themselves.
 */
public abstract class BaseBookingEventListener implements BookingInfoPopup.BookingEventListener {

    @Override
    public void onAccept(DBBooking booking) {
        BookingInfoHelper.onAccept(booking);
    }

    @Override
    public void onCheckIn(DBBooking booking) {
        booking.processBookingStatus(DBBooking.BookingStatus.CheckedIn);
    }

    @Override
    public void onStartService(DBBooking booking) {
        booking.processBookingStatus(DBBooking.BookingStatus.InService);
    }

    @Override
    public void onCompleteService(DBBooking booking) {
        booking.processBookingStatus(DBBooking.BookingStatus.ServiceComplete);
    }

    /**
     * Boardings check out through onCheckOutBoarding and all other bookings through onCheckOutNow,
     * so the choice rests only on isBoardingType.
     */
    @Override
    public void onCheckOutNow(DBBooking booking) {
        if (booking.isBoardingType()) {
            booking.onCheckOutBoarding();
        } else {
            booking.onCheckOutNow();
        }
    }

    @Override
    public void onCancelCheckout(DBBooking booking) {
        booking.removeFromCheckOut();
    }

    @Override
    public void onAddToCart(DBBooking booking) {
        booking.addToCheckOut();
    }

    @Override
    public void requestSignWaiversNow(DBBooking booking) {
        // No callback is passed, so the caller learns nothing when the waiver request ends.
        booking.requestSignWaivers(null);
    }

    @Override
    public void onEditAppointment(DBBooking booking) {
        BookingInfoHelper.onEditAppointment(booking, moduleTypeFor(booking));
    }

    /**
     * The receiving module gets the booking under "bookingForRebook", and "forToday" set to true.
     */
    @Override
    public void onRebook(DBBooking booking) {
        IntentBuilder.activateModule(Module.getTypeForCompany(moduleTypeFor(booking)))
                .putUserInfo("bookingForRebook", booking)
                .putUserInfo("forToday", true)
                .broadcast();
    }

    /**
     * This uses its own extra key, so the module can tell a family edit from an ordinary edit,
     * which is sent under "booking".
     */
    @Override
    public void onEditAppointmentAsFamily(DBBooking booking) {
        IntentBuilder.activateModule(Module.getTypeForCompany(moduleTypeFor(booking)))
                .putUserInfo("BOOKING_FOR_EDIT_AS_FAMILY", booking)
                .broadcast();
    }

    @Override
    public void onResumeCheckout(DBBooking booking, boolean forEdit) {
        booking.onResumeCheckout(forEdit);
    }

    /**
     * Boarding bookings open in the boarding module and every other booking opens in the booking
     * module; the edit, rebook and family-edit actions all route through this.
     */
    private static Module.Type moduleTypeFor(DBBooking booking) {
        return booking.isBoardingType() ? Module.Type.BOARDING : Module.Type.BOOKING;
    }
}
