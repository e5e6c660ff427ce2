/*
 * Puts a balance-check child fragment into balance_container and wires a cash-out button beside
 * it. On a tap, cashOut reads the trimmed code from the child's codeEditText and the child's
 * remaining amount. When both are usable, it passes them to the first listener found, on this
 * fragment and then up its ancestors, and swaps in a fresh balance fragment. resetToInitialState
 * replaces mBalanceFragment, so activated and cashOut always act on the child that is current at
 * the time.
 */
package com.velmeren.UI.Modules.Register.Subpages.GiftCard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The gift card page: the balance check, and a cash-out of the checked card's balance into the
 * cart. The cash-out goes to the first listener up the fragment chain that takes it.
 */
public class GiftCardTabContainer extends ICFragment {

    /**
     * The listener gets the trimmed card code and a balance above zero; cashOut returns before
     * calling it in every other case.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onGiftCardCashOut(String cardCode, double balance);
    }

    /**
     * Created with the container so activated and getCheckedCode can be called before
     * onCreateView; each reset replaces it with a new instance.
     */
    private GiftCardBalanceFragment mBalanceFragment = new GiftCardBalanceFragment();
    private Button mCashOutButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift_card_tab_container, container, false);
        mCashOutButton = view.findViewById(R.id.cash_out_button);
        mCashOutButton.setOnClickListener(v -> cashOut());

        // The transaction runs later, so until the child has a view, getCheckedCode returns null
        // and activated does nothing.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.balance_container, mBalanceFragment)
                .commit();
        return view;
    }

    /**
     * A new, empty balance check.
     */
    public void resetToInitialState() {
        // Without a view there is no balance_container to replace into, so the reset is skipped.
        if (getView() == null) {
            return;
        }
        mBalanceFragment = new GiftCardBalanceFragment();
        // commitAllowingStateLoss lets the reset go through even after the host's state was saved,
        // where commit would throw.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.balance_container, mBalanceFragment)
                .commitAllowingStateLoss();
    }

    public void activated() {
        // The child's activated is only forwarded once the child has a view.
        if (mBalanceFragment.getView() != null) {
            mBalanceFragment.activated();
        }
    }

    private String getCheckedCode() {
        View balanceView = mBalanceFragment.getView();
        // A missing child view or code field gives a null code, which cashOut treats like an empty
        // one.
        TextView codeView = balanceView != null ? balanceView.findViewById(R.id.codeEditText) : null;
        return codeView != null ? codeView.getText().toString().trim() : null;
    }

    private void cashOut() {
        String code = getCheckedCode();
        double balance = mBalanceFragment.getGiftCardRemainingAmount();
        // Example: a code of "  A1 " with balance 25.0 goes on as "A1"; an empty code or a balance
        // of 0 or less returns without notifying anyone.
        if (TextUtils.isEmpty(code) || balance <= 0) {
            return;
        }

        EventListener listener = findListener();
        if (listener != null) {
            listener.onGiftCardCashOut(code, balance);
            // The reset runs only after a listener took the cash-out; with no listener, the
            // checked card stays on screen.
            resetToInitialState();
        }
    }

    /**
     * Checks this fragment's own listener first, then each ancestor ICFragment in turn, and
     * returns the nearest listener that implements EventListener, or null if none does.
     */
    private EventListener findListener() {
        if (getListener() instanceof EventListener) {
            return (EventListener) getListener();
        }
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof ICFragment && ((ICFragment) parent).getListener() instanceof EventListener) {
                return (EventListener) ((ICFragment) parent).getListener();
            }
        }
        return null;
    }
}
