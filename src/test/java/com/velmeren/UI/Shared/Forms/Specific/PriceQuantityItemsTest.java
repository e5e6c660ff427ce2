/*
 * Checks QuantityFormItem and PriceFormItem built on a themed application context, with no
 * activity. The first test sets values directly. The second links the two items through weak
 * references and a shared subtotal, then feeds numbers through onNumpadValueChanged as the numpad
 * would.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

/**
 * The item page's quantity and price items: a weighed item shows the gross weight and gives the
 * net back, and with a predefined subtotal a number typed in one item recomputes the other.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceQuantityItemsTest {
    private final ContextThemeWrapper mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void aWeighedQuantityCarriesTheTareAndAnEachQuantityShowsItsFraction() {
        QuantityFormItem quantity = new QuantityFormItem(mContext, null);
        // With 2.0 net and a 0.25 tare, getValue gives the 2.25 gross and getValue(tare) takes the
        // tare off again to give 2.0.
        quantity.setValue(2.0, 0.25, DBProductService.UnitsOfMeasure.LB);
        assertEquals(NumpadFragment.Style.WEIGHT, quantity.getNumpadStyle());
        assertEquals(2.25, quantity.getValue(), 0);
        assertEquals(2.0, quantity.getValue(quantity.getTareWeight()), 0);
        assertFalse(quantity.isManualEntry());

        // An each item takes no tare and shows its value of 2.5 as given.
        quantity.setValue(2.5, null, DBProductService.UnitsOfMeasure.EA);
        assertEquals(NumpadFragment.Style.QUANTITY, quantity.getNumpadStyle());
        assertEquals("2.5", quantity.getValueTextView().getText().toString());
    }

    @Test
    public void aPredefinedSubtotalKeepsPriceTimesQuantity() {
        QuantityFormItem quantity = new QuantityFormItem(mContext, null);
        PriceFormItem price = new PriceFormItem(mContext, null);
        quantity.setPriceFormItem(new WeakReference<>(price), 10.0);
        // Both items share the subtotal 10.0, and each holds the other only through a weak
        // reference.
        price.setQuantityFormItem(new WeakReference<>(quantity), 10.0);

        // A quantity of 4 turns the price into 10 / 4 = 2.5; a price of 5 then gives a quantity of
        // 10 / 5 = 2.
        quantity.onNumpadValueChanged(null, 4);
        assertTrue(quantity.isManualEntry());
        assertEquals(2.5, price.getValue(), 0);

        price.onNumpadValueChanged(null, 5);
        assertEquals(2.0, quantity.getValue(), 0);

        // A zero leaves the other item as it was.
        price.onNumpadValueChanged(null, 0);
        assertEquals(2.0, quantity.getValue(), 0);
    }
}
