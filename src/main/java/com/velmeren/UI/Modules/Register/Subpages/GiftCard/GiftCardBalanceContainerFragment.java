/*
 * Shows the gift card balance check as a subpage: an embedded navigation stack holds a single
 * GiftCardTabContainer whose bar has a cancel button that closes the subpage. Reset, appear, close
 * and activation events are passed on to that inner container. Both child fragments are created
 * once with this fragment, so each onCreateView reuses the same instances.
 */
package com.velmeren.UI.Modules.Register.Subpages.GiftCard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class GiftCardBalanceContainerFragment extends RegisterSubPageFragment {
    private final NavigationFragment mGiftCardNavigation = new NavigationFragment();
    private final GiftCardTabContainer mGiftCardFragment = new GiftCardTabContainer();

    public GiftCardBalanceContainerFragment() {
        setTitleResId(R.string.ic_card_giftcard);
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        mGiftCardFragment.resetToInitialState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                com.velmeren.R.layout.fragment_gift_card_balance_container,
                container,
                false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(
                getActivity(),
                null,
                com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);

        // Closing goes through notifyListenerOnCloseEvent, so the inner container's input is also
        // cleared on cancel.
        cancelButton.setOnClickListener(v -> notifyListenerOnCloseEvent());

        mGiftCardFragment.getNavigationItem().setTitle(com.velmeren.R.string.register_subpage_gift_card);
        mGiftCardFragment.getNavigationItem().setLeftButton(cancelButton);
        mGiftCardFragment.setNavigationBarVisible(true);

        mGiftCardNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        // The container is pushed onto the navigation stack without animation before the
        // navigation fragment is attached by the transaction below.
        mGiftCardNavigation.pushFragmentAnimated(mGiftCardFragment, false);

        // replace rather than add, so when the view is recreated the same navigation instance is
        // swapped in instead of stacked a second time.
        getChildFragmentManager()
                .beginTransaction()
                .replace(com.velmeren.R.id.gift_card_container, mGiftCardNavigation)
                .commit();

        return rootView;
    }

    @Override
    protected void notifyListenerOnCloseEvent() {
        super.notifyListenerOnCloseEvent();

        // Clears the entered code and balance after the listener has been told to close, so the
        // next opening starts empty.
        mGiftCardFragment.resetToInitialState();
    }

    @Override
    public void didAppear() {
        // Every time the subpage appears, the inner container is reset rather than showing the
        // last balance.
        mGiftCardFragment.resetToInitialState();
    }

    @Override
    public void activated() {
        mGiftCardFragment.activated();
    }
}
