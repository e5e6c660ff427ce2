/*
 * A numeric keypad fragment that collects pressed digits in a string buffer and turns that buffer
 * into a Number by shifting the decimal point by the current fractional length. Every key goes
 * through one shared click listener. Outside divide mode, digits append to the buffer and commands
 * edit or act on it, and each change goes through setValue, which redraws the views, resyncs the
 * buffer and notifies the EventListener. In MONEY style the divide key switches to a mode where
 * keys build a divisor instead. Enter then approves the divisor, caps the value at one share and
 * locks the keypad until divide is pressed again, when an optional FullBalanceProvider can restore
 * the full balance. Setters called before the view exists only store state, which onViewCreated
 * applies.
 */
package com.velmeren.UI.Shared.Components.Numpad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Locale;

public class NumpadFragment extends ICFragment {
    /**
     * Limits are checked only for MONEY and QUANTITY digit input; a digit that would push the
     * value outside this range is not appended.
     */
    public static final int DEFAULT_MAX_VALUE = 100000;
    public static final int DEFAULT_MIN_VALUE = -100000;

    /**
     * isDigitCode relies on ZERO through NINE and DOUBLE_ZERO all having values below PLUS_MINUS,
     * so new digit codes must stay under 11 and command codes above it.
     */
    public enum ButtonCode {
        ZERO(0),
        ONE(1),
        TWO(2),
        THREE(3),
        FOUR(4),
        FIVE(5),
        SIX(6),
        SEVEN(7),
        EIGHT(8),
        NINE(9),
        DOUBLE_ZERO(10),
        PLUS_MINUS(11),
        ENTER(12),
        CLEAR(13),
        BACKSPACE(14),
        DIVIDE(15),
        ;

        private int mNumVal = 0;

        ButtonCode(int numVal) {
            mNumVal = numVal;
        }

        @NonNull
        @Override
        public String toString() {
            // Appending DOUBLE_ZERO to the buffer adds two zeros, while each single digit adds its
            // own character.
            if (this == DOUBLE_ZERO) {
                return "00";
            }

            return String.valueOf(mNumVal);
        }

        public boolean isDigitCode() {
            return mNumVal < ButtonCode.PLUS_MINUS.mNumVal;
        }
    }

    public enum Style {
        PHONE_NUMBER,
        QUANTITY,
        MONEY,
        DECIMAL,
        WEIGHT,
        MEASUREMENT,
        CARD_NUMBER

    }

    /**
     * getListener casts the registered listener to this type, so whatever is registered must
     * implement it.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onNumpadValueChanged(NumpadFragment numpadFragment, Number value);

        void onNumpadDidPressEnter(NumpadFragment numpadFragment);
    }

    /**
     * Raw key presses are reported only when the registered EventListener also implements this
     * interface, and only outside divide mode and while enabled.
     */
    public interface KeyEventListener extends ICFragment.EventListener {

        void onNumpadDidPressKey(NumpadFragment numpadFragment, ButtonCode buttonCode);
    }

    /**
     * Optional: used to provide full unpaid balance when Divide leaves Divide mode.
     * If not implemented, Divide will just leave Divide mode without auto setting value.
     */
    public interface FullBalanceProvider extends ICFragment.EventListener {
        /**
         * Called when divide mode is switched off; the returned amount goes through setValue.
         */
        double onNumpadRequestFullUnpaidBalance();
    }

    protected static final int DEFAULT_WIDTH = 414;
    protected static final int DEFAULT_HEIGHT = 560;

    private TextView mTitleTextView;
    private TextView mValueTextView;
    private Button mPlusMinusButton;
    private Button mDivideButton;
    private Button mEnterButton;
    private Button mEraseButton;
    private Button mBackspaceButton;
    /**
     * Digits with an implied decimal point: "1234" with a fractional length of 2 means 12.34.
     * setValue rebuilds it from mValue, except in CARD_NUMBER style.
     */
    private String mButtonCodesBuffer = "";
    private Button mButton9;
    private Button mButton8;
    private Button mButton7;
    private Button mButton6;
    private Button mButton5;
    private Button mButton4;
    private Button mButton3;
    private Button mButton2;
    private Button mButton1;
    private Button mButton0;
    private Button mButton00;
    /**
     * Buttons disabled and dimmed once a divisor is approved; plus/minus and divide are left out
     * so divide can still leave the mode.
     */
    private Button[] mLockableButtons;
    private String mEnterButtonTitle;

