/*
 * Hosts an embedded navigation stack for a register sub-page, with the customer list as its root
 * and customer detail and note-edit screens pushed above it. Picking a customer in the list stores
 * it as the current customer and forwards the selection or deselection to the sub-page listener.
 * When no valid customer is stored, the current customer falls back to the order's customer.
 * setOrder limits the list to the customers on the order's bookings before setting the current
 * customer. The stack is only filled in onCreateView, so didAppear and the detail helpers do
 * nothing useful before the view exists and the fragment is resumed.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNoteEditFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesListFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

public class RegisterCustomersListContainerFragment extends RegisterSubPageFragment implements
        RegisterCustomersListFragment.EventListener, CustomerDetailFragment.EventListener, CustomerNotesListFragment.EventListener,
        CustomerEditFormHelper.EditCustomerDoneListener {

    /**
     * A single list instance serves as the stack root for the container's lifetime; its listener
     * is set to this container in onCreateView.
     */
    final RegisterCustomersListFragment mCustomerListFragment = new RegisterCustomersListFragment();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * The helper pushes its edit screens onto the same navigation stack and reports back through
     * onCustomerEditDone.
     */
    private final CustomerEditFormHelper mEditFormHelper = new CustomerEditFormHelper(mNavigationFragment, this);

    private DBCustomer mCustomer;
    /**
     * Set by resetToInitialState and cleared by didAppear only once the list is visible, so a
     * reset done while hidden clears the search text the next time the list appears.
     */
    private boolean mShouldResetSearch;
    /**
     * Only read in onCreateView, so it has to be set before the view is built to have any effect.
     */
    private boolean mShowCancelButton;

    public RegisterCustomersListContainerFragment() {
        setTitleResId(R.string.ic_people);
    }

    @Override
    public NavigationFragment getNavigationFragment() {
        return mNavigationFragment;
    }

    public void setShowCancelButton(boolean showCancelButton) {
        mShowCancelButton = showCancelButton;
    }

    public void setCustomer(DBCustomer customer) {
        // The list highlight only updates if the view already exists; otherwise onViewCreated
        // applies it later.
        mCustomer = customer;
        invalidateView();
    }

    public DBCustomer getCustomer() {
        // Lazily falls back to the order's customer and caches it in the field, so a valid stored
        // customer always wins over the order's. After a reset clears the field, the next call
        // takes the order's customer again if an order is still set.
        DBOrder order = getOrder();
        if (!DBCustomer.isValidCustomer(mCustomer) && order != null) {
            mCustomer = order.getCustomer();
        }
        return mCustomer;
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();

        // Popping to the root first, without animation, leaves the list on top so its selection
        // can be cleared directly.
        mNavigationFragment.popToRootFragmentAnimated(false);

        if (mNavigationFragment.getTopFragment() instanceof RegisterCustomersListFragment) {
            RegisterCustomersListFragment customersListFragment = (RegisterCustomersListFragment)mNavigationFragment.getTopFragment();
            customersListFragment.selectCustomer(null);
        }
        mCustomer = null;
        mShouldResetSearch = true;
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // An empty stack means onCreateView has not pushed the list yet, so there is nothing to
        // show or reload.
        if (mNavigationFragment.getFragments().isEmpty()) {
            return;
        }

        DBCustomer customer = getCustomer();
        // With a valid customer the detail screen is shown; otherwise the list is refreshed, with
        // the search text cleared first if a reset is pending.
        if (DBCustomer.isValidCustomer(customer)) {
            showCustomerDetails(customer);
        } else {
            if (mShouldResetSearch && mCustomerListFragment.isVisible()) {
                mCustomerListFragment.getSearchTextView().setText("");
                mShouldResetSearch = false;
            }
            mCustomerListFragment.reloadData();
        }
    }

    @Override
    public void selected() {
        super.selected();
        // showCustomerDetails ignores an invalid or null customer, while the list still receives
        // it, so a null here clears the list selection.
        DBCustomer customer = getCustomer();
        showCustomerDetails(customer);
        mCustomerListFragment.selectCustomer(customer);
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        // The restriction is applied first, then the order's customer, or null when there is no
        // order, becomes the current customer.
        setupAllowedCustomers(order);

        setCustomer(order == null ? null : order.getCustomer());
    }

    /**
     * A null order leaves any earlier restriction in place, and an order with no bookings removes
     * it. Otherwise each booking's customer is mapped to its parent-or-self, and bookings without
     * a customer are skipped. For example, two bookings for two children of one parent add the
     * same (id, mobileId) pair twice, since duplicates are kept. Bookings that all lack a customer
     * still set an empty allowed list rather than resetting it.
     */
    public void setupAllowedCustomers(DBOrder order) {
        // null -> will have no effect
        if (order == null) {
            return;
        }

        List<DBBooking> bookings = order.getBookings();

        if (!bookings.isEmpty()) {
            // (id, mobileId)
            List<Pair<Integer, Long>> allowedCustomerIds = new ArrayList<>();

            for (DBBooking booking : bookings) {
                DBCustomer customer = booking.getCustomer();
                if (customer == null) {
                    continue;
                }

                DBCustomer parent = customer.getParentOrSelf();
                allowedCustomerIds.add(Pair.create(parent.id, parent.mobileId));
            }

            mCustomerListFragment.setAllowedCustomers(allowedCustomerIds);
        } else {
            mCustomerListFragment.resetAllowedCustomers();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(com.velmeren.R.layout.fragment_register_customer, container, false);

        // Add button
        MaterialGlyphButton addButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_addcustomerbutton_style);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new customer form is prefilled with the cell phone taken from the list, for
                // example a number typed into the search.
                mEditFormHelper.createNewCustomer(view.getContext(), mCustomerListFragment.getCellPhone());
            }
        });

        if (mShowCancelButton) {
            FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cancel button closes the whole sub-page through the listener, then hides
                    // the keyboard.
                    if (getListener() != null) {
                        getListener().onSubPageClosed(RegisterCustomersListContainerFragment.this);
                    }
                    hideKeyboard();
                }
            });
            mCustomerListFragment.getNavigationItem().setLeftButton(cancelButton);
        }

        mCustomerListFragment.setListener(this);
        mCustomerListFragment.getNavigationItem().setTitle(com.velmeren.R.string.select_customer);
        mCustomerListFragment.getNavigationItem().setRightButton(addButton);

        // The list is pushed as root without animation before the navigation fragment is attached
        // to the layout placeholder by the child transaction.
        mNavigationFragment.setType(NavigationFragment.NavigationType.EMBEDDED);
        mNavigationFragment.pushFragmentAnimated(mCustomerListFragment, false);

        // Replace the placeholder in the fragment_register_customer layout with the navigation fragment
        getChildFragmentManager().beginTransaction().replace(com.velmeren.R.id.register_customers_placeholder, mNavigationFragment).commit();

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies a customer that was set before the view existed to the list selection.
        this.invalidateView();
    }

    private void invalidateView() {
        if (this.getView() == null) {
            return;
        }

        mCustomerListFragment.selectCustomer(this.getCustomer());
    }

    public void openCustomerPackagesTab(DBCustomer customer) {
        // Show the customer's details first
        CustomerDetailFragment customerDetailFragment = showDetailsFragmentForCustomer(customer);
        if (customerDetailFragment != null) {
            // No validity check runs here; if the fragment is not resumed no detail screen is
            // created and the packages tab is not opened.
            customerDetailFragment.openPackagesTab();
        }
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment listFragment, DBCustomer customer) {
        // A null customer from the list means deselection; both cases store the value first.
        setCustomer(customer);
        if (customer == null) {
            notifyListenerCustomerDeselected();
        } else {
            notifyOnCustomerSelected(customer);
        }
    }

    @Override
    public void showCustomerDetails(DBCustomer customer) {
        showCustomerDetails(customer, null);
    }

    public void showCustomerDetails(DBCustomer customer, CustomerDetailFragment.Subpage subpageToSelect) {
        // Both null and invalid customers are ignored, so callers can pass whatever the list or
        // order returned.
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        showDetailsFragmentForCustomer(customer, subpageToSelect);
    }

    private CustomerDetailFragment showDetailsFragmentForCustomer(DBCustomer customer) {
        return showDetailsFragmentForCustomer(customer, null);
    }

    private CustomerDetailFragment showDetailsFragmentForCustomer(DBCustomer customer, CustomerDetailFragment.Subpage subpageToSelect) {
        // Returning null while not resumed lets openCustomerPackagesTab skip the tab step.
        if (!isResumed()) {
            return null;
        }

        ICFragment topFragment = mNavigationFragment.getTopFragment();
        // Only a detail screen at the very top is replaced, so moving from customer to customer
        // does not pile up detail screens; a detail screen lower in the stack stays.
        if (topFragment instanceof CustomerDetailFragment) {
            mNavigationFragment.popFragmentAnimated(false);
        }

        CustomerDetailFragment customerDetailFragment = new CustomerDetailFragment();
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops whatever is on top when the button is tapped, which is normally this detail
                // screen.
                mNavigationFragment.popFragmentAnimated(false);
            }
        });
        cancelButton.setText(com.velmeren.R.string.app_general_close);

        customerDetailFragment.getNavigationItem().setLeftButton(cancelButton);
        customerDetailFragment.setListener(this);
        customerDetailFragment.setCustomer(customer);
        if (subpageToSelect != null) {
            customerDetailFragment.setSubpageToSelect(subpageToSelect);
        }

        mNavigationFragment.pushFragmentAnimated(customerDetailFragment, false);

        return customerDetailFragment;
    }

    // CustomerDetailFragment.EventListener

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        // The detail screen's order item event is passed up unchanged to the sub-page listener.
        notifyOrderItemCreated(customer, orderItem);
    }

    @Override
    public void onNavigateToCustomer(DBCustomer customer) {
        // Goes through the validity check and replaces a detail screen that sits on top.
        showCustomerDetails(customer);
    }

    @Override
    public void onCustomerDeleted() {
        if (mCustomerListFragment != null) {
            // The list is reloaded and then asked to select its initial customer.
            mCustomerListFragment.reloadData();
            mCustomerListFragment.selectInitialCustomer();
        }
    }

    //
    // EventListener
    //
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onCustomerSelected(DBCustomer customer);
        void onCustomerDeselected();
        void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);
    }

    @Override
    public RegisterCustomersListContainerFragment.EventListener getListener() {
        // The cast throws a ClassCastException when the listener set on the base class does not
        // implement this interface.
        return (RegisterCustomersListContainerFragment.EventListener) super.getListener();
    }

    /**
     * A null note is ignored; otherwise an edit screen with cancel and done buttons is pushed onto
     * the stack.
     */
    private void showEditFromForNote(final DBCustomerNote appointment, int barTitleId) {
        if (appointment == null) {
            return;
        }

        final CustomerNoteEditFragment noteEditFragment = new CustomerNoteEditFragment();
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNavigationFragment.popFragmentAnimated(false);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen stays open when validation fails or when no model is produced. On
                // success the note is saved with relations and a change broadcast is sent before
                // the screen is popped.
                if (noteEditFragment.validateItemValues()) {
                    DBCustomerNote note = noteEditFragment.formToModel();
                    if (note == null) {
                        return;
                    }

                    note.saveWithRelations();
                    BroadcastManager.broadcastEntityChanges(DBCustomerNote.class);

                    mNavigationFragment.popFragmentAnimated(false);
                }
            }
        });

        noteEditFragment.setNote(appointment);
        noteEditFragment.getNavigationItem().setTitle(barTitleId);
        noteEditFragment.getNavigationItem().setLeftButton(cancelButton);
        noteEditFragment.getNavigationItem().setRightButton(doneButton);
        noteEditFragment.getNavigationItem().setRightPaddingDimenRes(com.velmeren.R.dimen.zero);

        mNavigationFragment.pushFragmentAnimated(noteEditFragment, false);
    }

    private void deleteNote(final DBCustomerNote note) {
        if (note == null) {
            return;
        }

        // The deletion is a soft delete: the note is flagged and saved without relations. Two
        // broadcasts follow, one for the note entity type and one with the order-customer-changed
        // action.
        note.markAsDeleted();
        note.saveWithoutRelations();
        BroadcastManager.broadcastEntityChanges(DBCustomerNote.class);
        BroadcastManager.sendBroadcast(new Intent("ORDER_CUSTOMER_CHANGED"));
    }

    @Override
    public void onNoteSelected(DBCustomerNote note) {
        showEditFromForNote(note, com.velmeren.R.string.note_edit);
    }

    @Override
    public void onNoteEditSelected(DBCustomerNote note) {
        // Selecting a note and choosing edit open the same edit screen with the same title.
        showEditFromForNote(note, com.velmeren.R.string.note_edit);
    }

    @Override
    public void onNoteDeleteSelected(DBCustomerNote note) {
        deleteNote(note);
    }

    private void notifyListenerCustomerDeselected() {
        // Every notify helper drops the event when no listener is set.
        if (getListener() != null) {
            getListener().onCustomerDeselected();
        }
    }

    private void notifyOnCustomerSelected(DBCustomer customer) {
        if (getListener() != null) {
            getListener().onCustomerSelected(customer);
        }
    }

    private void notifyOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemCreated(customer, orderItem);
        }
    }

    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        // The edited or created customer is always shown. It becomes the selected customer for the
        // listener only when the list has no allowed-customer restriction.
        showCustomerDetails(customer);

        if (mCustomerListFragment.hasAllowedCustomers()) {
            return;
        }

        notifyOnCustomerSelected(customer);
    }
}
