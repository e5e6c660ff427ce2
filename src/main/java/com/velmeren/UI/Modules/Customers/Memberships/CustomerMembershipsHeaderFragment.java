/*
 * Shows a segmented control of every membership status, scrollable, with the current status
 * selected, Active at first. Picking a different status stores it and tells the listener. The
 * listener is also told of the current status each time the view is built, so the host can load
 * the matching list.
 */
package com.velmeren.UI.Modules.Customers.Memberships;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter above a customer's memberships: one segment per membership status, Active first.
 */
public class CustomerMembershipsHeaderFragment extends FormFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onMembershipStatusSelected(DBMembershipInfo.Status selectedStatus);
    }

    /** A status as a segment, titled with its description. */
    static class StatusOption {
        /**
         * Wraps a status so the control shows its localized description through toString.
         */
        final DBMembershipInfo.Status status;

        StatusOption(DBMembershipInfo.Status status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(status.getDescriptionId());
        }
    }

    /**
     * Kept across view rebuilds, so a rebuilt header selects the last picked status and reports it
     * again.
     */
    private DBMembershipInfo.Status mStatus = DBMembershipInfo.Status.Active;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_memberships_header, container, false);
        SegmentedControlFormItem statusItem = view.findViewById(R.id.memberships_status_item);
        List<StatusOption> options = new ArrayList<>();
        StatusOption selected = null;
        for (DBMembershipInfo.Status status : DBMembershipInfo.Status.values()) {
            StatusOption option = new StatusOption(status);
            // The option matching the current status is remembered so the control can select it
            // after the options are set.
            if (status == mStatus) selected = option;
            options.add(option);
        }
        statusItem.setOptionsModels(options);
        statusItem.getTabLayout().setTabMode(TabLayout.MODE_SCROLLABLE); // seven statuses, each readable
        statusItem.setValue(selected);
        statusItem.setListener(new FormItem.EventListener() {
            @Override public void onFormItemStartEditing(FormItem item) {}
            @Override public void onFormItemValueChanged(FormItem item, Object newValue) {
                // Ignores values that are not a status option and re-selection of the current
                // status, so the listener only hears of real changes.
                if (!(newValue instanceof StatusOption) || ((StatusOption) newValue).status == mStatus) return;
                mStatus = ((StatusOption) newValue).status;
                if (getListener() != null) {
                    getListener().onMembershipStatusSelected(mStatus);
                }
            }
            @Override public void onFormItemVisibilityChanged(FormItem item, boolean visible) {}
            @Override public void onFormItemEndEditing(FormItem item) {}
        });
        // Reports the starting status once per view creation, before any user choice.
        if (getListener() != null) {
            getListener().onMembershipStatusSelected(mStatus);
        }
        return view;
    }
}
