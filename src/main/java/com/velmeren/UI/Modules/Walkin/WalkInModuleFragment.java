/*
 * Runs the walk-in check-in loop on one screen. A search builds a new customer list page, hands it
 * the typed phone and clears the field. The page reports back either a picked customer or a phone
 * that matched no customer. Either way a DBWalkInCustomer is built, saved, sent up in the
 * background, and the list is replaced with a fresh one for the next person.
 */
package com.velmeren.UI.Modules.Walkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WalkInCustomersPutTask;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Walkin.Subpages.CustomersList.WalkInCustomersListPage;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

import java.util.Collections;

/**
 * The walk-in kiosk: a customer types their phone number and looks it up; a found customer (or a
 * number no customer has) is checked in, saved locally and uploaded to location/walkin/customers.
 */
public class WalkInModuleFragment extends ModuleDetailFragment implements WalkInCustomersListPage.EventListener {
    /**
     * Always the page that showListPage placed most recently; earlier instances are dropped when
     * replaced.
     */
    private WalkInCustomersListPage mListPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walk_in_module, container, false);
        EditText phone = view.findViewById(R.id.walk_in_phone_edit_text);
        view.findViewById(R.id.walk_in_search_button).setOnClickListener(v -> {
            // A new page is placed before the search, so the phone goes to an empty page and not
            // to one left over from an earlier search.
            showListPage();
            mListPage.setStringToSearch(phone.getText().toString());
            phone.setText("");
        });
        showListPage();
        return view;
    }

    private void showListPage() {
        mListPage = new WalkInCustomersListPage();
        mListPage.setListener(this);
        // replace removes whichever page was shown; allowing state loss keeps the swap from
        // throwing if the fragment's state has already been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.walk_in_page_container, mListPage)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCancelButtonPressed(WalkInBasePageFragment page) {
        showListPage();
    }

    @Override
    public void onNewCustomerWithSearchingPhone(String phone) {
        DBWalkInCustomer checkIn = new DBWalkInCustomer();
        // Only the phone is known here, so no customer record is attached to the check-in.
        checkIn.walkInCustomerCellPhone = phone;
        checkIn(checkIn);
    }

    @Override
    public void onCustomerSelected(DBCustomer customer) {
        DBWalkInCustomer checkIn = new DBWalkInCustomer();
        checkIn.setCustomer(customer);
        checkIn(checkIn);
    }

    /** Stores the check-in, uploads it, and starts over for the next customer. */
    private void checkIn(DBWalkInCustomer checkIn) {
        // Saved on the device before the upload starts, so the check-in stays stored even if the
        // background upload fails; the task gets a one-item list.
        checkIn.save();
        WalkInCustomersPutTask.runInBackground(Collections.singletonList(checkIn));
        ICAlertDialog.toastMessage(R.string.walk_in_checked_in);
        showListPage();
    }
}
