/*
 * Lets the user key in a bonus amount on an on-screen financial numpad, copying each keypress into
 * a price form item and handing the final value to the listener when enter is pressed. The numpad
 * is a child fragment created in onCreateView, so the form item exists only after the view is
 * built. Before that, getAmount returns zero instead of reading the item.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.FinancialNumpadFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class CustomerAddBonusesFragment extends FormFragment implements NumpadFragment.EventListener {
    private PriceFormItem mAmountItem;

    public interface EventListener extends ICFragment.EventListener {
        void onAmountSelected(Double amount);
    }

    /**
     * Returns 0.0 when onCreateView has not yet bound the form item, so a caller that asks before
     * the view exists gets zero rather than a failure.
     */
    public Double getAmount() {
        return mAmountItem != null ? mAmountItem.getValue() : Double.valueOf(0.0);
    }

    /**
     * Create new view for fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customer_add_bonuses, container, false);

        mAmountItem = rootView.findViewById(R.id.bonuses_amount);
        mAmountItem.setFragmentManager(getFragmentManager());

        NumpadFragment numpadFragment = new FinancialNumpadFragment();
        numpadFragment.setListener(this);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.numpadContainer, numpadFragment)
                .commit();

        return rootView;
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number currentValue) {
        // The numpad owns the input, and the form item only shows whatever value the numpad pushes
        // here.
        mAmountItem.setValue(currentValue);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        // The listener is cast to this fragment's EventListener, so whoever sets it must implement
        // that interface.
        if (getListener() != null) {
            ((EventListener)getListener()).onAmountSelected(mAmountItem.getValue());
        }
    }
}
