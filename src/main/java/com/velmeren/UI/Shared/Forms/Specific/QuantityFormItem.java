package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velmeren.DB.Models.DBProductService;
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

    public void invalidateSettings() {
        boolean isWeight = mUnits != null && mUnits.isWeight();
        setNumpadStyle(isWeight ? NumpadFragment.Style.WEIGHT : NumpadFragment.Style.DECIMAL);
        invalidateView();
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
        double quantity = getValue(mTareWeight);
        // A zero quantity has no unit price, so the price is left as it is.
        if (priceFormItem == null || mPredefinedSubtotal == null || quantity == 0) {
            return;
        }
        priceFormItem.setValue(mPredefinedSubtotal / quantity, true, true, false);
    }
}
