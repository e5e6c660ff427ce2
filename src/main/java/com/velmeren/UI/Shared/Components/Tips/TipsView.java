/*
 * Shows a row of tip choices for a payment and lets the user pick a preset tip, no tip, or a
 * custom amount typed on an inline numpad, then reports the chosen amount to an EventListener.
 * setTipsInfo drives setup, which builds TipModel objects from either the configured tip settings
 * or the TipsInfo levels, inflates one item view per model and tags each view with its model so
 * that one shared click listener can act on any tile. The numpad helper calls back through the
 * Delegate methods to cap, preview and confirm custom amounts. mTipAmount holds the current tip,
 * rounded to cents, and feeds the total labels.
 */
package com.velmeren.UI.Shared.Components.Tips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Charity.InlineNumpadHelper;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TipsView extends LinearLayout implements InlineNumpadHelper.Delegate {
    protected TextView mTotalTextView;
    protected TextView mDetailedTotalTextView;
    private MaterialGlyphView mBackButton;
    private FrameLayout mTipsScrollView;
    private ViewGroup mTipsLayout;
    private ViewGroup mCustomTipNumpadContainer;
    private View mNoTipView;
    private View mCustomTipView;
    /**
     * Tile currently drawn as selected; its highlight is removed when another tile is tapped.
     */
    private View mLastSelectedTipModelView;
    private TipsInfo mTipsInfo;
    private EventListener mListener;

    /**
     * True while the numpad is taking input; switches the custom tile between showing the typed
     * amount and showing its plain label.
     */
    private boolean mCustomTipInputState;
    private double mTipAmount = 0;
    private InlineNumpadHelper mNumpadHelper;

    private enum TipType {
        TIP,
        NO_TIP,
        CUSTOM,
    }

    public interface EventListener {
        void onTipAmountSelected(double tipAmount);
        void onBackButtonClick();
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        instanceInitialize(context);
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        if (mNumpadHelper != null) {
            mNumpadHelper.setFragmentManager(fragmentManager);
        }
    }

    public TipsInfo getTipsInfo() {
        return mTipsInfo;
    }

    /**
     * Rebuilds every tile and resets the tip to zero, then refreshes the totals; the private
     * getters below read from TipsInfo, so they assume one has been set.
     */
    public void setTipsInfo(TipsInfo tipsInfo) {
        mTipsInfo = tipsInfo;
        setup();
        invalidateView();
    }

    private ArrayList<DBTip.Level> getTipLevels() {
        return getTipsInfo().getTipLevels();
    }

    private double getPaymentTotal() {
        return getTipsInfo().getPaymentTotal();
    }

    protected double getTippableTotal() {
        return getTipsInfo().getTippableTotal();
    }

    public double getTipAmount() {
        return mTipAmount;
    }

    /**
     * Every path that stores a tip rounds it to cents here and then redraws the totals.
     */
    private void setTipAmount(double tipAmount) {
        mTipAmount = Money.roundToCents(tipAmount);
        invalidateView();
    }

    protected int getLayoutResId() {
        return R.layout.view_tips;
    }

    /**
     * The layout must be inflated before any lookup; a subclass may return another layout from
     * getLayoutResId, and views it lacks stay null, which is why later code checks them for null.
     */
    private void instanceInitialize(Context context) {
        LayoutInflater.from(context).inflate(getLayoutResId(), this, true);

        mBackButton = findViewById(R.id.back_button);
        mTotalTextView = findViewById(R.id.total_text_view);
        mDetailedTotalTextView = findViewById(R.id.detailed_total_text_view);
        mTipsScrollView = findViewById(R.id.tips_scroll_view);
        mTipsLayout = findViewById(R.id.tips_layout);
        mCustomTipNumpadContainer = findViewById(R.id.custom_tip_numpad_container);
        mNoTipView = findViewById(R.id.no_tip_view);

        mNumpadHelper = new InlineNumpadHelper(mCustomTipNumpadContainer, this);

        // The No Tip view is tagged with a model whose amount is always 0.0, so it goes through
        // the same click path as the preset tiles.
        if (mNoTipView != null) {
            mNoTipView.setTag(TipModel.NO_TIP);
            mNoTipView.setOnClickListener(mTipClickListener);
        }
        // At construction mTipsInfo is still null, so this call returns at once; the real build
        // happens in setTipsInfo.
        setup();
    }

    /**
     * Sources with a raw value of zero are dropped. Custom is inserted at index 0, but setupTips
     * adds each view at the front, so the order is reversed on screen: sources 10, 15, 20 give
     * models [custom, 10, 15, 20] and children [20, 15, 10, custom].
     */
    private void setup() {
        if (mTipsLayout == null || mTipsInfo == null) return;

        List<TipModel> tipModels = new ArrayList<>();
        for (TipSource tipSource: getTipSources()) {
            // We should skip tips when the amount equals zero
            if (tipSource.getRawValue() == 0) continue;
            tipModels.add(new TipModel(TipType.TIP, tipSource));
        }
        tipModels.add(0, TipModel.CUSTOM_TIP);

        // The field is reset directly, without a redraw; setTipsInfo calls invalidateView right
        // after.
        mTipAmount = 0;
        setupTips(tipModels);
    }

    /**
     * Example: with a threshold of 20 and a tippable total of 15, the fixed values are used as
     * AMOUNT sources; with a total of 25, the percentage values are used as PERCENT sources. A
     * null value list yields no preset tiles.
     */
    private List<TipSource> getTipSources() {
        DBTipSettings.TipSettings tipSettings = DBTipSettings.currentTipSettings().getTipSettings();
        List<TipSource> tipSources = new ArrayList<>();

        // If no tip settings is configured, return the tip levels
        if (tipSettings.isEmpty()) {
            for (DBTip.Level level : getTipLevels()) {
                tipSources.add(new LevelTipSource(level));
            }
            return tipSources;
        }

        // This logic chooses between % values and amount values based on order total vs. threshold: if the order total is below the threshold, we'll use $ values (amount values), otherwise % values are used
        final boolean useFixedValues = getTippableTotal() < tipSettings.getThreshold();

        // If the selected values list is empty, we'll only have the "No Tip" and "Custom" items visible
        final List<Double> values = useFixedValues
                ? tipSettings.getFixedValues()
                : tipSettings.getPercentageValues();

        final DBTip.Level.Type type = useFixedValues ? DBTip.Level.Type.AMOUNT : DBTip.Level.Type.PERCENT;

        if (values == null) return tipSources;

        tipSources.addAll(ListHelper.map(values, value -> new ValueTipSource(type, value)));
        return tipSources;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Hide the back button when on the Customer Display
        if (mBackButton == null) return;

        Display mainDisplay = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The view counts as customer-facing when the app runs as the customer display, or when
        // this view sits on a display other than the default one.
        boolean isCustomerFacingView = Settings.isCustomerDisplayAppConfig() || getDisplay() != mainDisplay;
        mBackButton.setVisibility(isCustomerFacingView ? GONE : VISIBLE);

        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onBackButtonClick();
                }
            }
        });
    }

    /**
     * While input is active, the title shows the typed amount and the subtitle shows its share of
     * the tippable total, for example 3.00 of 20.00 gives 15.0%. Otherwise only the uppercase
     * custom label is shown, and the title is hidden.
     */
    private void invalidateCustomTip() {
        if (mCustomTipView == null) return;

        TextView tipTitle = mCustomTipView.findViewById(R.id.tip_title);
        TextView tipSubTitle = mCustomTipView.findViewById(R.id.tip_subtitle);

        if (mCustomTipInputState) {
            tipTitle.setText(Money.formatCurrency(getTipAmount()));
            double tipPercentage = getTipAmount() * 100 / getTippableTotal();
            tipSubTitle.setText(String.format(Locale.US, "%.1f%%", Money.roundToCents(tipPercentage)));
        } else {
            tipSubTitle.setText(R.string.tips_custom_amount);
        }

        int textColor = ContextCompat.getColor(getContext(), mCustomTipInputState ? android.R.color.white : R.color.selected_text_color);
        tipTitle.setTextColor(textColor);
        tipSubTitle.setTextColor(textColor);

        tipSubTitle.setAllCaps(!mCustomTipInputState);
        mCustomTipView.setBackgroundResource(mCustomTipInputState ? com.velmeren.isskit.R.drawable.shape_selected_rounded_item : R.drawable.selector_tip_type_background);
        tipTitle.setVisibility(mCustomTipInputState ? VISIBLE : GONE);
    }

    /**
     * Clears old tiles and hides the numpad, so any custom entry in progress is dropped when tiles
     * are rebuilt.
     */
    private void setupTips(List<TipModel> tipModels) {
        mTipsLayout.removeAllViews();

        if (mNumpadHelper != null) {
            mNumpadHelper.hide();
        }

        for (TipModel tipModel: tipModels) {
            boolean isCustomTip = tipModel.mType == TipType.CUSTOM;
            View tipView = LayoutInflater.from(getContext()).inflate(R.layout.item_tip, mTipsLayout, false);

            if (isCustomTip) {
                // Kept so that invalidateCustomTip, setEnableViews and the scroll in
                // onInputStateChanged can reach the custom tile later.
                mCustomTipView = tipView;
                invalidateCustomTip();
            } else {
                TextView tipPercentageTextView = tipView.findViewById(R.id.tip_title);
                TextView tipAmountTextView = tipView.findViewById(R.id.tip_subtitle);
                tipPercentageTextView.setText(tipModel.toString());

                // Should we show amount under the percentages?
                boolean isFixedValue = tipModel.isFixedAmount();
                tipAmountTextView.setVisibility(isFixedValue ? GONE : VISIBLE);
                if (!isFixedValue) {
                    String tipAmount = Money.formatCurrency(tipModel.getTipAmountFor(getTippableTotal()));
                    tipAmountTextView.setText(tipAmount);
                }
            }

            // Inserting at index 0 reverses the model order, which places the custom tile last.
            mTipsLayout.addView(tipView, 0);
            tipView.setTag(tipModel);
            tipView.setOnClickListener(mTipClickListener);
        }
    }

    /**
     * The No Tip view and the back button are handled apart from the tips layout; every child of
     * that layout is toggled as well.
     */
    private void setEnableViews(boolean enabled) {
        if (mCustomTipView != null) {
            mCustomTipView.setEnabled(enabled);
        }
        if (mNoTipView != null) {
            mNoTipView.setEnabled(enabled);
        }
        if (mBackButton != null) {
            mBackButton.setEnabled(enabled);
        }

        if (mTipsLayout == null) return;
        for (int i = 0; i < mTipsLayout.getChildCount(); i++) {
            View child = mTipsLayout.getChildAt(i);
            if (child != null) {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Placeholder strings are used in the layout editor, where no TipsInfo exists. Otherwise the
     * total is the payment total plus the tip, and the detail line shows the payment total plus
     * the tip only when the tip is above zero.
     */
    protected void invalidateView() {
        if (mTotalTextView == null || mDetailedTotalTextView == null) return;

        String totalAmount = "Tips";
        String detailedTotal = "Detailed tips";

        if (!isInEditMode()) {
            double total = getPaymentTotal() + getTipAmount();
            totalAmount = String.format("%s: %s", LocalizationManager.getString(R.string.tips_header_total_charge), Money.formatCurrency(total));
            if (getTipAmount() > 0) {
                detailedTotal = String.format("%s + %s %s", Money.formatCurrency(getPaymentTotal()), Money.formatCurrency(getTipAmount()), LocalizationManager.getString(R.string.receipt_tip).toLowerCase());
            } else {
                detailedTotal = LocalizationManager.getString(R.string.add_tip);
            }
        }
        mDetailedTotalTextView.setText(detailedTotal);
        mTotalTextView.setText(totalAmount);
    }

    /**
     * A custom tap only opens the numpad and leaves the amount unchanged. Any other tap disables
     * every tile and the back button, hides the numpad and applies the tile's amount. Either way,
     * the highlight moves to the tapped view.
     */
    private final View.OnClickListener mTipClickListener = v -> {
        TipModel tipModel = (TipModel)v.getTag();
        boolean isCustom = tipModel.mType == TipType.CUSTOM;

        if (isCustom) {
            mNumpadHelper.show();
        } else {
            setEnableViews(false);
            mNumpadHelper.hide();
            onTipModelSelected(tipModel);
        }

        if (mLastSelectedTipModelView != null) {
            mLastSelectedTipModelView.setSelected(false);
            mLastSelectedTipModelView.setBackgroundResource(R.drawable.selector_tip_type_background);
        }

        mLastSelectedTipModelView = v;
        v.setSelected(true);
        mLastSelectedTipModelView.setBackgroundResource(com.velmeren.isskit.R.drawable.shape_selected_rounded_item);
    };

    /**
     * The listener receives the value stored after rounding, not the raw amount from the model.
     */
    public void onTipModelSelected(TipModel tipModel) {
        double tipAmount = tipModel.getTipAmountFor(getTippableTotal());
        setTipAmount(tipAmount);
        notifyListenerTipAmountSelected(getTipAmount());
    }

    private void notifyListenerTipAmountSelected(double tipAmount) {
        if (getListener() != null) {
            getListener().onTipAmountSelected(tipAmount);
        }
    }

    /**
     * Caps a custom tip at the configured maximum percentage of the tippable total. Both
     * percentages are rounded before they are compared. Example: a total of 50, a maximum of 20
     * and a request of 15 gives 30% > 20%, so 10.0 is returned and a toast is shown. A null
     * maximum means no cap.
     */
    @Override
    public double validateAmount(double requestedAmount) {
        double customTipPercentage = Money.roundToCents(requestedAmount * 100 / getTippableTotal());
        Double maxTipPercentage = DBTipSettings.currentTipSettings().maxAllowedTipPercentage;
        if (maxTipPercentage != null) {
            maxTipPercentage = Money.roundToCents(maxTipPercentage);
        }

        if (maxTipPercentage != null && maxTipPercentage < customTipPercentage) {
            requestedAmount = getTippableTotal() * maxTipPercentage / 100.0;

            ICAlertDialog.toastMessage(R.string.tips_custom_amount_exceeds_max_allowed);
        }

        return requestedAmount;
    }

    /**
     * Updates the totals and the custom tile live while typing; the listener is told only when the
     * amount is confirmed.
     */
    @Override
    public void onAmountChanged(double amount) {
        setTipAmount(amount);
        invalidateCustomTip();
    }

    /**
     * Passes the confirmed amount as given, not the rounded value in mTipAmount.
     */
    @Override
    public void onAmountConfirmed(double amount) {
        notifyListenerTipAmountSelected(amount);
    }

    /**
     * Entering input disables the other tiles and the back button, hides No Tip and resets the tip
     * to zero; leaving input re-enables them and shows No Tip again.
     */
    @Override
    public void onInputStateChanged(boolean isInputActive) {
        mCustomTipInputState = isInputActive;
        setEnableViews(!isInputActive);

        if (mNoTipView != null) {
            mNoTipView.setVisibility(isInputActive ? GONE : VISIBLE);
        }

        if (isInputActive && mCustomTipView != null && mTipsScrollView != null) {
            setTipAmount(0);

            // Scroll to the end of a FrameLayout scroll view
            mTipsScrollView.post(() -> mTipsScrollView.scrollTo((int) mCustomTipView.getX() + mCustomTipView.getWidth(), (int) mCustomTipView.getY() + mCustomTipView.getHeight()));
        }

        invalidateCustomTip();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the fragment manager reference held by the numpad while this view is off screen.
        if (mNumpadHelper != null) {
            mNumpadHelper.setFragmentManager(null);
        }
        super.onDetachedFromWindow();
    }

    /**
     * getRawValue is used only to skip zero entries; isFixedAmount decides whether a tile shows a
     * computed amount under its title.
     */
    private interface TipSource {
        double getRawValue();

        Double getTipAmountFor(Double orderTotal);

        boolean isFixedAmount();
    }

    /**
     * Wraps a TipsInfo level; it is never treated as fixed, so its tile always shows the computed
     * amount.
     */
    private static class LevelTipSource implements TipSource {
        private final DBTip.Level mLevel;

        private LevelTipSource(DBTip.Level level) {
            mLevel = level;
        }

        @Override
        public double getRawValue() {
            return mLevel.getValue();
        }

        @Override
        public Double getTipAmountFor(Double orderTotal) {
            return mLevel.getTipAmountFor(orderTotal);
        }

        @Override
        public boolean isFixedAmount() {
            return false;
        }

        @Override
        public String toString() {
            return mLevel.toString();
        }
    }

    private static class ValueTipSource implements TipSource {
        private final DBTip.Level.Type mType;
        private final double mValue;

        private ValueTipSource(DBTip.Level.Type type, double value) {
            mType = type;
            mValue = value;
        }

        @Override
        public double getRawValue() {
            return mValue;
        }

        /**
         * An AMOUNT source ignores the total. A percentage source of 18 on 42.50 gives 7.65.
         */
        @Override
        public Double getTipAmountFor(Double orderTotal) {
            if (mType == DBTip.Level.Type.AMOUNT) {
                return Money.roundToCents(mValue);
            }
            return Money.roundToCents(orderTotal * mValue / 100.0);
        }

        @Override
        public boolean isFixedAmount() {
            return mType == DBTip.Level.Type.AMOUNT;
        }

        @Override
        public String toString() {
            if (mType == DBTip.Level.Type.AMOUNT) {
                return Money.formatCurrency(mValue);
            }

            // Whole percentages print without decimals, for example 15.0 becomes "15%", while 12.5
            // becomes "12.5%".
            if (mValue == Math.rint(mValue)) {
                return String.format(Locale.US, "%d%%", (int) mValue);
            }
            return String.format(Locale.US, "%s%%", mValue);
        }
    }

    /**
     * NO_TIP and CUSTOM_TIP are shared instances with no source, so their amount is always 0.0;
     * the click listener tells tiles apart by mType.
     */
    private static class TipModel {
        protected TipType mType;
        protected TipSource mSource;

        protected final static TipModel NO_TIP = new TipModel(TipType.NO_TIP, null);
        protected final static TipModel CUSTOM_TIP = new TipModel(TipType.CUSTOM, null);

        protected TipModel(TipType type, TipSource source) {
            mType = type;
            mSource = source;
        }

        public TipType getType() {
            return mType;
        }

        public Double getTipAmountFor(Double orderTotal) {
            if (mSource != null) {
                return mSource.getTipAmountFor(orderTotal);
            }
            return 0.0;
        }

        public boolean isFixedAmount() {
            return mSource != null && mSource.isFixedAmount();
        }

        @Override
        public String toString() {
            if (getType() == TipType.NO_TIP) {
                return LocalizationManager.getString(R.string.tips_no_tips);
            }
            if (getType() == TipType.CUSTOM) {
                return LocalizationManager.getString(R.string.tips_custom_amount);
            }
            return mSource != null ? mSource.toString() : "?";
        }
    }
}
