package com.velmeren.UI.Shared.Charity;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;

/**
 * Shows a money numpad inside a container of the screen (not as a dialog) for a custom amount.
 * Each typed amount goes through the delegate's validateAmount first; Enter confirms it and closes
 * the numpad.
 */
public class InlineNumpadHelper implements NumpadFragment.EventListener {

    public interface Delegate {
        /**
         * Returns the amount to use instead of the requested one (e.g. capped at a maximum).
         */
        double validateAmount(double requestedAmount);

        void onAmountChanged(double amount);

        void onAmountConfirmed(double amount);

        void onInputStateChanged(boolean isInputActive);
    }

    private final ViewGroup mContainer;
    private final Delegate mDelegate;
    private FragmentManager mFragmentManager;
    private NumpadFragment mNumpadFragment;

    public InlineNumpadHelper(ViewGroup container, Delegate delegate) {
        mContainer = container;
        mDelegate = delegate;
        if (mContainer != null) {
            mContainer.setVisibility(View.GONE);
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public boolean isShowing() {
        return mNumpadFragment != null;
    }

    /**
     * Does nothing without a container (with an id) or a fragment manager, or when already shown.
     */
    public void show() {
        if (isShowing() || mContainer == null || mContainer.getId() == View.NO_ID || mFragmentManager == null
                || mFragmentManager.isStateSaved()) {
            return;
        }

        mNumpadFragment = new NumpadFragment();
        mNumpadFragment.setStyle(NumpadFragment.Style.MONEY);
        mNumpadFragment.setListener(this);
        mFragmentManager.beginTransaction().replace(mContainer.getId(), mNumpadFragment).commitNow();
        mContainer.setVisibility(View.VISIBLE);
        mDelegate.onInputStateChanged(true);
    }

    public void hide() {
        if (!isShowing()) {
            return;
        }

        NumpadFragment numpadFragment = mNumpadFragment;
        mNumpadFragment = null;
        if (mFragmentManager != null && !mFragmentManager.isStateSaved()) {
            mFragmentManager.beginTransaction().remove(numpadFragment).commitNow();
        }
        mContainer.setVisibility(View.GONE);
        mDelegate.onInputStateChanged(false);
    }

    //
    // NumpadFragment.EventListener implementation
    //
    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        double requestedAmount = value == null ? 0 : value.doubleValue();
        double amount = mDelegate.validateAmount(requestedAmount);
        // A changed amount is written back so the numpad shows what is used.
        if (amount != requestedAmount) {
            numpadFragment.setValue(amount);
        }
        mDelegate.onAmountChanged(amount);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        Number value = numpadFragment.getValue();
        double amount = mDelegate.validateAmount(value == null ? 0 : value.doubleValue());
        hide();
        mDelegate.onAmountConfirmed(amount);
    }
}
