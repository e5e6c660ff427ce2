/*
 * Builds and prints a slip for a list of bookings. printAppointments refuses a null or empty list
 * with an error toast; otherwise it hands the list and slip type to the inner fragment and shows
 * the popup, which prints that fragment's view. The cursor overload loads a booking for each row
 * id, closes the cursor and goes through the list overload. The inner fragment writes one text
 * line per booking and, for the Customer type only, a priced total.
 */
package com.velmeren.UI.Modules.Booking.Print;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.activeandroid.Model;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints an appointment slip: the company, the customer, and each appointment's day, time,
 * service and provider; the full slip adds each price and the total, a reservation its kennel
 * and check-out day.
 */
public class AppointmentDetailsPopup extends PrintablePopupFragment {

    /**
     * Customer adds prices and the total; CustomerCompact prints neither; Reservation adds the
     * kennel and check-out day but no prices.
     */
    public enum Type {
        Customer,
        CustomerCompact,
        Reservation
    }

    /**
     * The fragment is created with the popup so the bookings can be set on it before show.
     */
    private final AppointmentDetailsFragment mFragment = new AppointmentDetailsFragment();

    public static void printAppointments(FragmentManager fragmentManager, List<DBBooking> bookings, Type type) {
        if (bookings == null || bookings.isEmpty()) {
            ICAlertDialog.toastError(R.string.no_items_to_print);
            return;
        }
        AppointmentDetailsPopup popup = new AppointmentDetailsPopup();
        popup.mFragment.setBookings(bookings, type);
        popup.show(fragmentManager, AppointmentDetailsPopup.class.getSimpleName());
    }

    /** The bookings of the cursor's rows (by "_id"); the cursor is closed. */
    public static void printAppointments(FragmentManager fragmentManager, Cursor cursor, Type type) {
        List<DBBooking> bookings = new ArrayList<>();
        if (cursor != null) {
            int column = cursor.getColumnIndex("_id");
            // A missing _id column reads no rows. Rows whose booking does not load are skipped,
            // and an empty result ends in the error toast.
            while (column >= 0 && cursor.moveToNext()) {
                DBBooking booking = Model.load(DBBooking.class, cursor.getLong(column));
                if (booking != null) bookings.add(booking);
            }
            cursor.close();
        }
        printAppointments(fragmentManager, bookings, type);
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mFragment;
    }

    /** The printed slip. */
    public static class AppointmentDetailsFragment extends PrintableFormFragment {
        private List<DBBooking> mBookings = new ArrayList<>();
        /**
         * Customer by default, until setBookings is called.
         */
        private Type mType = Type.Customer;

        void setBookings(List<DBBooking> bookings, Type type) {
            mBookings = bookings;
            mType = type;
        }

        @Override
        protected boolean isPrintMode() {
            return true;
        }

        @Override
        protected View getPrintableView() {
            // The fragment's whole view is what gets printed.
            return getView();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_appointment_details_print, container, false);
            DBCompany company = DBCompany.currentCompany();
            ((TextView) view.findViewById(R.id.company_name_text_view)).setText(company == null ? "" : company.name);
            // The header names the customer of the first booking; the customers of the other
            // bookings are not compared.
            DBCustomer customer = mBookings.isEmpty() ? null : mBookings.get(0).getCustomer();
            ((TextView) view.findViewById(R.id.customer_name_text_view)).setText(customer == null ? "" : customer.getFullName());
            LinearLayout lines = view.findViewById(R.id.appointments_layout);
            java.text.DateFormat date = DateFormat.getMediumDateFormat(inflater.getContext());
            java.text.DateFormat time = DateFormat.getTimeFormat(inflater.getContext());
            double total = 0;
            // Each line holds the date and time, the service and "· provider", then the kennel and
            // check-out or the price depending on the type; each part appears only when its value
            // is set.
            for (DBBooking booking : mBookings) {
                StringBuilder line = new StringBuilder();
                if (booking.startDate != null) {
                    line.append(date.format(booking.startDate)).append(' ').append(time.format(booking.startDate));
                }
                if (booking.getProductService() != null) line.append("  ").append(booking.getProductService().toString());
                DBEmployee employee = booking.getEmployee();
                if (employee != null) line.append(" · ").append(employee.getFullName());
                if (mType == Type.Reservation) {
                    DBBookingResources resource = booking.bookingResourceId == null ? null
                            : SyncableEntity.findById(DBBookingResources.class, booking.bookingResourceId);
                    if (resource != null) line.append('\n').append(resource.name);
                    if (booking.endDate != null) {
                        line.append('\n').append(LocalizationManager.getString(R.string.booking_print_check_out, date.format(booking.endDate)));
                    }
                }
                // Example: prices 30 and 45.5 plus one null price give a total of 75.5; the
                // booking with the null price prints no price.
                if (mType == Type.Customer && booking.price != null) {
                    line.append("  ").append(Money.formatCurrency(booking.price));
                    total += booking.price;
                }
                TextView textView = new TextView(inflater.getContext());
                textView.setText(line.toString());
                lines.addView(textView);
            }
            TextView totalView = view.findViewById(R.id.total_text_view);
            // The total text is set for every type but shown only for Customer.
            totalView.setVisibility(mType == Type.Customer ? View.VISIBLE : View.GONE);
            totalView.setText(LocalizationManager.getString(R.string.booking_print_total, Money.formatCurrency(total)));
            return view;
        }
    }
}
