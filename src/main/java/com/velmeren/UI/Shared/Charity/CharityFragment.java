/*
 * Builds the donation screen from charity settings that are set before the view is made. The
 * screen has a title that falls back to the generic charity string, one equal-width button per
 * offered amount, a custom button that opens an inline numpad, a no-thanks button and an optional
 * back button. Each amount path ends in selectAmount, which rounds to cents and passes the amount
 * and the order to the listener. While the numpad takes input, the amount buttons and no-thanks
 * are hidden.
 */
package com.velmeren.UI.Shared.Charity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the customer for a donation: the offered amounts of the charity settings, a custom amount
 * typed on an inline numpad, or none ("No, thanks" gives 0).
 */
public class CharityFragment extends ICFragment implements InlineNumpadHelper.Delegate {

    /**
     * Back is reported separately from a 0 amount, so the host can tell leaving the screen from
     * declining to donate.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCharityAmountSelected(double amount, DBOrder order);

        void onBackButtonClick();
    }

    /**
     * Read once in onCreateView, so it must be set before the view is created; a later change does
     * not rebuild the buttons.
     */
    private DBCompany.CharitySettings mCharitySettings;
    private DBOrder mOrder;
    /**
     * True by default; when false, the back button is hidden and takes no space.
     */
    private boolean mShowBackButton = true;
    /**
     * May be null; amount and back clicks then do nothing.
     */
    private EventListener mListener;
    /**
     * Created for each view and let go of its fragment manager in onDestroyView.
     */
    private InlineNumpadHelper mNumpadHelper;
    private LinearLayout mAmountsLayout;
    private View mNoThanksButton;

    public void setCharitySettings(DBCompany.CharitySettings charitySettings) {
        mCharitySettings = charitySettings;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public void setShowBackButton(boolean showBackButton) {
        mShowBackButton = showBackButton;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * RoundUp offers what brings the order total up to the next whole amount (a whole total offers
     * 1.00); Amount offers each of the settings' amounts above zero.
     */
    public static List<Double> getOfferedAmounts(DBCompany.CharitySettings settings) {
        List<Double> amounts = new ArrayList<>();
        // Null settings offer nothing, which leaves only the custom and no-thanks buttons.
        if (settings == null) {
            return amounts;
        }

        if (settings.getMethod() == DBCompany.CharitySettings.Method.RoundUp) {
            // Rounded to cents first so floating-point noise cannot shift the floor; for example,
            // 12.999999 becomes 13.00 and offers 1.00 rather than a tiny fraction.
            double total = Money.roundToCents(settings.orderTotal);
            // For example, a total of 12.34 offers 13 - 12.34 = 0.66, and a whole 12.00 offers 13
            // - 12 = 1.00, so the offer is never 0.
            amounts.add(Money.subtract(Math.floor(total) + 1, total));
        } else if (settings.amounts != null) {
            for (int amount : settings.amounts) {
                // Settings amounts are whole numbers; zero and negatives are dropped, so [0, 1, 5]
                // offers 1 and 5.
                if (amount > 0) {
                    amounts.add((double) amount);
                }
            }
        }
        return amounts;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_charity, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        TextView descriptionTextView = view.findViewById(R.id.description_text_view);
        mAmountsLayout = view.findViewById(R.id.amounts_layout);
        mNoThanksButton = view.findViewById(R.id.no_thanks_button);
        View backButton = view.findViewById(R.id.back_button);
        ViewGroup numpadContainer = view.findViewById(R.id.custom_charity_numpad_container);

        String title = mCharitySettings == null ? null : mCharitySettings.title;
        // An empty or missing title falls back to the generic charity string.
        titleTextView.setText(TextUtils.isEmpty(title) ? getString(R.string.charity) : title);
        descriptionTextView.setText(mCharitySettings == null ? null : mCharitySettings.description);

        backButton.setVisibility(mShowBackButton ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onBackButtonClick();
            }
        });
        // Declining is reported as an amount of 0, not as a back press.
        mNoThanksButton.setOnClickListener(v -> selectAmount(0));

        mNumpadHelper = new InlineNumpadHelper(numpadContainer, this);
        // The numpad is given the child fragment manager here, and it is cleared in onDestroyView
        // so the helper does not keep it after the view is gone.
        mNumpadHelper.setFragmentManager(getChildFragmentManager());

        // Affects only the label: round-up amounts are shown through the charity_round_up string,
        // other amounts as plain currency.
        boolean isRoundUp = mCharitySettings != null
                && mCharitySettings.getMethod() == DBCompany.CharitySettings.Method.RoundUp;
        for (final Double amount : getOfferedAmounts(mCharitySettings)) {
            Button button = new Button(inflater.getContext());
            String amountText = Money.formatCurrency(amount);
            button.setText(isRoundUp ? getString(R.string.charity_round_up, amountText) : amountText);
            button.setOnClickListener(v -> selectAmount(amount));
            // Width 0 with weight 1 gives every button in the row an equal share, the custom
            // button included.
            mAmountsLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        // Added last, and into the same layout as the amounts, so hiding that layout also hides
        // this button.
        Button customButton = new Button(inflater.getContext());
        customButton.setText(R.string.custom);
        customButton.setOnClickListener(v -> mNumpadHelper.show());
        mAmountsLayout.addView(customButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        return view;
    }

    @Override
    public void onDestroyView() {
        if (mNumpadHelper != null) {
            mNumpadHelper.setFragmentManager(null);
        }
        super.onDestroyView();
    }

    private void selectAmount(double amount) {
        if (mListener != null) {
            // Rounded to cents here, so offered, custom and zero amounts all reach the listener in
            // the same form.
            mListener.onCharityAmountSelected(Money.roundToCents(amount), mOrder);
        }
    }

    //
    // InlineNumpadHelper.Delegate implementation
    //
    @Override
    public double validateAmount(double requestedAmount) {
        // A donation is never negative.
        return Math.max(0, requestedAmount);
    }

    /**
     * Amounts still being typed are ignored; only a confirmed amount is selected.
     */
    @Override
    public void onAmountChanged(double amount) {
    }

    @Override
    public void onAmountConfirmed(double amount) {
        selectAmount(amount);
    }

    @Override
    public void onInputStateChanged(boolean isInputActive) {
        // Hides the amount row, custom button included, and no-thanks while the numpad is active,
        // and shows them again when input ends.
        mAmountsLayout.setVisibility(isInputActive ? View.GONE : View.VISIBLE);
        mNoThanksButton.setVisibility(isInputActive ? View.GONE : View.VISIBLE);
    }
}
