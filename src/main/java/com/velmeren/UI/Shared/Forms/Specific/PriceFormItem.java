package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.isskit.Helpers.Callback;

import java.lang.ref.WeakReference;

/**
 * Price of an order item. When access permissions are validated, the numpad opens only after the
 * current user, or a manager's PIN, passes the price-change permission. With a predefined subtotal
 * the linked quantity item is kept at subtotal / price.
 */
public class PriceFormItem extends FinancialFormItem {

    public static final int CHANGE_PRICE_PERMISSION_CODE = 1116;

    private boolean mShouldValidateAccessPermissions;
    private WeakReference<QuantityFormItem> mQuantityFormItemReference;
    private Double mPredefinedSubtotal;

    public PriceFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldValidateAccessPermissions(boolean shouldValidateAccessPermissions) {
        mShouldValidateAccessPermissions = shouldValidateAccessPermissions;
    }

    public void invalidateSettings() {
        invalidateView();
    }

    public void setQuantityFormItem(WeakReference<QuantityFormItem> quantityFormItem, Double predefinedSubtotal) {
        mQuantityFormItemReference = quantityFormItem;
        mPredefinedSubtotal = predefinedSubtotal;
    }

    @Override
    public void showNumpad() {
        if (!mShouldValidateAccessPermissions || getFragmentManager() == null) {
            super.showNumpad();
            return;
        }

        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), CHANGE_PRICE_PERMISSION_CODE,
                R.string.enter_managers_pincode_to_change_price, R.string.user_has_no_permissions_to_change_price,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedBy) {
                        PriceFormItem.super.showNumpad();
                    }
                }, getFragmentManager());
    }

    @Override
    public void onNumpadValueChanged(com.velmeren.UI.Shared.Components.Numpad.NumpadFragment numpadFragment, Number newValue) {
        super.onNumpadValueChanged(numpadFragment, newValue);

        QuantityFormItem quantityFormItem = mQuantityFormItemReference == null ? null : mQuantityFormItemReference.get();
        double price = getValue();
        // A zero price has no quantity for the subtotal, so the quantity is left as it is.
        if (quantityFormItem == null || mPredefinedSubtotal == null || price == 0) {
            return;
        }
        quantityFormItem.setValue(mPredefinedSubtotal / price, true, true, false);
    }
}
