/*
 * Customer detail subpage for notes, stacking a header fragment that picks note types and an
 * alert-only flag above a notes list. The customer goes to the list and also decides which note
 * types the header offers. Filter changes from the header come back here and are applied to the
 * list. Remote loading is delegated to the list, and an outside listener for list events is held
 * here and handed to the list when the view is created.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesHeaderFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesListFragment;

import java.util.List;

public class CustomerNotesFragment extends CustomerSubPageFragment implements CustomerNotesHeaderFragment.EventListener {
    private final CustomerNotesHeaderFragment mNotesHeaderFragment = new CustomerNotesHeaderFragment();
    private final CustomerNotesListFragment mNotesListFragment = new CustomerNotesListFragment();

    /**
     * This is passed to the list only in onViewCreated, so setting it after the view exists does
     * not reach the list until the view is rebuilt.
     */
    private CustomerNotesListFragment.EventListener notesListener;

    public CustomerNotesListFragment.EventListener getNotesListener() {
        return notesListener;
    }

    public void setNotesListener(CustomerNotesListFragment.EventListener notesListener) {
        this.notesListener = notesListener;
    }

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mNotesListFragment.setCustomer(customer);

        // The available note types depend on the customer, so they are recomputed on every change.
        mNotesHeaderFragment.setAvailableNoteTypes(DBCustomerNoteType.getAvailableNoteTypes(customer));
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notes_sub_page, container, false);

        return root;
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        mNotesListFragment.requestRemoteDataIfNeeded();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The children get their data and listeners before the transaction commits, so these are
        // in place when the children attach.
        mNotesListFragment.setCustomer(getCustomer());
        mNotesListFragment.setListener(getNotesListener());
        mNotesHeaderFragment.setListener(this);
        mNotesHeaderFragment.setAvailableNoteTypes(DBCustomerNoteType.getAvailableNoteTypes(getCustomer()));

        mNotesListFragment.getNavigationItem().setVisible(false);
        mNotesHeaderFragment.getNavigationItem().setVisible(false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.header, mNotesHeaderFragment)
                .replace(R.id.container, mNotesListFragment)
                .commit();
    }

    @Override
    public void onNotesFilterChanged(List<Integer> notesTypeIds, boolean alertNotesOnly) {
        // Forwards both the selected type ids and the alert-only flag to the list, which applies
        // the filter.
        mNotesListFragment.applyFilter(notesTypeIds, alertNotesOnly);
    }
}
