package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;

import java.lang.ref.WeakReference;

/**
 * Quantity of an order item. Weighed items show the gross weight (quantity plus tare) with the
 * weight numpad; getValue(tare) gives the net quantity back. With a predefined subtotal the linked
 * price item is kept at subtotal / quantity.
 */
public class QuantityFormItem extends StepperNumberInputFromItem {

    public interface WeightUpdatesEventListener {
        void onStableWeightReceived(QuantityFormItem quantityFormItem, double weight);
    }

    private Double mTareWeight;
    private DBProductService.UnitsOfMeasure mUnits;
    private boolean mIsManualEntry;
    private WeightUpdatesEventListener mWeightUpdatesListener;
    private WeakReference<PriceFormItem> mPriceFormItemReference;
    private Double mPredefinedSubtotal;

    public QuantityFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Double getValue() {
        Number value = super.getValue();
        return value == null ? null : value.doubleValue();
    }

    /**
     * The net quantity: the shown value less the tare, when there is one.
     */
    public double getValue(Double tareWeight) {
        double value = getValue();
        return tareWeight == null ? value : value - tareWeight;
    }

    public void setValue(double quantity, Double tareWeight, DBProductService.UnitsOfMeasure units) {
        mTareWeight = tareWeight;
        mUnits = units;
        mIsManualEntry = false;
        invalidateSettings();
        setValue(tareWeight == null ? quantity : quantity + tareWeight);
    }

    public Double getTareWeight() {
        return mTareWeight;
    }

    /**
     * True once the value was typed on the numpad rather than set by code or read from a scale.
     */
    public boolean isManualEntry() {
        return mIsManualEntry;
    }

    /**
     * Weighed items take the weight numpad, other measured units (volume, length...) the
     * measurement one; items sold by the each are counted in whole units.
     */
    public void invalidateSettings() {
        NumpadFragment.Style style = NumpadFragment.Style.QUANTITY;
        if (mUnits != null && mUnits.isWeight()) {
            style = NumpadFragment.Style.WEIGHT;
        } else if (mUnits != null && mUnits.isMeasurement()) {
            style = NumpadFragment.Style.MEASUREMENT;
        }
        setNumpadStyle(style);
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // A weight shows with the scale's decimals and any other fraction as it is (2.5, not 2).
        if (getValueTextView() != null && getValue() != null) {
            double value = getValue();
            if (getNumpadStyle() == NumpadFragment.Style.WEIGHT) {
                getValueTextView().setText(Settings.getScaleDecimalFormatter().format(value));
            } else if (value != Math.rint(value)) {
                getValueTextView().setText(String.valueOf(value));
            }
        }
    }

    public void monitorScaleEvents(boolean subscribe, WeightUpdatesEventListener listener) {
        mWeightUpdatesListener = subscribe ? listener : null;
    }

    /**
     * A stable reading from the scale becomes the value (not a manual entry) and is passed to the
     * listener while scale events are monitored.
     */
    public void onStableWeightReceived(double weight) {
        if (mWeightUpdatesListener == null) {
            return;
        }
        mIsManualEntry = false;
        setValue(weight);
        mWeightUpdatesListener.onStableWeightReceived(this, weight);
    }

    public void setupSplitHint(boolean show) {
        setHint(show ? getContext().getString(R.string.quantity_split_hint) : null);
    }

    public void setupOnLongClickListener(View.OnLongClickListener listener, boolean isLongClickable) {
        View valueView = getValueTextView();
        if (valueView == null) {
            return;
        }
        valueView.setOnLongClickListener(listener);
        valueView.setLongClickable(isLongClickable);
    }

    public void setPriceFormItem(WeakReference<PriceFormItem> priceFormItem, Double predefinedSubtotal) {
        mPriceFormItemReference = priceFormItem;
        mPredefinedSubtotal = predefinedSubtotal;
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number newValue) {
        mIsManualEntry = true;
        super.onNumpadValueChanged(numpadFragment, newValue);
        updateLinkedPrice();
    }

    private void updateLinkedPrice() {
        PriceFormItem priceFormItem = mPriceFormItemReference == null ? null : mPriceFormItemReference.get();
        double quantity = getValue() == null ? 0 : getValue(mTareWeight);
        // A zero quantity has no unit price, so the price is left as it is.
        if (priceFormItem == null || mPredefinedSubtotal == null || quantity == 0) {
            return;
        }
        priceFormItem.setValue(mPredefinedSubtotal / quantity, true, true, false);
    }
}
