/*
 * The dialog is built from the undeleted void reasons. The caller sets the order, the approving
 * employee, optionally an item, and a listener before showing; mOrder must be set, because
 * performVoid uses it without a null check. The void button runs the void on the order model and
 * then prints the voided items that had already gone to the kitchen. If anything fails, the error
 * is reported and the dialog stays open. On success the dialog closes and only then calls
 * onVoided.
 */
package com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Voids an order, or one item of it (with a meal's sides), for a reason the company offers. The
 * void is recorded (DBVoidReport) with the approving employee; items already sent to the kitchen
 * are printed to the kitchen as voided when the "send void" setting is on.
 */
public class VoidReasonDialog extends PopupFragment {

    public interface EventListener {
        void onVoided();
    }

    private DBOrder mOrder;
    private DBOrderItem mOrderItem;
    private DBEmployee mApprovedBy;
    private EventListener mEventListener;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    /** Set to void only this item; otherwise the whole order is voided. */
    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
    }

    public void setApprovedBy(DBEmployee approvedBy) {
        mApprovedBy = approvedBy;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Queries the database on each call. The dialog keeps the list it got in onCreateView, so list
     * positions stay aligned with the names it shows.
     */
    static List<DBVoidReason> getVoidReasons() {
        return new Select().from(DBVoidReason.class)
                .where("isDeleted = 0")
                .orderBy("name")
                .execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_void_reason, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        final ListView reasonsListView = view.findViewById(R.id.list_view);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        final Button voidButton = view.findViewById(R.id.void_button);

        titleTextView.setText(mOrderItem != null
                ? LocalizationManager.getString(R.string.void_reason_title_item, mOrderItem.getDisplayName())
                : LocalizationManager.getString(R.string.void_reason_title_order));

        // names is built in the same order as reasons, so one list position indexes both lists.
        final List<DBVoidReason> reasons = getVoidReasons();
        List<String> names = new ArrayList<>();
        for (DBVoidReason reason : reasons) {
            names.add(reason.name);
        }
        reasonsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        reasonsListView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, names));
        // Without reasons set up, the void goes through without one.
        voidButton.setEnabled(reasons.isEmpty());
        // Any tap on a reason enables voiding, and single choice mode keeps exactly one reason
        // checked.
        reasonsListView.setOnItemClickListener((parent, itemView, position, id) -> voidButton.setEnabled(true));

        cancelButton.setOnClickListener(v -> dismiss());
        voidButton.setOnClickListener(v -> {
            // With nothing checked, getCheckedItemPosition returns -1. Here that can only happen
            // when there are no reasons, and then an empty DBVoidReason is passed instead.
            int position = reasonsListView.getCheckedItemPosition();
            DBVoidReason reason = position >= 0 && position < reasons.size() ? reasons.get(position) : new DBVoidReason();
            performVoid(reason);
        });
        return view;
    }

    private void performVoid(DBVoidReason reason) {
        try {
            // Both model calls return the items they voided, and that list drives the kitchen
            // print.
            List<DBOrderItem> voidedItems = mOrderItem != null
                    ? mOrder.voidItem(mOrderItem, reason, mApprovedBy)
                    : mOrder.voidOrder(reason, mApprovedBy);
            printVoidedItemsToKitchenIfNeeded(voidedItems);
        } catch (Exception e) {
            ICAlertDialog.reportException(e);
            return;
        }

        dismiss();
        if (mEventListener != null) {
            mEventListener.onVoided();
        }
    }

    private void printVoidedItemsToKitchenIfNeeded(List<DBOrderItem> voidedItems) {
        // Only items already sent to the kitchen are printed as voided; the kitchen never saw the
        // others.
        List<DBOrderItem> sentToKitchen = new ArrayList<>();
        for (DBOrderItem item : voidedItems) {
            if (item.isSentToKitchen()) {
                sentToKitchen.add(item);
            }
        }
        DBCompany company = DBCompany.currentCompany();
        // A saved sendVoid setting is used as it is. With none saved, the default is on for
        // restaurant companies and off when there is no current company.
        boolean sendVoid = Settings.getBool("sendVoid", company != null && company.getBusinessType().isRestaurant());
        if (sendVoid && !sentToKitchen.isEmpty()) {
            ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT, sentToKitchen);
            // Prints a kitchen-mode receipt that holds only those items, for this order.
            OrderDetailsDialog.printReceiptForOrder(mOrder, receiptSettings, getFragmentManager());
        }
    }
}