    private Number mValue = 0;
    private CharSequence mTitle;
    private int mFractionalPartLength = 2;
    private Style mStyle = Style.MONEY;
    private boolean mShowEnterButton = true;
    private boolean mShouldClearOnInput = false;
    private boolean mIsEnabled = true;
    /**
     * -1 means the buffer length is not limited.
     */
    private int mValueMaxLength = -1;
    private int mPlusMinusButtonVisibility = View.GONE;
    private int mDivideButtonVisibility = View.GONE;
    private boolean mIsRefund = false;
    /**
     * In divide mode keys edit mDivisorBuffer; once Enter approves a divisor, mIsDivideApproved
     * locks the keypad and setValue caps the value.
     */
    private boolean mIsDivideMode = false;
    private boolean mIsDivideApproved = false;

    private String mDivisorBuffer = "";
    private Integer mApprovedDivisor = null;
    /**
     * Amount captured on entering divide mode, so the share is computed from the amount shown at
     * that moment rather than from later, capped values.
     */
    private Double mBaseAmountForDivide = null;
    /**
     * Per-share cap; setValue computes it lazily when it is null and may raise it by one cent.
     */
    private Double mPerSplitCap = null;

    private int mLayoutResId;

    /**
     * The layout must contain button0 through button9, which are used without null checks; the
     * other buttons are optional.
     */
    public NumpadFragment(@LayoutRes int layoutResId) {
        mLayoutResId = layoutResId;
    }

    public NumpadFragment() {
        this(R.layout.fragment_numpad);
    }

    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public String getValueStringBuffer() {
        return mButtonCodesBuffer;
    }

    /**
     * Only replaces the buffer; mValue is recomputed from it on the next key press.
     */
    public void setValueStringBuffer(String value) {
        mButtonCodesBuffer = value;
    }

    public Button getEnterButton() {
        return mEnterButton;
    }

    public Number getValue() {
        return mValue;
    }

    /**
     * Outside an approved divide the value is stored as given. With an approved divisor the cap is
     * computed if needed, and a value exactly one cent above the cap raises the cap by that cent,
     * so the rounding remainder can be paid. For example, with a cap of 33.33, entering 33.34
     * gives a difference of 0.01, the cap becomes 33.34 and the value is kept. Anything higher is
     * cut down to the cap.
     */
    public void setValue(Number value) {
        double base = value.doubleValue();

        if (mIsDivideMode && mIsDivideApproved && mApprovedDivisor != null && mApprovedDivisor > 0) {
            if (mPerSplitCap == null) {
                double baseAmount = (mBaseAmountForDivide != null)
                        ? mBaseAmountForDivide
                        : base;
                mPerSplitCap = Money.divide(baseAmount, mApprovedDivisor);
            }

            boolean isLastPayment =
                    Money.roundToCents(base - mPerSplitCap) == 0.01;

            mPerSplitCap = isLastPayment
                    ? mPerSplitCap + 0.01
                    : mPerSplitCap;

            // Final value must be <= capped value
            base = Math.min(base, mPerSplitCap);
        }

        // The buffer is rebuilt from the possibly capped value, so the next digit appends to what
        // is displayed.
        mValue = base;
        invalidateView();
        updateBufferFromValue();

        if (getListener() != null) {
            getListener().onNumpadValueChanged(this, mValue);
        }
    }

    /**
     * Only negates the displayed MONEY amount; mValue keeps its sign and the view updates on the
     * next redraw.
     */
    public void setIsRefund(Boolean isRefund) {
        mIsRefund = isRefund;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        invalidateView();
    }

    /**
     * Keeps the value and regenerates the buffer at the new scale, e.g. 12.5 becomes "1250" at
     * length 2 and "125000" at length 4.
     */
    public void setFractionalPartLength(int fractionalPartLength) {
        mFractionalPartLength = fractionalPartLength;
        updateBufferFromValue();
    }

