/*
 * A number form item for money. Values are rounded to cents on every get and set, validated to
 * within plus or minus 999999, shown as formatted currency, and entered on the money numpad.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.Helpers.Money;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;

public class FinancialFormItem extends NumberInputFormItem {

    private static final double MAX_MONEY_TO_ENTER = 999999;

    public FinancialFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fails validation outside this range, so values beyond it are rejected by validateValue.
        addValidator(new NumberValidator(-999999.0, 999999.0));
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (getValueTextView() != null) {
            // A fixed placeholder is shown in the layout editor preview, where Money formatting is
            // skipped.
            String formattedValue = "0.00$";
            if (!isInEditMode()) {
                formattedValue = Money.formatCurrency(getValue());
            }

            getValueTextView().setText(formattedValue);
        }
    }

    @Override
    public NumpadFragment.Style getNumpadStyle() {
        return NumpadFragment.Style.MONEY;
    }

    @Override
    public Double getValue() {
        return Money.roundToCents(super.getValue());
    }

    @Override
    public void setValue(Number value) {
        super.setValue(Money.roundToCents(value));
    }
}
