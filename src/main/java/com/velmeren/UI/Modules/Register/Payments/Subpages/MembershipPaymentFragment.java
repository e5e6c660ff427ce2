/*
 * Pays an order from a membership balance held by the customer's family, through a web payment
 * task. Setup loads the family's active memberships that have a positive balance, sorted largest
 * first. If there are none, an error is shown; if there is one, it is charged at once; if there
 * are several, they fill a picker and tips are prompted, after which processPayment charges the
 * one picked. The mIsProcessing flag is shared by startWebRequest and the completion listener, so
 * only one request runs at a time. On success, the local membership balances are reduced using the
 * returned transaction data.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MembershipPaymentFragment extends BaseProcessingPaymentFragment {

    private LinearLayout mErrorContainer;
    private TextView mErrorMessageTextView;

    private OptionFormItem mFamilyMembershipsItem;

    /**
     * The membership to charge: set directly when there is exactly one, otherwise read from the
     * picker in processPayment.
     */
    private DBMembershipInfo mSelectedMembershipInfo = null;

    /**
     * True from startWebRequest until the web task reports completion; any call in between is
     * logged and skipped.
     */
    private boolean mIsProcessing = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_membership_payment;
    }

    @Override
    protected void invalidateView() {
        View view = getView();
        if (view == null) {
            return;
        }

        State state = getState();

        // Only the error container responds to state here; it is visible in the Error state alone.
        mErrorContainer.setVisibility(state == State.Error ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void performAdditionalSetup(View view) {
        super.performAdditionalSetup(view);

        mErrorContainer = (LinearLayout)view.findViewById(R.id.errorContainer);
        mErrorMessageTextView = (TextView)view.findViewById(R.id.errorMessageTextView);

        mFamilyMembershipsItem = (OptionFormItem)view.findViewById(R.id.family_memberships_item);

        List<DBMembershipInfo> familyMemberships = getFamilyMemberships();
        // With zero memberships the no-valid-membership error is shown; with exactly one, the
        // picker and the tip prompt are skipped; with more than one, the user chooses, and the
        // highest balance is preselected.
        if(familyMemberships.isEmpty()){
            mErrorMessageTextView.setText(LocalizationManager.getString(R.string.error_no_valid_membership));
            setState(State.Error);
        }
        else if(familyMemberships.size() == 1){
            mSelectedMembershipInfo = familyMemberships.get(0);
            startWebRequest();
        }
        else {
            // Picker rows show each membership's description, and any item that is not a
            // DBMembershipInfo gets null text.
            mFamilyMembershipsItem.setItemTextConverter(itemModel -> {
                if (!(itemModel instanceof DBMembershipInfo)) {
                    return null;
                }
                DBMembershipInfo membershipInfo = (DBMembershipInfo) itemModel;
                return membershipInfo.getDescription();
            });
            mFamilyMembershipsItem.setOptionsModels(familyMemberships);
            mFamilyMembershipsItem.setValue(familyMemberships.get(0));
            promptForTipsOnCurrentScreen();
        }
    }

    private List<DBMembershipInfo> getFamilyMemberships(){
        DBOrder order = getOrder();
        if (order == null) {
            return new ArrayList<>(); // Return empty list instead of null
        }
        
        List<DBMembershipInfo> familyMemberships = DBMembershipInfo.getActiveForFamily(order.getCustomer(), DBMembershipInfo.ProductType.Membership);
        
        // Memberships with a null, zero or negative balance are dropped; balances 20, 0, null and
        // 35 leave 20 and 35.
        List<DBMembershipInfo> validMemberships = ListHelper.filter(familyMemberships, membershipInfo -> membershipInfo.balance != null && membershipInfo.balance > 0);
        if (validMemberships.isEmpty()) {
            return new ArrayList<>(); 
        }
        
        // Comparing right against left sorts in descending order, so 35 comes before 20 and
        // becomes the picker's default.
        ListHelper.orderBy(validMemberships,
                (left, right) -> Double.compare(right.balance, left.balance)
        );
        
        return validMemberships;
    }

    @Override
    public void processPayment() {
        setState(State.Wait);

        // The cast relies on the picker holding only the DBMembershipInfo models set during setup.
        mSelectedMembershipInfo = (DBMembershipInfo)mFamilyMembershipsItem.getValue();

        startWebRequest();
    }

    protected void startWebRequest(){
        if (mIsProcessing) {
            LogManager.log("Membership payment request is already in progress. Skipping duplicate call.");
            return;
        }

        mIsProcessing = true;

        WebTask task = createWebTask();
        task.execute();
    }

    protected WebTask createWebTask(){
        DBOrder order = this.getOrder();

        // With no selected membership, customData stays null and no membershipId is sent.
        Map<String, Object> customData = mSelectedMembershipInfo != null ? new HashMap<String, Object>() : null;

        if(customData != null){
            customData.put("membershipId", mSelectedMembershipInfo.membershipId);
        }

        WebPaymentTask.WebPaymentCompletionListener completionListener = (task, succeeded, message, response) -> {
            // The flag is reset before either outcome, so another request can start after a
            // failure.
            mIsProcessing = false;   // Reset processing flag
            if (!succeeded) {
                ICAlertDialog.toastError(message);
                notifyListenerOfCancelledPayment(null);
                return;
            }
            // The payment uses the amount returned by the server, not the requested amount.
            DBPayment payment = preparePayment(response.amount);
            payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
            payment.externalTransactionData = response.transactionData;
            // Local balances are reduced by the amounts in the transaction data before the payment
            // is handed to the listener.
            DBMembershipInfo.updateMembershipBalances(response.transactionData, Money::subtract);
            notifyListenerOfFinishedPayment(payment);

        };

        return WebPaymentTask.createForOrder(
                WebPaymentTask.WebPaymentType.Membership,
                order,
                null,
                getFullPaymentAmount(),
                false,
                true,
                customData,
                completionListener);
    }
}
