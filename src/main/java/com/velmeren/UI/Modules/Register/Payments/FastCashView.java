/*
 * Shows up to four quick cash buttons, taken from a fixed ascending list of denominations,
 * starting at the first one no smaller than the value set. A click hands that button's
 * denomination to the listener. The layout comes from a styled attribute, with a default, and is
 * inflated into this frame. setValue filters the denominations, and invalidateView then relabels
 * or hides the buttons.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velmeren.Helpers.Money;
import com.velmeren.isskit.R;

import java.text.DecimalFormat;
import java.util.Arrays;

public class FastCashView extends FrameLayout implements View.OnClickListener {

    /**
     * Must stay in ascending order: getAdjustedDenominations stops at the first entry at or above
     * the value, and getHighestDenomination takes the last entry.
     */
    private static final double[] mDenominations = new double[] {
            1d, 5d, 10d, 20d, 50d, 100d
    };

    /**
     * The "#" pattern formats amounts without decimals.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("#");
    private double mValue;
    private EventListener mListener;

    private Button mFirstButton;
    private Button mSecondButton;
    private Button mThirdButton;
    private Button mFourthButton;

    private int mResourceId;

    public interface EventListener {
        void onFastCashMoneyAmountSelected(double amount);
    }

    public FastCashView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FastCashView, 0, 0);
        mResourceId = a.getResourceId(R.styleable.FastCashView_fkLayoutFileName, com.velmeren.R.layout.view_fast_cash);
        a.recycle();

        instanceInitialize();
        invalidateView();
    }

    /**
     * Only stores the id; instanceInitialize must run again to inflate the new layout.
     */
    public void setResourceId(int resourceId) {
        mResourceId = resourceId;
    }

    public static double getHighestDenomination() {
        return mDenominations[mDenominations.length - 1];
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void instanceInitialize() {
        // A layout inflated before is removed, so the new one replaces it instead of stacking.
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must contain all four button ids, or setting their click listeners fails on
        // null.
        View view = inflater.inflate(mResourceId, this, true);

        mFirstButton = (Button)view.findViewById(com.velmeren.R.id.first_button);
        mSecondButton = (Button)view.findViewById(com.velmeren.R.id.second_button);
        mThirdButton = (Button)view.findViewById(com.velmeren.R.id.third_button);
        mFourthButton = (Button)view.findViewById(com.velmeren.R.id.fourth_button);

        mFirstButton.setOnClickListener(this);
        mSecondButton.setOnClickListener(this);
        mThirdButton.setOnClickListener(this);
        mFourthButton.setOnClickListener(this);

        invalidateView();
    }

    public void invalidateView() {
        // Only the first four adjusted denominations fit. A value of 0 shows 1, 5, 10 and 20. A
        // value of 30 shows 50 and 100 and hides two buttons. A value of 150 hides all four.
        double[] denominations = getAdjustedDenominations();
        Button[] buttons = new Button[] {
                mFirstButton, mSecondButton, mThirdButton, mFourthButton
        };

        for (int i = 0; i < buttons.length; i++) {
            Button button = buttons[i];
            if (i > denominations.length - 1) {
                button.setVisibility(GONE);
            } else {
                button.setVisibility(VISIBLE);
                double denomination = denominations[i];
                String moneyValue = Money.formatCurrency(denomination, mDecimalFormat);
                button.setText(moneyValue);
                // The tag holds the denomination that onClick reads back.
                button.setTag(denomination);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Relies on invalidateView having tagged the button with a boxed double.
        double value = (Double)v.getTag();
        if (getListener() != null)
            getListener().onFastCashMoneyAmountSelected(value);
    }

    public void setValue(double value) {
        mValue = value;
        invalidateView();
    }

    /**
     * The match includes equality, so a value of 20 yields 20, 50 and 100. When no entry is large
     * enough, the index stays at the array's length and the result is empty.
     */
    public double[] getAdjustedDenominations() {
        int startRangeIndex = mDenominations.length;
        for (int i = 0; i < mDenominations.length; i++) {
            double denomination = mDenominations[i];
            if (denomination >= mValue) {
                startRangeIndex = i;
                break;
            }
        }
        startRangeIndex = Math.min(mDenominations.length, startRangeIndex);
        return Arrays.copyOfRange(mDenominations, startRangeIndex, mDenominations.length);
    }
}
