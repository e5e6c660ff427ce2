/*
 * Edits one customer note in a popup that takes 70% of the display's width and height. show stores
 * the note, a title resource and an optional booking; onCreateView passes the note and title to a
 * CustomerNoteEditFragment inside a NavigationFragment with cancel and done buttons. Done
 * validates the form, rebuilds a note from it, saves it and, for a boarding booking of the same
 * customer, links it to that booking. It then broadcasts the change and closes. A note without a
 * type shows an error and keeps the popup open.
 */
package com.velmeren.UI.Modules.Customers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingCustomerNoteMap;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNoteEditFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerNotesPopup extends PopupFragment {

    /**
     * A resource id, not text; it is passed to the navigation item's setTitle.
     */
    private int mTitle;
    /**
     * May be null, in which case the note is saved without being linked to any booking.
     */
    private DBBooking mBooking;
    private DBCustomerNote mNote;

    public int getTitle() {
        return mTitle;
    }

    public void setTitle(int mTitle) {
        this.mTitle = mTitle;
    }

    public void setBooking(DBBooking booking) {
        this.mBooking = booking;
    }

    public DBCustomerNote getNote() {
        return mNote;
    }

    public void setNote(DBCustomerNote note) {
        this.mNote = note;
    }

    public static void show(FragmentManager fragmentManager, DBCustomerNote note, DBBooking booking, int title) {
        CustomerNotesPopup popup = new CustomerNotesPopup();
        popup.setNote(note);
        popup.setTitle(title);
        popup.setBooking(booking);
        popup.show(fragmentManager, CustomerNotesPopup.class.getName());
    }

    public static void show(FragmentManager fragmentManager, DBCustomerNote note, int title) {
        // Overload with no booking, so the note is only saved.
        show(fragmentManager, note, null, title);
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.7f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.7f;
    }

    /**
     * Created together with the popup, so every onCreateView call of one popup uses the same
     * editor and the same navigation stack.
     */
    private final CustomerNoteEditFragment mNoteEditFragment = new CustomerNoteEditFragment();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);

        Button doneButton = new Button(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(view1 -> dismiss());
        doneButton.setOnClickListener(this::onDone);

        mNoteEditFragment.setNote(getNote());
        mNoteEditFragment.getNavigationItem().setTitle(getTitle());
        mNoteEditFragment.getNavigationItem().setLeftButton(cancelButton);
        mNoteEditFragment.getNavigationItem().setRightButton(doneButton);
        mNoteEditFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        // The editor is pushed before the navigation fragment is added; commit() is asynchronous,
        // so the container is filled only after this method returns.
        mNavigationFragment.pushFragmentAnimated(mNoteEditFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();

        return view;
    }

    private void onDone(View view) {
        // On a failed validation nothing is saved and the popup stays open.
        if (!mNoteEditFragment.validateItemValues())
            return;

        DBCustomerNote note = mNoteEditFragment.formToModel();
        // A null note, or a note whose type is null, is rejected with an error and the popup stays
        // open.
        if (note != null && note.getType() != null) {
            // The note is saved with its relations before it is attached to the booking.
            note.saveWithRelations();
            addNoteToBooking(note);

            BroadcastManager.broadcastEntityChanges(DBCustomerNote.class);
            // Two notices go out: the entity-change event for DBCustomerNote and the
            // ORDER_CUSTOMER_CHANGED action.
            BroadcastManager.sendBroadcast(new Intent("ORDER_CUSTOMER_CHANGED"));
            dismiss();
        } else {
            ICAlertDialog.error(R.string.unable_save_empty_note);
        }
    }

    private void addNoteToBooking(DBCustomerNote note) {
        DBCustomerNoteType type = note.getType();
        // Only boarding bookings are linked. The type is checked again here although onDone has
        // already required it.
        if(mBooking!=null && mBooking.isBoardingType() && type!=null) {
            DBCustomer bookingCustomer = mBooking.getCustomer();
            DBCustomer noteCustomer = note.getCustomer();
            // The note is linked only when the booking's customer equals the note's customer. A
            // note for another customer, or a booking without a customer, leaves the booking
            // untouched.
            if(bookingCustomer!=null && bookingCustomer.equals(noteCustomer)) {
                // The two type checks are independent, so one type can both set the booking's
                // customer note and add a map entry.
                if(type.isBoardingType()) {
                    mBooking.setCustomerNote(note);
                }
                if(type.isBoardingSupportedType()) {
                    DBBookingCustomerNoteMap map = mBooking.setNote(note);
                    // The map returned by setNote is saved on its own, and the booking is then
                    // saved without relations.
                    map.saveWithoutRelations();
                }
                // The booking is saved whenever the customers match, even if neither type check
                // passed.
                mBooking.saveWithoutRelations();
            }
        }
    }

}
