/*
 * Shows the bonus-amount entry screen inside a popup, wrapped in a navigation container whose bar
 * carries a cancel button and a Done button. Done reads the child's current amount and forwards it
 * to this popup's listener. The child's own enter-key callback reaches the same listener through
 * onAmountSelected. Cancel only dismisses the popup, and each dismissal that reaches onDismiss
 * reports onAmountSelectionCanceled to the listener.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerAddBonusesPopUpFragment extends PopupFragment implements CustomerAddBonusesFragment.EventListener {
    private NavigationFragment mNavigationFragment;
    private CustomerAddBonusesFragment mCustomerAddBonusesFragment;
    private EventListener mListener;

    /**
     * Both children are created together with the popup, before any view exists, so the Done
     * handler reads from the same bonuses fragment that is pushed and shown in onCreateView.
     */
    public CustomerAddBonusesPopUpFragment() {
        mNavigationFragment = new NavigationFragment();
        mCustomerAddBonusesFragment = new CustomerAddBonusesFragment();
    }

    public interface EventListener {
        void onAmountSelected(Double amount);

        void onAmountSelectionCanceled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popup_customer_add_bonuses, container, false);

        FontRobotoMediumGlyphButton cancelButton =
                new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button btnDone = new FontRobotoMediumGlyphButton(getActivity(), null,
                com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
        btnDone.setText(R.string.app_general_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done forwards the amount but does not dismiss the popup itself.
                if (getListener() != null) {
                    getListener().onAmountSelected(mCustomerAddBonusesFragment.getAmount());
                }
            }
        });

        // The popup becomes the child's listener, so an enter press on the numpad is relayed
        // through onAmountSelected below, on the same path as the Done button.
        mCustomerAddBonusesFragment.setListener(this);
        mCustomerAddBonusesFragment.getNavigationItem().setTitle(R.string.enter_amount_to_add);
        mCustomerAddBonusesFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mCustomerAddBonusesFragment.getNavigationItem().setLeftButton(cancelButton);
        mCustomerAddBonusesFragment.getNavigationItem().setRightButton(btnDone);
        // The bonuses fragment is pushed without animation, so it appears at once as the first
        // screen of the navigation container attached below.
        mNavigationFragment.pushFragmentAnimated(mCustomerAddBonusesFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, mNavigationFragment)
                .commit();

        return rootView;
    }

    @Override
    public void onAmountSelected(Double amount) {
        if (getListener() != null) {
            getListener().onAmountSelected(amount);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reached from the cancel button and from any other dismissal of the popup. The cancel
        // callback fires after the base class has handled the dismissal.
        super.onDismiss(dialog);

        if (getListener() != null) {
            getListener().onAmountSelectionCanceled();
        }
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }
}
