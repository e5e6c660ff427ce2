/*
 * Edits one simple discount with an on-screen numpad and a free-text reason field, and reports
 * changes to its listener. Numpad values are written into the discount form item as a single
 * amount or percentage discount, and setDiscounts loads a list into the form; both paths go
 * through onDiscountsChanged. getDiscounts attaches the current reason to the simple discount
 * before returning the form's list. The reason field is hidden when the list holds a single saved
 * discount, and the getters return null while no view exists.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.Helpers.TextWatcher.BaseTextWatcher;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleDiscountFragment extends ICFragment implements NumpadFragment.EventListener {

    /**
     * Used only in the error text; the popup checks length against its own constant of the same
     * value.
     */
    private static final int MIN_REASON_LENGTH = 10;

    private DiscountFormItem mDiscountFormItem;
    private TextInputFormItem mReasonTextInputFormItem;

    /**
     * Set by onDiscountsChanged: true after numpad input, false after setDiscounts.
     */
    private boolean mIsDiscountsChanged = false;
    private List<DBDiscount> mDiscounts = new ArrayList<>();
    private NumpadFragment mNumpadFragment;

    public SimpleDiscountFragment() {
    }

    public String getDiscountReason() {
        View view = getView();
        if (view == null) {
            return null;
        }

        // Saves the caret position before focus is cleared and restores it afterwards, but only
        // when it is past the start.
        EditText editText = mReasonTextInputFormItem.getEditText();
        if(editText != null) {
            int position = editText.getSelectionEnd();
            mReasonTextInputFormItem.clearFocus();
            if(position > 0) {
                editText.setSelection(position);
            }
        }

        // Focus is cleared again here so that it also happens when there is no EditText.
        mReasonTextInputFormItem.clearFocus();
        return mReasonTextInputFormItem.getValue();
    }

    public void showReasonError(boolean needShow) {
        View view = getView();
        if (view == null) {
            return;
        }

        EditText reasonEditText = mReasonTextInputFormItem.getEditText();
        // The text watcher calls this with false, so typing removes the error.
        if (!needShow) {
            reasonEditText.setError(null);
            return;
        }

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Posted so it runs after pending UI work; the checks inside return early if the fragment
        // view or the field has gone away before it runs.
        reasonEditText.post(() -> {
            View fragmentView = getView();
            if (fragmentView == null || !reasonEditText.isAttachedToWindow()) {
                return;
            }

            try {
                reasonEditText.setError(LocalizationManager.getString(R.string.simple_discount_reason_error, MIN_REASON_LENGTH));
                mReasonTextInputFormItem.requestFocus();

                if (imm != null) {
                    imm.showSoftInput(reasonEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
            catch (Exception exception) {
            }

        });
    }

    public boolean isDiscountsChanged() {
        return mIsDiscountsChanged;
    }

    private void onDiscountsChanged(boolean hasChanges, boolean skipDiscountChecking) {
        mIsDiscountsChanged = hasChanges;

        if (getListener() != null) {
            // && binds tighter than ||, so this is hasChanges || (!skip && formChanged).
            // setDiscounts passes (false, true) and reports false; numpad input passes (true,
            // false) and reports true.
            getListener().onDiscountsChanged(hasChanges || !skipDiscountChecking && mDiscountFormItem.isDiscountsChanged());
        }
    }

    @Override
    public EventListener getListener() {
        // Cast: a listener that does not implement this EventListener throws ClassCastException on
        // first use.
        return (EventListener) super.getListener();
    }

    public List<DBDiscount> getDiscounts() {
        View view = getView();
        if (view == null) {
            return null;
        }

        // The reason is set on the simple discount object before the form's list is returned.
        DBDiscount discount = mDiscountFormItem.getSimpleDiscount();
        if(discount != null) {
            discount.setApplyingReason(getDiscountReason());
        }
        return mDiscountFormItem.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_discount, container, false);

        mDiscountFormItem = view.findViewById(R.id.discountItem);
        mReasonTextInputFormItem = view.findViewById(R.id.reasonItem);

        mDiscountFormItem.setShowSimpleDiscount(true);
        mDiscountFormItem.setFragmentManager(getChildFragmentManager());
        // The form's own numpad is turned off because this fragment embeds its own numpad below.
        mDiscountFormItem.getNumberInputFormItem().setShouldShowNumpad(false);

        mReasonTextInputFormItem.getEditText().addTextChangedListener(new BaseTextWatcher(){
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                showReasonError(false);
            }
        });

        // The Enter button is hidden, and onNumpadDidPressEnter does nothing.
        mNumpadFragment = new NumpadFragment(R.layout.fragment_numpad_simple_discount);
        mNumpadFragment.setShowEnterButton(false);
        getChildFragmentManager().beginTransaction().replace(R.id.numpadContainer, mNumpadFragment).commit();
        mNumpadFragment.setListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment caller, Number value) {
        View view = getView();
        if (view == null) {
            return;
        }

        DBDiscount discount = mDiscountFormItem.getSimpleDiscount();
        // When the form has no simple discount yet, a new one is created to hold the numpad value.
        if (discount == null) {
            discount = new DBDiscount();
        }
        // Any form type other than AMOUNT is treated as a percentage.
        DBDiscount.AmountType amountType = mDiscountFormItem.getType() == DiscountFormItem.DiscountType.AMOUNT
                ? DBDiscount.AmountType.Amount
                : DBDiscount.AmountType.Percentage;

        discount.amount = value.doubleValue();
        discount.amountType = amountType.getValue();
        // Replaces the whole form value with just this one discount.
        mDiscountFormItem.setValue(Collections.singletonList(discount));

        onDiscountsChanged(true, false);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment caller) {
    }

    public String getTitle() {
        // The title is the saved discount's name when there is exactly one; otherwise it is the
        // generic label.
        return DBDiscount.hasSingleSavedDiscount(mDiscounts)
                ? mDiscounts.get(0).getName()
                : LocalizationManager.getString(R.string.simple_discount);
    }

    public void setDiscounts(List<DBDiscount> discounts) {
        // The list is stored as given. If no view exists yet, invalidateView returns and
        // onViewCreated applies the list later.
        mDiscounts = discounts;
        invalidateView();
        // Loading a list always reports no change to the listener.
        onDiscountsChanged(false, true);
    }

    private void invalidateView() {
        View view = getView();
        if (view == null) {
            return;
        }

        mDiscountFormItem.setValue(mDiscounts);
        // The reason field is hidden for a single saved discount, which matches the popup skipping
        // the reason check in that case.
        mReasonTextInputFormItem.setVisibility(DBDiscount.hasSingleSavedDiscount(mDiscounts) ? View.GONE : View.VISIBLE);
    }

    public interface EventListener extends ICFragment.EventListener {
        void onDiscountsChanged(boolean isChanged);
    }
}
