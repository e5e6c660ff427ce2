/*
 * A popup around a SimpleDiscountFragment with Cancel and Apply buttons in a navigation bar,
 * normally opened through the static show helper. Apply reads the reason and discounts from the
 * inner fragment. When a setting requires a reason and the trimmed reason is shorter than ten
 * characters, Apply shows an error and keeps the popup open; otherwise it reports the change flag
 * and the discounts to the listener, then dismisses. The inner fragments are created in the
 * constructor so setDiscounts can run before show.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class SimpleDiscountPopupFragment extends PopupFragment {

    private static final int MIN_REASON_LENGTH = 10;

    private SimpleDiscountFragment mSimpleDiscountFragment;
    private NavigationFragment mNavigationFragment;
    private DiscountPopupFragment.EventListener mListener;

    public SimpleDiscountPopupFragment() {
        super();
        mSimpleDiscountFragment = new SimpleDiscountFragment();

        mNavigationFragment = new NavigationFragment();
    }

    /**
     * Discounts and listeners are set before show, so they are in place when the view is created.
     */
    public static void show(FragmentManager fragmentManager,
                            List<DBDiscount> discounts,
                            DiscountPopupFragment.EventListener listener,
                            DialogInterface.OnDismissListener dismissListener) {
        SimpleDiscountPopupFragment fragment = new SimpleDiscountPopupFragment();
        fragment.setDiscounts(discounts);
        fragment.setListener(listener);
        fragment.setDismissListener(dismissListener);
        fragment.show(fragmentManager, SimpleDiscountPopupFragment.class.getName());
    }

    public void setListener(DiscountPopupFragment.EventListener listener) {
        mListener = listener;
    }

    @Override
     protected boolean setSpecificSize(Window window) {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // A fixed 415 x 560 dp is converted to pixels for the screen density; at density 2 this
        // gives 830 x 1120 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 415, displayMetrics);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 560, displayMetrics);

        window.setLayout(width, height);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        final FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        final FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        // Shows a localized "apply" label instead of the style's default text.
        doneButton.setText(com.velmeren.R.string.app_general_apply);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reason is read before getDiscounts, which also reads it and attaches it to
                // the simple discount.
                final String discountReason = mSimpleDiscountFragment.getDiscountReason();
                final List<DBDiscount> resultDiscounts = mSimpleDiscountFragment.getDiscounts();

                // The check is skipped for a single saved discount. Example: "  too short " trims
                // to 9 characters, which is under 10, so the error is shown and the popup stays
                // open.
                if (Settings.getBool("REQUIRE_SIMPLE_DISCOUNT_REASON")
                        && !DBDiscount.hasSingleSavedDiscount(resultDiscounts)
                        && (discountReason == null || discountReason.trim().length() < MIN_REASON_LENGTH)) {
                    mSimpleDiscountFragment.showReasonError(true);
                    return;
                }

                if (mListener != null) {
                    // The change flag is sent before the discount list; the second argument is
                    // always null here.
                    mListener.onDiscountsChanged(mSimpleDiscountFragment.isDiscountsChanged());
                    mListener.onDiscountsSelected(resultDiscounts, null);
                }

                // Cleared before Apply dismisses; Cancel leaves the dismiss listener from show in
                // place.
                setDismissListener(null);
                dismiss();
            }
        });
        mSimpleDiscountFragment.getNavigationItem().setRightPaddingDimenRes(com.velmeren.R.dimen.zero);
        // The title is computed when the view is created, from the discounts set earlier.
        mSimpleDiscountFragment.getNavigationItem().setTitle(mSimpleDiscountFragment.getTitle());
        mSimpleDiscountFragment.getNavigationItem().setLeftButton(cancelButton);
        mSimpleDiscountFragment.getNavigationItem().setRightButton(doneButton);

        mNavigationFragment.pushFragmentAnimated(mSimpleDiscountFragment, false);

        // The navigation fragment, holding the configured discount fragment, goes into the popup
        // layout's container.
        getChildFragmentManager().beginTransaction().replace(com.velmeren.R.id.container, mNavigationFragment).commit();

        return view;
    }

    public void setDiscounts(List<DBDiscount> discounts) {
        mSimpleDiscountFragment.setDiscounts(discounts);
    }
}
