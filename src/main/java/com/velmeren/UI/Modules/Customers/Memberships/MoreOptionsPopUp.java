/*
 * Builds a popup menu of membership actions from the membership's status and balance. Each entry
 * is a row that dismisses the popup, then forwards one call to the EventListener. Because the rows
 * read mListener at click time, setListener may be called after construction. With no listener
 * set, a tap only closes the popup.
 */
package com.velmeren.UI.Modules.Customers.Memberships;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.R;

/**
 * The actions of one membership, by its state: an active one can be edited, charged on another
 * day, have its balance changed, refunded or moved to store credit, be suspended or cancelled; a
 * suspended one resumed; a finished or cancelled one reactivated; a failed one renewed now.
 * Its history is always offered.
 */
public class MoreOptionsPopUp extends PopupWindow {

    public interface EventListener {
        void onEditPressed();

        void onCancelAndStartNew();

        void onResume(MembershipOperation.MembershipActivationType activationType);

        void onViewHistory();

        void onChangeNextChargeDate();

        void onTransferBalance();

        void onSuspend();

        void onCancel(boolean withRefund);

        void onChangeBalance(boolean withRefund);
    }

    private final LinearLayout mLayout;
    private EventListener mListener;

    public MoreOptionsPopUp(Context context, DBMembershipInfo membershipInfo) {
        // The last argument makes the popup focusable. The content is a fresh vertical
        // LinearLayout that is filled below.
        super(new LinearLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mLayout = (LinearLayout) getContentView();
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setBackgroundColor(Color.WHITE);
        mLayout.setElevation(8f);
        // setOutsideTouchable lets a tap outside the popup dismiss it. The transparent background
        // leaves only the white layout and its elevation visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);

        // Active and Future share one menu. Any other value that fromString returns, besides those
        // matched below, gets only reactivate and history.
        DBMembershipInfo.Status status = DBMembershipInfo.Status.fromString(membershipInfo.status);
        // The check is strictly greater than zero, so a zero or negative balance hides refund and
        // transfer.
        boolean hasBalance = membershipInfo.getBalance() > 0;
        if (status == DBMembershipInfo.Status.Active || status == DBMembershipInfo.Status.Future) {
            add(R.string.app_general_edit, () -> mListener.onEditPressed());
            add(R.string.membership_change_next_charge_date, () -> mListener.onChangeNextChargeDate());
            // The same listener method covers both entries: false here is a plain balance change,
            // and true below is a refund.
            add(R.string.change_balance, () -> mListener.onChangeBalance(false));
            if (hasBalance) {
                add(R.string.membership_balance_refund, () -> mListener.onChangeBalance(true));
                add(R.string.transfer_balance_to_store_credit, () -> mListener.onTransferBalance());
            }
            add(R.string.membership_suspend, () -> mListener.onSuspend());
            add(R.string.cancel_membership, () -> mListener.onCancel(false));
            add(R.string.membership_cancel_with_refund, () -> mListener.onCancel(true));
            add(R.string.cancel_and_start_new, () -> mListener.onCancelAndStartNew());
        } else if (status == DBMembershipInfo.Status.Suspended || status == DBMembershipInfo.Status.Paused) {
            // Both suspended-style statuses offer two ways back, and each passes the activation
            // type that later decides the required permission.
            add(R.string.reschedule_membership, () -> mListener.onResume(MembershipOperation.MembershipActivationType.RescheduleRenewal));
            add(R.string.membership_renew, () -> mListener.onResume(MembershipOperation.MembershipActivationType.RenewNow));
            add(R.string.cancel_membership, () -> mListener.onCancel(false));
        } else if (status == DBMembershipInfo.Status.Failed) {
            add(R.string.membership_renew, () -> mListener.onResume(MembershipOperation.MembershipActivationType.RenewNow));
            add(R.string.app_general_edit, () -> mListener.onEditPressed());
            add(R.string.cancel_membership, () -> mListener.onCancel(false));
        } else {
            add(R.string.membership_reactivate, () -> mListener.onResume(MembershipOperation.MembershipActivationType.Reactivate));
        }
        // History is added after the status block, so it is the last row for every status.
        add(R.string.membership_history, () -> mListener.onViewHistory());
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * The padding values are raw pixels, not density-scaled.
     */
    private void add(int titleRes, Runnable action) {
        TextView item = new TextView(mLayout.getContext());
        item.setText(titleRes);
        item.setPadding(32, 24, 32, 24);
        item.setTextColor(Color.BLACK);
        item.setOnClickListener(v -> {
            dismiss();
            if (mListener != null) action.run();
        });
        mLayout.addView(item);
    }
}