    public void setStyle(Style style) {
        mStyle = style;
        // WEIGHT takes the scale formatter's precision and keeps the previous length when none is
        // set; MEASUREMENT uses 4, QUANTITY and PHONE_NUMBER use 0, and the rest use 2.
        if (style == Style.WEIGHT) {
            Integer precision = Settings.getScaleDecimalFormatter().getPrecision();
            if (precision != null) {
                setFractionalPartLength(precision);
            }
        } else {
            int length = style == Style.MEASUREMENT ? 4 :
                    style == Style.QUANTITY || style == Style.PHONE_NUMBER ? 0 : 2;
            setFractionalPartLength(length);
        }
        invalidateView();
    }

    public void setShowEnterButton(boolean showEnterButton) {
        mShowEnterButton = showEnterButton;
        invalidateView();
    }

    public void setShowPlusMinusButton(boolean showPlusMinusButton) {
        setPlusMinusButtonVisibility(showPlusMinusButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Stored only; the button changes on the next invalidateView.
     */
    public void setPlusMinusButtonVisibility(int visibility) {
        mPlusMinusButtonVisibility = visibility;
    }

    public void setShowDivideButton(boolean showDivideButton) {
        setDivideButtonVisibility(showDivideButton ? View.VISIBLE : View.GONE);
    }

    public void setDivideButtonVisibility(int visibility) {
        mDivideButtonVisibility = visibility;
    }

    public void setEnterButtonTitle(String enterButtonTitle) {
        mEnterButtonTitle = enterButtonTitle;
        invalidateView();
    }

    /**
     * When set, the next digit typed outside divide mode first clears the value, so typing
     * replaces a preset amount; the flag is then reset.
     */
    public void setShouldClearOnInput(boolean shouldClearOnInput) {
        mShouldClearOnInput = shouldClearOnInput;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
        invalidateView();
    }

    /**
     * Compared with the buffer length before a digit is appended; once reached, further digits are
     * refused.
     */
    public void setValueMaxLength(int length) {
        mValueMaxLength = length;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogManager.performanceLog("PERF [NumpadFragment] Inflation started");
        View view = inflater.inflate(mLayoutResId, container, false);
        LogManager.performanceLog("PERF [NumpadFragment] Inflation ended");
        mValueTextView = view.findViewById(R.id.value_text_view);
        mTitleTextView = view.findViewById(R.id.title_text_view);
        mPlusMinusButton = view.findViewById(R.id.plusMinusButton);
        mDivideButton = view.findViewById(R.id.divideButton);
        mEnterButton = view.findViewById(R.id.enterButton);
        mEraseButton = view.findViewById(R.id.eraseButton);
        mBackspaceButton = view.findViewById(R.id.backspaceButton);
        mButton9 = view.findViewById(R.id.button9);
        mButton8 = view.findViewById(R.id.button8);
        mButton7 = view.findViewById(R.id.button7);
        mButton6 = view.findViewById(R.id.button6);
        mButton5 = view.findViewById(R.id.button5);
        mButton4 = view.findViewById(R.id.button4);
        mButton3 = view.findViewById(R.id.button3);
        mButton2 = view.findViewById(R.id.button2);
        mButton1 = view.findViewById(R.id.button1);
        mButton0 = view.findViewById(R.id.button0);
        mButton00 = view.findViewById(R.id.button00);

        mButton9.setTag(ButtonCode.NINE);
        mButton8.setTag(ButtonCode.EIGHT);
        mButton7.setTag(ButtonCode.SEVEN);
        mButton6.setTag(ButtonCode.SIX);
        mButton5.setTag(ButtonCode.FIVE);
        mButton4.setTag(ButtonCode.FOUR);
        mButton3.setTag(ButtonCode.THREE);
        mButton2.setTag(ButtonCode.TWO);
        mButton1.setTag(ButtonCode.ONE);
        mButton0.setTag(ButtonCode.ZERO);

        mButton9.setOnClickListener(onClickListener);
        mButton8.setOnClickListener(onClickListener);
        mButton7.setOnClickListener(onClickListener);
        mButton6.setOnClickListener(onClickListener);
        mButton5.setOnClickListener(onClickListener);
        mButton4.setOnClickListener(onClickListener);
        mButton3.setOnClickListener(onClickListener);
        mButton2.setOnClickListener(onClickListener);
        mButton1.setOnClickListener(onClickListener);
        mButton0.setOnClickListener(onClickListener);

        mLockableButtons = new Button[] {
                mButton9, mButton8, mButton7, mButton6, mButton5, mButton4, mButton3, mButton2, mButton1, mButton0, mButton00,
                mBackspaceButton, mEraseButton, mEnterButton
        };

        setupButton(mBackspaceButton, ButtonCode.BACKSPACE, onClickListener);
        setupButton(mButton00, ButtonCode.DOUBLE_ZERO, onClickListener);
        setupButton(mPlusMinusButton, ButtonCode.PLUS_MINUS, onClickListener);
        setupButton(mDivideButton, ButtonCode.DIVIDE, onClickListener);
        setupButton(mEnterButton, ButtonCode.ENTER, onClickListener);
        setupButton(mEraseButton, ButtonCode.CLEAR, onClickListener);

        // getView() is still null here, so invalidateView would do nothing; the Enter button is
        // set up directly.
        invalidateEnterButton();
        return view;
    }

    public void setupEnterButtonTitle() {
        if (mEnterButton != null && !TextUtils.isEmpty(mEnterButtonTitle)) {
            mEnterButton.setText(mEnterButtonTitle);
        }
    }

    /**
     * Skips buttons that the layout does not contain.
     */
    private void setupButton(Button button, Object tag, View.OnClickListener onClickListener){
        if (button == null){
            return;
        }

        button.setTag(tag);
        button.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mIsEnabled) {
                return;
            }

            final ButtonCode buttonCode = (ButtonCode)view.getTag();
            // Digits clear the value before they are processed, so the new digit becomes the first
            // one typed.
            if (mShouldClearOnInput && !mIsDivideMode && buttonCode.isDigitCode()) {
                clearValue();
                setShouldClearOnInput(false);
            }

            // In divide mode keys edit the divisor instead of the value
            if (mIsDivideMode) {
                handleDivideMode(buttonCode);
                invalidateTitle();
                return;
            }

            // Limits are tested against the buffer as it would be after this key. In MONEY style,
            // "9999999" (99,999.99) plus "9" gives 999,999.99, which is above the maximum, so the
            // digit is refused.
            boolean isValueTooLong = mValueMaxLength != -1 && mButtonCodesBuffer.length() >= mValueMaxLength;
            boolean isValueTooHigh = false;
            boolean isValueTooLow = false;
            if (mStyle == Style.MONEY || mStyle == Style.QUANTITY) {
                String possibleBuffer = mButtonCodesBuffer;
                possibleBuffer += buttonCode.toString();
                float possibleNumericValue = getNumberValueFromBuffer(possibleBuffer).floatValue();
                isValueTooHigh = possibleNumericValue > DEFAULT_MAX_VALUE;
                isValueTooLow = possibleNumericValue < DEFAULT_MIN_VALUE;
            }

            // Sent for every key, including digits that are then refused.
            notifyKeyPressed(buttonCode);

            // A refused digit reaches processCommand, which matches no branch and recomputes the
            // value from the unchanged buffer, so nothing changes.
            if (buttonCode.isDigitCode() && !isValueTooLong && !isValueTooHigh && !isValueTooLow) {
                processDigit(buttonCode);
            } else {
                processCommand(buttonCode);
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Does nothing before the view exists; onViewCreated repeats it.
     */
    private void invalidateView() {
        View view = getView();
        if (view == null) {
            return;
        }

        invalidateValueText();
        invalidateTitle();
        invalidatePlusMinusButton();
        invalidateEnterButton();
        invalidateDivideButton();
        invalidateLockedDivideUIState();
        enableView(mIsEnabled);
    }

    /**
     * Divide mode replaces the configured title with a hint that includes the divisor typed so
     * far, or with the selected-divisor text once it is approved.
     */
    private void invalidateTitle() {
        // Title
        if (mTitleTextView != null && mTitle != null) {
            if (!mIsDivideMode) {
                mTitleTextView.setText(mTitle);
                return;
            }

            int hintRes = mIsDivideApproved
                    ? R.string.divide_mode_selected_divisor
                    : R.string.divide_mode_hint;

            mTitleTextView.setText(
                    LocalizationManager.getString(hintRes, mDivisorBuffer)
            );
        }
    }

    private void invalidatePlusMinusButton() {
        if (mPlusMinusButton != null) {
            mPlusMinusButton.setVisibility(mPlusMinusButtonVisibility);
        }
    }

    private void invalidateDivideButton() {
        if (mDivideButton == null) {
            return;
        }

        mDivideButton.setVisibility(mDivideButtonVisibility);

        if (mStyle == Style.MONEY) {
            // In divide mode the same key shows the reset label, since pressing it again leaves
            // the mode.
            mDivideButton.setText(mIsDivideMode
                    ? LocalizationManager.getString(R.string.app_general_reset)
                    : "/"
            );
        }
    }

    private void invalidateValueText() {
        if (mValueTextView == null) {
            return;
        }
        // The whole-number text is kept for QUANTITY and PHONE_NUMBER; CARD_NUMBER shows the raw
        // buffer so leading zeros survive.
        String value = String.valueOf(getValue().longValue());
        if (mStyle == Style.MONEY) {
            value = Money.formatCurrency(getValue().doubleValue() * (mIsRefund ? -1 : 1));
        }
        if (mStyle == Style.DECIMAL) {
            value = String.format("%s", Money.roundToCents(getValue().doubleValue()));
        }
        if (mStyle == Style.WEIGHT) {
            value = Settings.getScaleDecimalFormatter().format(getValue().doubleValue());
        }
        if (mStyle == Style.MEASUREMENT) {
            value = String.format("%s", Money.roundDecimalQuantity(getValue().doubleValue()));
        }
        if (mStyle == Style.CARD_NUMBER ) {
            value = getValueStringBuffer();
        }

        mValueTextView.setText(value);
    }


    public void invalidateEnterButton() {
        if (mEnterButton == null) {
            return;
        }

        boolean shouldShowButton = false;

        // Hide Enter once divisor is "locked"
        if (!mIsDivideApproved && (mShowEnterButton || mIsDivideMode)) {
            shouldShowButton = true;
        }

        if (!TextUtils.isEmpty(mEnterButtonTitle)) {
            mEnterButton.setText(mEnterButtonTitle);
        }

        mEnterButton.setVisibility(shouldShowButton ? View.VISIBLE : View.GONE);
    }

    private void processDigit(ButtonCode buttonCode) {
        mButtonCodesBuffer += buttonCode.toString();
        updateValueFromBuffer();
    }

    private void updateValueFromBuffer() {
        Number value = getNumberValueFromBuffer(mButtonCodesBuffer);
        setValue(value);
    }

    private Number getNumberValueFromBuffer(String strValue) {
        // Uses E notation to place the decimal point: "1234" with length 2 parses "1234E-2" as
        // 12.34, and an empty buffer or a lone "-" counts as 0.
        String bufferString  = (TextUtils.isEmpty(strValue) || strValue.equals("-")) ? "0" : strValue;
        bufferString += "E-" + mFractionalPartLength;

        return Double.parseDouble(bufferString);
    }

    private void updateBufferFromValue() {
        if (mStyle == Style.CARD_NUMBER) return;
        // The reverse of getNumberValueFromBuffer: 12.34 × 10² is formatted with no decimals as
        // "1234". Locale.US keeps the digits in a form Double.parseDouble reads back, and a
        // negative value gives a leading "-".
        double value = (mValue.doubleValue() * Math.pow(10, mFractionalPartLength));
        mButtonCodesBuffer = String.format(Locale.US, "%.0f", value);
    }

    /**
     * Every path except DIVIDE ends by recomputing the value from the buffer, so a backspace such
     * as "1234" → "123" turns 12.34 into 1.23.
     */
    private void processCommand(ButtonCode buttonCode) {
        if (buttonCode == ButtonCode.BACKSPACE && !mButtonCodesBuffer.isEmpty()) {
            mButtonCodesBuffer = mButtonCodesBuffer.substring(0, mButtonCodesBuffer.length() - 1);
        }

        if (buttonCode == ButtonCode.CLEAR) {
            if (mIsDivideMode && !mIsDivideApproved) {
                mDivisorBuffer = "";
                return;
            }
            clearValue();
        }

        if (buttonCode == ButtonCode.PLUS_MINUS) {
            float value = getValue().floatValue();
            value = value * -1;
            setValue(value);
        }

        // DIVIDE has an effect only in MONEY style; in other styles it falls through and leaves
        // the value as it is.
        if (buttonCode == ButtonCode.DIVIDE && mStyle == Style.MONEY) {
            switchDivideMode();
            return; // don't write to mButtonCodesBuffer
        }

        if (buttonCode == ButtonCode.ENTER) {
            notifyEnterPressed();
        }

        updateValueFromBuffer();
    }

    private void clearValue() {
        // Outside divide mode the buffer and value reset to zero; an approved divisor is kept.
        if (!mIsDivideMode) {
            mButtonCodesBuffer = "";
            setValue(0.0f);
        }
        if (!mIsDivideApproved) {
            mDivisorBuffer = "";
        }
    }

    private void switchDivideMode() {
        // Both directions discard any divisor and cap. The base amount is captured on entry and
        // dropped on exit.
        mIsDivideApproved = false;
        mDivisorBuffer = "";
        mApprovedDivisor = null;
        mPerSplitCap = null;

        mBaseAmountForDivide = !mIsDivideMode ? getValue().doubleValue() : null;
        mIsDivideMode = !mIsDivideMode;

        // On leaving, mIsDivideApproved is already false, so setValue applies the provided full
        // balance without a cap; without a provider the current value stays.
        if (!mIsDivideMode) {
            Double fullBalance = requestFullUnpaidBalance();
            if (fullBalance != null) {
                setValue(fullBalance);
            }
        }

        invalidateView();
    }

    /**
     * Turns the typed divisor into an approval. An empty or zero divisor, or one too long for an
     * int (caught and logged as 0), leaves the mode unapproved. For a base of 90 and divisor "3",
     * the cap becomes Money.divide(90, 3), and setValue(getValue()) then lowers the current value
     * to that share.
     */
    private void applyDivideApprovalIfPossible() {
        int divisorValue = 0;
        try {
            divisorValue = TextUtils.isEmpty(mDivisorBuffer) ? 0 : Integer.parseInt(mDivisorBuffer);
        } catch (NumberFormatException ex) {
            LogManager.log(ex);
        }

        if (divisorValue <= 0) {
            return; // invalid divisor → don't approve
        }
        mApprovedDivisor = divisorValue;

        // Recalculate per-split cap using base amount
        double baseAmount = (mBaseAmountForDivide != null)
                ? mBaseAmountForDivide
                : getValue().doubleValue();

        mPerSplitCap = Money.divide(baseAmount, mApprovedDivisor);
        mIsDivideApproved = true;
        setValue(getValue());
        invalidateTitle();
        invalidateLockedDivideUIState();
    }

    /**
     * Disables and dims the keys while approved and restores them otherwise; invalidateView calls
     * this only once the views exist.
     */
    private void invalidateLockedDivideUIState() {
        float dim = mIsDivideApproved ? 0.33f : 1.0f;
        for (Button b : mLockableButtons) {
            if (b != null) {
                b.setEnabled(!mIsDivideApproved);
                b.setAlpha(dim);
            }
        }
    }

    /**
     * Digits, including "00", extend the divisor, and backspace trims it. Divide leaves the mode
     * and Enter tries to approve; CLEAR and PLUS_MINUS do nothing here.
     */
    private void handleDivideMode(ButtonCode buttonCode) {
        if (buttonCode.isDigitCode()) {
            String digit = buttonCode.toString();
            mDivisorBuffer += digit;
            return;
        }

        if (buttonCode == ButtonCode.BACKSPACE) {
            if (!TextUtils.isEmpty(mDivisorBuffer)) {
                mDivisorBuffer = mDivisorBuffer.substring(0, mDivisorBuffer.length() - 1);
            }
            return;
        }

        if (buttonCode == ButtonCode.DIVIDE) {
            // Toggle: turn divide mode off and restore full balance
            switchDivideMode();
            return;
        }

        if (buttonCode == ButtonCode.ENTER) {
            applyDivideApprovalIfPossible();
        }
    }

    private void notifyEnterPressed() {
        if (getListener() != null) {
            getListener().onNumpadDidPressEnter(this);
        }
    }

    private void notifyKeyPressed(ButtonCode buttonCode) {
        EventListener eventListener = getListener();
        if (eventListener instanceof KeyEventListener) {
            ((KeyEventListener) eventListener).onNumpadDidPressKey(this, buttonCode);
        }
    }

    /**
     * Returns null when the listener does not implement FullBalanceProvider.
     */
    private Double requestFullUnpaidBalance() {
        EventListener listener = getListener();
        if (listener instanceof FullBalanceProvider) {
            return ((FullBalanceProvider) listener).onNumpadRequestFullUnpaidBalance();
        }
        return null;
    }
}
