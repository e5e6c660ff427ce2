/*
 * Shows today's walk-in check-ins that are checked in or in service, reloaded from the database
 * when the view is created, when the page appears and when it is reset. mCheckIns and the row
 * titles are built together, so a tapped position indexes straight into mCheckIns. A tap opens
 * EditCheckInDialog. When its callback runs, each of the check-in's services goes to the listener
 * with the check-in's provider and customer, the check-in is set to in service and saved, and the
 * list reloads.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The register's walk-in tab: today's check-ins still waiting or in service. A tap completes the
 * check-in (provider and services, when missing) and puts its services in the cart; a long tap
 * shows the customer.
 */
public class WalkInRegisterSubpage extends RegisterSubPageFragment {

    /**
     * The host has to implement this interface, because getListener casts to it.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onProductServiceSelected(DBProductService product, DBEmployee provider, DBCustomer customer, boolean showDetailsForOrderItem);
        void onCustomerDetailsRequested(DBCustomer customer);
    }

    private ListView mListView;
    private TextView mEmptyTextView;
    /**
     * Kept parallel to the adapter rows; it is refilled together with the titles in reloadData.
     */
    private final List<DBWalkInCustomer> mCheckIns = new ArrayList<>();

    public WalkInRegisterSubpage() {
        setTitleResId(com.velmeren.isskit.R.string.ic_directions_walk);
    }

    @Override
    public EventListener getListener() {
        // The cast throws ClassCastException if the attached listener does not implement this
        // subinterface.
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walk_in_subpage, container, false);
        mListView = view.findViewById(R.id.list_view);
        mEmptyTextView = view.findViewById(R.id.empty_text_view);
        mListView.setEmptyView(mEmptyTextView);

        mListView.setOnItemClickListener((parent, itemView, position, id) -> onCheckInSelected(mCheckIns.get(position)));
        mListView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            // The customer lookup can return null, and then the long press only consumes the
            // event.
            DBCustomer customer = getCustomer(mCheckIns.get(position));
            if (customer != null && getListener() != null) {
                getListener().onCustomerDetailsRequested(customer);
            }
            // Returning true consumes the long press, so no ordinary item click follows it.
            return true;
        });
        reloadData();
        return view;
    }

    @Override
    public void didAppear() {
        super.didAppear();
        reloadData();
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        reloadData();
    }

    /**
     * Today's check-ins that are waiting or in service, oldest first.
     */
    static List<DBWalkInCustomer> loadOpenCheckIns() {
        // Excludes check-ins from before the start of today, as DateUtil computes it, even if they
        // are still open.
        return new Select().from(DBWalkInCustomer.class)
                .where("isDeleted = 0")
                .and("checkInDate >= ?", DateUtil.beginningOfDay().getTime())
                .and("status IN (?, ?)", DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId(), DBWalkInCustomer.CheckInStatus.InService.getStatusId())
                .orderBy("checkInDate")
                .execute();
    }

    private void reloadData() {
        if (mListView == null) {
            return;
        }
        // Cleared first so the rows and the list stay in step after each reload.
        mCheckIns.clear();
        mCheckIns.addAll(loadOpenCheckIns());

        List<String> titles = new ArrayList<>();
        for (DBWalkInCustomer checkIn : mCheckIns) {
            DBEmployee employee = checkIn.getEmployee();
            // a walk-in checked in by phone number alone has no name
            String name = checkIn.walkInCustomerName != null ? checkIn.walkInCustomerName : checkIn.walkInCustomerCellPhone;
            // With a provider, a row reads as the name or phone number followed by the provider's
            // full name in parentheses; without one, it is the name or phone number alone.
            titles.add(employee != null
                    ? String.format("%s (%s)", name, employee.getFullName())
                    : name);
        }
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    private DBCustomer getCustomer(DBWalkInCustomer checkIn) {
        // Matches by server id or by mobile id, and may return null when neither matches a stored
        // customer.
        return SyncableEntity.findByIdOrMobileId(DBCustomer.class, checkIn.customerId, checkIn.customerMId);
    }

    private void onCheckInSelected(final DBWalkInCustomer checkIn) {
        // Nothing is added to the cart or saved until the dialog runs this callback.
        EditCheckInDialog.show(getChildFragmentManager(), checkIn, false, false, false, () -> {
            DBCustomer customer = getCustomer(checkIn);
            DBEmployee provider = checkIn.getEmployee();
            if (getListener() != null) {
                // Sends one call per service, all with the same provider and customer, and false
                // for showing item details.
                for (DBProductService service : checkIn.getServices()) {
                    getListener().onProductServiceSelected(service, provider, customer, false);
                }
            }
            // The status change and the save run even when there is no listener; only the service
            // loop is guarded.
            checkIn.status = DBWalkInCustomer.CheckInStatus.InService.getStatusId();
            checkIn.markAsUpdated();
            checkIn.saveAndNotifyChanges();
            // An in-service check-in still matches the query, so its row stays in the list after
            // the reload.
            reloadData();
        });
    }
}
