/*
 * Popup with a decimal number field that starts at "0", plus Cancel and Done buttons. Done runs
 * declare, which parses the amount with parseAmount and shows a field error if that fails.
 * Otherwise it stores a positive amount as a new DBTip for the set time clock and then calls the
 * listener. declare never dismisses the popup itself, so closing it after a valid declaration is
 * left to the listener.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import android.text.InputType;
import android.widget.EditText;

import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.R;

/**
 * Asks a clocking-out employee for the cash tips of the shift (required by the tip settings) and
 * stores them as a tip of the time clock record, then tells the listener.
 */
public class CashTipsPopupFragment extends TimeClockPopupFragment {
    private DBTimeClock mTimeClock;
    private EventListener mEventListener;
    private EditText mAmountEditText;

    public interface EventListener {
        void onCashTipsDeclared(CashTipsPopupFragment cashTipsPopupFragment);
    }

    public void setTimeClock(DBTimeClock timeClock) {
        mTimeClock = timeClock;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tips);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.time_clock_declare_cash_tips);
    }

    @Override
    protected void setupContent() {
        mAmountEditText = new EditText(getActivity());
        // The decimal flag allows a fractional tip such as 12.50.
        mAmountEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mAmountEditText.setText("0");
        mContentLayout.addView(mAmountEditText);
        addButton(getString(R.string.app_general_cancel), v -> dismiss());
        addButton(getString(R.string.app_general_done), v -> declare());
    }

    /** A blank or negative amount is refused; zero is a valid declaration. */
    private void declare() {
        Double amount = parseAmount(mAmountEditText.getText().toString());
        if (amount == null) {
            mAmountEditText.setError(getString(R.string.time_clock_invalid_tips_amount));
            return;
        }
        // A zero declaration still reaches the listener but stores no tip record; a missing time
        // clock also skips the save.
        if (amount > 0 && mTimeClock != null) {
            new DBTip(mTimeClock, amount).save();
        }
        if (mEventListener != null) {
            mEventListener.onCashTipsDeclared(this);
        }
    }

    /**
     * Accepts a comma or a dot as the decimal separator, so "7,5" becomes 7.5; "0" gives 0.0,
     * while negative or unparseable text gives null.
     */
    static Double parseAmount(String text) {
        try {
            double amount = Double.parseDouble(text.trim().replace(',', '.'));
            return amount >= 0 ? amount : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
