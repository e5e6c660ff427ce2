/*
 * Builds the membership form's views in code, with fields shown or hidden by mode, and turns them
 * into results. setup must run before the view is created, and the view must exist before validate
 * or the build methods run, as they read its widgets. CREATE yields a new membership, EDIT writes
 * price and renewal into the given membership, and CANCEL yields a request with a reason and a new
 * membership.
 */
package com.velmeren.UI.Modules.Customers.Memberships;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The membership form: a new membership (product, price, first charge day, renewal), an edit of
 * one (price, renewal), or a cancel-and-start-new (the reason, then the new membership).
 */
public class MembershipEditFragment extends ICFragment {

    public enum State {
        CREATE,
        EDIT,
        CANCEL
    }

    private State mState = State.CREATE;
    private DBMembershipInfo mMembershipInfo;
    private DBCustomer mCustomer;
    private List<DBProductService> mProducts;
    private Spinner mProductSpinner;
    private EditText mPriceEdit;
    private EditText mReasonEdit;
    private CheckBox mAutoRenewCheckBox;
    private Button mDateButton;
    /**
     * First charge day, today until the picker sets another one.
     */
    private Date mChargeDate = DateUtil.now();

    void setup(State state, DBMembershipInfo membershipInfo, DBCustomer customer) {
        mState = state;
        mMembershipInfo = membershipInfo;
        // Without a given customer, the membership's own customer is used; with neither, it stays
        // null.
        mCustomer = customer != null ? customer : membershipInfo == null ? null : membershipInfo.getCustomer();
    }

    public State getState() {
        return mState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        // Product and first charge day are chosen in CREATE and CANCEL, since both make a new
        // membership; EDIT keeps the product and only changes price and renewal.
        boolean picksProduct = mState != State.EDIT;

        if (mState == State.CANCEL) {
            mReasonEdit = new EditText(getActivity());
            mReasonEdit.setHint(R.string.membership_cancel_reason);
            layout.addView(mReasonEdit);
        }
        mProducts = DBProductService.getMembershipProducts();
        mProductSpinner = new Spinner(getActivity());
        mProductSpinner.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_dropdown_item, mProducts));
        mProductSpinner.setVisibility(picksProduct ? View.VISIBLE : View.GONE);
        layout.addView(mProductSpinner);

        mPriceEdit = new EditText(getActivity());
        mPriceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mPriceEdit.setHint(R.string.membership_price);
        // Only an edit starts with the current price; other modes leave it empty so the product
        // price can apply.
        if (mState == State.EDIT && mMembershipInfo != null) mPriceEdit.setText(String.valueOf(mMembershipInfo.price));
        layout.addView(mPriceEdit);

        mDateButton = new Button(getActivity());
        mDateButton.setText(LocalizationManager.getFormattedDate(mChargeDate));
        mDateButton.setVisibility(picksProduct ? View.VISIBLE : View.GONE);
        mDateButton.setOnClickListener(v -> pickDate());
        TextView dateTitle = new TextView(getActivity());
        dateTitle.setText(R.string.membership_first_charge_date);
        // The title shows and hides with the date button.
        dateTitle.setVisibility(mDateButton.getVisibility());
        layout.addView(dateTitle);
        layout.addView(mDateButton);

        mAutoRenewCheckBox = new CheckBox(getActivity());
        mAutoRenewCheckBox.setText(R.string.membership_auto_renew);
        // Renewal starts checked for a new membership, and follows the membership's value when one
        // is given.
        mAutoRenewCheckBox.setChecked(mMembershipInfo == null || mMembershipInfo.autoRenew);
        layout.addView(mAutoRenewCheckBox);
        return layout;
    }

    private void pickDate() {
        Calendar calendar = DateUtil.getCalendar(mChargeDate);
        DatePickerDialog picker = new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            // clear() resets the time fields, so the picked day is stored at midnight rather than
            // at the current time.
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(year, month, day);
            mChargeDate = picked.getTime();
            mDateButton.setText(LocalizationManager.getFormattedDate(mChargeDate));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Days before today cannot be picked.
        picker.getDatePicker().setMinDate(DateUtil.beginningOfDay().getTime());
        picker.show();
    }

    /** The error of the form, or null when it can be saved. */
    String validate() {
        // Checks run in order, reason, then product, then price, and the first failure is the one
        // returned.
        if (mState == State.CANCEL && TextUtils.isEmpty(mReasonEdit.getText().toString().trim())) {
            return LocalizationManager.getString(R.string.membership_cancel_reason);
        }
        if (mState != State.EDIT && mProductSpinner.getSelectedItem() == null) {
            return LocalizationManager.getString(R.string.error_no_valid_membership);
        }
        String price = mPriceEdit.getText().toString().trim();
        // An empty price passes, since building falls back to the product price; only typed text
        // that does not parse fails.
        if (!price.isEmpty() && MembershipOperationDialog.parseAmount(price) == null) {
            return LocalizationManager.getString(R.string.membership_price);
        }
        return null;
    }

    /** A new membership of the chosen product for the customer, charged first on the chosen day. */
    DBMembershipInfo buildNewMembership() {
        DBProductService product = (DBProductService) mProductSpinner.getSelectedItem();
        DBMembershipInfo info = new DBMembershipInfo();
        info.setProductService(product);
        info.name = product.toString();
        // The membership belongs to the parent customer when there is one, so a sub-contact's
        // membership is stored on its main customer.
        info.customerId = mCustomer == null ? null : mCustomer.getParentOrSelf().id;
        // A missing or non-positive default term becomes 1; e.g. 0 gives 1 and 12 stays 12.
        info.term = product.rmptDefaultTerm == null || product.rmptDefaultTerm <= 0 ? 1 : product.rmptDefaultTerm;
        Double price = MembershipOperationDialog.parseAmount(mPriceEdit.getText().toString());
        // A parsed price wins; otherwise the product price, and 0 when the product has none.
        info.price = price != null ? price : product.getPrice() == null ? 0 : product.getPrice();
        info.startDate = DateUtil.toSqlDate(DateUtil.now());
        info.nextChargeDate = DateUtil.toSqlDate(mChargeDate);
        info.autoRenew = mAutoRenewCheckBox.isChecked();
        info.isMembership = true;
        info.isActive = true;
        // Charged first today means Active; a later picked day, e.g. tomorrow, means Future.
        info.status = DateUtil.isSameDate(mChargeDate, DateUtil.now()) ? DBMembershipInfo.Status.Active.name() : DBMembershipInfo.Status.Future.name();
        return info;
    }

    /** Writes the edited price and renewal into the membership. */
    void applyEdit() {
        Double price = MembershipOperationDialog.parseAmount(mPriceEdit.getText().toString());
        // A price that does not parse leaves the old price unchanged; renewal is always written.
        if (price != null) mMembershipInfo.price = price;
        mMembershipInfo.autoRenew = mAutoRenewCheckBox.isChecked();
        mMembershipInfo.markAsUpdated();
    }

    /** The cancel-and-start-new request: today's cancellation with its reason, and the new membership. */
    MembershipOperation.RequestDetails buildCancelAndStartNew() {
        MembershipOperation.RequestDetails details = new MembershipOperation.RequestDetails();
        // The cancellation is dated now, and the reason is stored trimmed as already checked by
        // validate.
        details.mDate = DateUtil.now();
        details.mText = mReasonEdit.getText().toString().trim();
        details.mBalanceActionId = 0;
        // The new membership goes into the request as its map form, built from the same chosen
        // product, price, day and renewal.
        details.mInfoAsMap = buildNewMembership().toMapRepresentation();
        return details;
    }
}
