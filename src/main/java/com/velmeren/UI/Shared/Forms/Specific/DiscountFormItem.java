/*
 * Edits the discounts of an item in one of two modes chosen by mShowSimpleDiscount. With the mode
 * off, the row shows a summary (a single discount's text, "multiple" or a select prompt), and
 * showDiscountPopup opens a popup whose choice returns through onDiscountsSelected. With the mode
 * on, a percent/amount segmented control and a decimal number input edit one simple discount.
 * setValue normalizes each incoming list to that single discount unless a saved one is present,
 * and derives the type from the list it keeps. mIsDiscountsChanged records edits made through the
 * inline controls or reported by the popup.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DiscountFormItem extends TitleValueFormItem<List<DBDiscount>> implements FormItem.EventListener, DiscountPopupFragment.EventListener {

    /**
     * Can stay null until getType first runs, which then defaults it to PERCENT.
     */
    private DiscountType mType;

    private String mDiscountPopupTitle;
    /**
     * Read by adjustDiscounts and invalidateView; set it before setValue so incoming lists are
     * normalized.
     */
    private boolean mShowSimpleDiscount = false;
    private boolean mIsDiscountsChanged = false;

    private FragmentManager mFragmentManager;

    public boolean isDiscountsChanged() { return mIsDiscountsChanged; }
    public void setShowSimpleDiscount(boolean showSimpleDiscount) {
        this.mShowSimpleDiscount = showSimpleDiscount;
    }

    // region controls
    private NumberInputFormItem mNumberInputFormItem;
    private SegmentedControlFormItem mSegmentedControlFormItem;
    private TextView mDiscountTextView;
    private View mAccessoryView;
    // endregion

    public NumberInputFormItem getNumberInputFormItem() {
        return mNumberInputFormItem;
    }

    /**
     * Works on the current value, so an unsaved entry in it gets its couponCode rewritten by this
     * call.
     */
    public DBDiscount getSimpleDiscount() {
        return getSimpleDiscount(getValue());
    }

    /**
     * A null list gives null. A single saved discount is returned as it is. Otherwise the result
     * is the first discount without a saved id (id null or 0), and its couponCode is overwritten
     * in place with the system simple-discount code.
     */
    private DBDiscount getSimpleDiscount(List<DBDiscount> discounts) {
        if (discounts == null) return null;

        if (DBDiscount.hasSingleSavedDiscount(discounts)) {
            return discounts.get(0);
        }

        // Reached when the list does not hold a single saved discount; if no entry has a null or
        // zero id, the result is null.
        DBDiscount discount = ListHelper.firstOrDefault(discounts, d -> d.id == null || d.id == 0);
        if (discount != null) {
            discount.couponCode = DBDiscount.getSystemDiscountCode(DBDiscount.SystemDiscountType.SimpleDiscount);
        }
        return discount;
    }

    @NonNull
    public DiscountType getType() {
        if (mType == null) setType(DiscountType.PERCENT);
        return mType;
    }

    private void setType(DiscountType value) {
        mType = value;
    }

    /**
     * Uses mNumberInputFormItem, so call it after instanceInitialize has looked up the child
     * views.
     */
    public void setFragmentManager(FragmentManager fm) {
        mFragmentManager = fm;
        mNumberInputFormItem.setFragmentManager(fm);
    }

    public DiscountFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In simple mode the result is either the list unchanged, when its simple discount is saved,
     * or a one-item list with a new unsaved discount. Example: null gives [0 Percentage]; [unsaved
     * 5 Amount, other] gives [new 5 Amount], dropping the other entry.
     */
    private List<DBDiscount> adjustDiscounts(List<DBDiscount> discounts) {
        if (!mShowSimpleDiscount) return discounts;

        DiscountType type = DiscountType.PERCENT;
        DBDiscount caseDiscount = getSimpleDiscount(discounts);

        if (caseDiscount != null && SyncableEntity.isValidEntityId(caseDiscount.id)) {
            // A saved discount is kept unchanged.
            return discounts;
        }

        if (caseDiscount == null) {
            // A zero-percent placeholder leaves the inline controls a discount to show even when
            // no list is given.
            caseDiscount = new DBDiscount(0, DBDiscount.AmountType.Percentage);
        } else {
            type = caseDiscount.getAmountType() == DBDiscount.AmountType.Amount ? DiscountType.AMOUNT : DiscountType.PERCENT;
            // Builds a new object from only the amount and the amount type of the found discount.
            caseDiscount = new DBDiscount(caseDiscount.amount, type == DiscountType.AMOUNT ? DBDiscount.AmountType.Amount : DBDiscount.AmountType.Percentage);
        }

        return Collections.singletonList(caseDiscount);
    }

    /**
     * Amount maps to AMOUNT; any other amount type, and a null or unmatched list, map to PERCENT.
     */
    private DiscountType adjustType(List<DBDiscount> discounts) {
        DBDiscount caseDiscount = getSimpleDiscount(discounts);
        DiscountType type = DiscountType.PERCENT;
        if (caseDiscount != null && caseDiscount.getAmountType() == DBDiscount.AmountType.Amount) {
            type = DiscountType.AMOUNT;
        }
        return type;
    }

    @Override
    public void setValue(List<DBDiscount> value) {
        this.invalidateValueAndNotify(value);
    }

    @Override
    public void setValue(List<DBDiscount> value, boolean validate, boolean needsInvalidate, boolean notifyListener) {
        // The list is normalized first, so the type is derived from the list that is actually
        // stored.
        value = adjustDiscounts(value);
        this.setType(this.adjustType(value));
        super.setValue(value, validate, needsInvalidate, notifyListener);
    }

    public void setDiscountPopupTitle(String discountPopupTitle){
        this.mDiscountPopupTitle = discountPopupTitle;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mAccessoryView = findViewById(R.id.accessoryView);
        mNumberInputFormItem = findViewById(R.id.number_form_item);
        mSegmentedControlFormItem = findViewById(R.id.segmented_control_form_item);
        mDiscountTextView = findViewById(R.id.discount_text_view_form_item);

        mNumberInputFormItem.setNumpadStyle(NumpadFragment.Style.DECIMAL);

        List<DiscountType> discountTypes = new ArrayList<>();
        discountTypes.add(DiscountType.PERCENT);
        discountTypes.add(DiscountType.AMOUNT);
        // The segments follow this order: percent first, then amount.
        mSegmentedControlFormItem.setOptionsModels(discountTypes);

        // Both child controls report to onFormItemValueChanged below.
        mNumberInputFormItem.setListener(this);
        mSegmentedControlFormItem.setListener(this);
    }

    public void showDiscountPopup(DBOrder order, DBOrderItem orderItem) {
        LogManager.log("Item discount button pressed.");
        // Gets the current list; the result returns through onDiscountsSelected and
        // onDiscountsChanged. It needs setFragmentManager to have been called.
        DiscountPopupFragment.show(mFragmentManager, getValue(),
                order, orderItem, mDiscountPopupTitle,
                DBOrderDiscount.AssignmentType.AssignedToItem, null, this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_disount;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // Guards calls made before instanceInitialize has looked up the child views.
        if (mSegmentedControlFormItem == null) return;

        mSegmentedControlFormItem.setVisible(mShowSimpleDiscount);
        mNumberInputFormItem.setVisible(mShowSimpleDiscount);
        mDiscountTextView.setVisibility(!mShowSimpleDiscount ? View.VISIBLE : View.GONE);
        mAccessoryView.setVisibility(View.VISIBLE);

        // Passing null in summary mode clears the segment selection.
        mSegmentedControlFormItem.invalidateValue(!mShowSimpleDiscount ? null : getType());

        List<DBDiscount> discounts = getValue();
        // Both enum values pass this check, so the number input is refreshed on every redraw,
        // showing 0 when no simple discount exists.
        if (getType() == DiscountType.PERCENT || getType() == DiscountType.AMOUNT) {
            DBDiscount caseDiscount = getSimpleDiscount();
            mNumberInputFormItem.invalidateValue(caseDiscount == null ? 0 : caseDiscount.amount);
        }

        String title = LocalizationManager.getString(R.string.select_discount);
        // One discount shows its own text, two or more show "multiple", and an empty or null list
        // keeps the select prompt.
        if (discounts != null && discounts.size() > 0) {
            if (discounts.size() == 1) {
                DBDiscount discount = discounts.get(0);
                title = discount.toString();
            } else {
                title = LocalizationManager.getString(R.string.multiple);
            }
        }
        mDiscountTextView.setText(title);

        mSegmentedControlFormItem.setInEditableState(isInEditableState());
        mNumberInputFormItem.setInEditableState(isInEditableState());

        // Runs last because it reads the number input's value that was just refreshed.
        invalidateValueTextView();
    }

    private void invalidateValueTextView() {
        // Currency text is built first and then replaced in percent mode. Example: a value of 15
        // gives "15 %", since %% prints a literal percent sign.
        String valueString = Money.formatCurrency(mNumberInputFormItem.getValue().doubleValue());
        if (getType() == DiscountType.PERCENT) {
            valueString = String.format("%s %%", mNumberInputFormItem.getValue());
        }
        mNumberInputFormItem.getValueTextView().setText(valueString);
    }

    // region FormItem.EventListener methods
    @Override
    public void onFormItemStartEditing(FormItem formItem) {
    }

    @Override
    public void onFormItemEndEditing(FormItem formItem) {
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean isVisible) { }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        // Events from any other form item are ignored.
        if (formItem != mNumberInputFormItem && formItem != mSegmentedControlFormItem) return;

        if (formItem == mSegmentedControlFormItem) {
            // The type changes before amountType is computed, so the new segment decides the
            // discount's amount type.
            setType((DiscountType) value);
        }

        // The amount comes from the event for the number input, and from the input's current value
        // for a segment change.
        Number caseDiscountAmount = formItem == mNumberInputFormItem
                ? (Number) value : mNumberInputFormItem.getValue();

        DBDiscount.AmountType amountType = getType() == DiscountType.AMOUNT
                ? DBDiscount.AmountType.Amount : DBDiscount.AmountType.Percentage;

        DBDiscount discount = getSimpleDiscount();

        List<DBDiscount> discounts;
        // A saved discount keeps its id and is changed in place; otherwise a new unsaved discount
        // replaces the value.
        if (discount != null && SyncableEntity.isValidEntityId(discount.id)) {
            // A saved discount is updated in place.
            discount.amount = caseDiscountAmount.doubleValue();
            discount.amountType = amountType.getValue();
            discounts = Collections.singletonList(discount);
        } else {
            discounts = Collections.singletonList(new DBDiscount(caseDiscountAmount.doubleValue(), amountType));
        }

        // The number-input path goes through this class's setValue, while the segment path calls
        // the base class's single-argument setValue.
        if (formItem == mNumberInputFormItem) {
            setValue(discounts);
        } else {
            super.setValue(discounts);
        }

        // Set after every handled edit, whichever control made it.
        mIsDiscountsChanged = true;
    }

    @Override
    public void onUserAction() { }
    // endregion

    // region Discount actions
    @Override
    public void onDiscountsSelected(List<DBDiscount> discounts, Map<DBOrderItem, List<DBDiscount>> itemsDiscountsMap) {
        // The popup's choice passes through the same normalization as any other value.
        this.setValue(discounts);
    }

    @Override
    public void onDiscountsChanged(boolean isDiscountsChanged) {
        // The popup can report false, which clears an earlier change flag.
        mIsDiscountsChanged = isDiscountsChanged;
    }
    // endregion

    public enum DiscountType {
        PERCENT(R.string.discount_percent),
        AMOUNT(R.string.discount_amount);

        private int mTitleStringRes;

        DiscountType(int titleStringRes) {
            this.mTitleStringRes = titleStringRes;
        }

        @NonNull
        @Override
        public String toString() {
            // The title is looked up on each call, so the text follows the current localization.
            return LocalizationManager.getString(mTitleStringRes);
        }
    }
}
