/*
 * Collects a fixed-length PIN one digit at a time from on-screen buttons or hardware key events,
 * lights one indicator per entered digit, and once the buffer is full looks up an employee by that
 * PIN and reports a match or a failure to the listener. The PIN length and the number of
 * indicators come from the current company PIN format, read in onCreateView. Every input path ends
 * in processEntry, and every deletion pops the same stack. After a full PIN, hardware key handling
 * is switched off. Only resetPincode clears the buffer and switches it back on, and it does so
 * when its shake animation ends.
 */
package com.velmeren.UI.Shared.Components.PincodeAuth;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PincodeFragment extends ICFragment implements KeyInputReadyFrameLayout.KeyInputListener {
    private String mTitle;
    /**
     * Digits entered so far, with the first one at the bottom. Its size decides which indicators
     * are selected and when the PIN counts as complete, and resetPincode replaces it with an empty
     * stack.
     */
    Stack<Character> mPinBuffer = new Stack<>();

    private KeyInputReadyFrameLayout mKeyInputReadyContainer;
    private TextView mTextViewTitle;
    private LinearLayout mIndicator;
    private Button mButtonIndicator1;
    private Button mButtonIndicator2;
    private Button mButtonIndicator3;
    private Button mButtonIndicator4;
    private Button mButtonIndicator5;
    private Button mButtonIndicator6;

    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    private Button mButton4;
    private Button mButton5;
    private Button mButton6;
    private Button mButton7;
    private Button mButton8;
    private Button mButton9;
    private Button mButton0;
    private Button mButtonDelete;

    /**
     * Four-digit default that stays in effect only until onCreateView reads the current format.
     * processEntry ignores any digit beyond this count.
     */
    private int mMaxDigitsInPin = DBCompany.PinCodeFormat.FOUR_DIGITS.getLength();
    /**
     * Indicators that mirror the entered digits, in order. onCreateView fills it with four
     * buttons, or six when the format is SIX_DIGITS.
     */
    List<Button> mIndicatorList = new ArrayList<>();

    public String getTitle() {
        return mTitle;
    }

    /**
     * Stores the title and shows it right away when the view exists. If it is set before the view
     * is created, onResume applies it later.
     */
    public void setTitle(String title) {
        mTitle = title;
        this.invalidateView();
    }

    /**
     * Called once per completed PIN, after a short delay: onPincodeEntered when an employee
     * matches the PIN, onPincodeFailed when none does.
     */
    public interface EventListener extends ICFragment.EventListener {
        public void onPincodeEntered(PincodeFragment fragment, String pincode, DBEmployee employee);

        public void onPincodeFailed(PincodeFragment fragment, String pincode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pincode, container, false);

        mKeyInputReadyContainer = (KeyInputReadyFrameLayout) v.findViewById(R.id.codeEntryContainer);
        mTextViewTitle = (TextView) v.findViewById(R.id.textViewTitle);

        mIndicator = (LinearLayout) v.findViewById(R.id.indicator);
        mButtonIndicator1 = (Button) v.findViewById(R.id.buttonIndicator1);
        mButtonIndicator2 = (Button) v.findViewById(R.id.buttonIndicator2);
        mButtonIndicator3 = (Button) v.findViewById(R.id.buttonIndicator3);
        mButtonIndicator4 = (Button) v.findViewById(R.id.buttonIndicator4);
        mButtonIndicator5 = (Button) v.findViewById(R.id.buttonIndicator5);
        mButtonIndicator6 = (Button) v.findViewById(R.id.buttonIndicator6);

        mButton1 = (Button) v.findViewById(R.id.button1);
        mButton2 = (Button) v.findViewById(R.id.button2);
        mButton3 = (Button) v.findViewById(R.id.button3);

        mButton4 = (Button) v.findViewById(R.id.button4);
        mButton5 = (Button) v.findViewById(R.id.button5);
        mButton6 = (Button) v.findViewById(R.id.button6);

        mButton7 = (Button) v.findViewById(R.id.button7);
        mButton8 = (Button) v.findViewById(R.id.button8);
        mButton9 = (Button) v.findViewById(R.id.button9);

        mButton0 = (Button) v.findViewById(R.id.button0);
        mButtonDelete = (Button) v.findViewById(R.id.buttonDelete);

        // Set pin-code indicators
        DBCompany.PinCodeFormat currentFormat = DBCompany.getCurrentPinCodeFormat();
        // Read each time the view is created, so a format change takes effect the next time the
        // view is built.
        mMaxDigitsInPin = currentFormat.getLength();
        boolean pinCodeHasSixDigits = currentFormat == DBCompany.PinCodeFormat.SIX_DIGITS;

        // Cleared first so that a recreated view does not add its indicators after those of an
        // earlier view.
        mIndicatorList.clear();
        mIndicatorList.add(mButtonIndicator1);
        mIndicatorList.add(mButtonIndicator2);
        mIndicatorList.add(mButtonIndicator3);
        mIndicatorList.add(mButtonIndicator4);

        if (pinCodeHasSixDigits) {
            mIndicatorList.add(mButtonIndicator5);
            mIndicatorList.add(mButtonIndicator6);
        }

        // Indicators 5 and 6 are hidden unless the format is SIX_DIGITS, so the visible indicators
        // match the list built above.
        mButtonIndicator5.setVisibility(pinCodeHasSixDigits ? View.VISIBLE : View.GONE);
        mButtonIndicator6.setVisibility(pinCodeHasSixDigits ? View.VISIBLE : View.GONE);

        mButton1.setOnClickListener(mOnDigitButtonClickListener);
        mButton2.setOnClickListener(mOnDigitButtonClickListener);
        mButton3.setOnClickListener(mOnDigitButtonClickListener);

        mButton4.setOnClickListener(mOnDigitButtonClickListener);
        mButton5.setOnClickListener(mOnDigitButtonClickListener);
        mButton6.setOnClickListener(mOnDigitButtonClickListener);

        mButton7.setOnClickListener(mOnDigitButtonClickListener);
        mButton8.setOnClickListener(mOnDigitButtonClickListener);
        mButton9.setOnClickListener(mOnDigitButtonClickListener);

        mButton0.setOnClickListener(mOnDigitButtonClickListener);
        mButtonDelete.setOnClickListener(mOnDeleteButtonClickListener);

        // Sends hardware key presses to onKeyEvent, which feeds them into the same entry path as
        // the buttons.
        mKeyInputReadyContainer.setKeyInputListener(this);
        mKeyInputReadyContainer.setHandleKeyEvents(true);

        if (!ICDevice.isTablet()) {
            // on phones the keypad is aligned to the top
            LinearLayout containerView = (LinearLayout) v.findViewById(R.id.container);
            // The cast requires the container's parent to be a FrameLayout, since only
            // FrameLayout.LayoutParams carries the gravity set here.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
            params.gravity = Gravity.TOP;
            containerView.setLayoutParams(params);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invalidateView();
    }

    /**
     * Selects the first N indicators, where N is the buffer size, and clears the rest. For
     * example, with 2 digits in a six-digit format, indicators 1 and 2 are selected and 3 to 6 are
     * not.
     */
    private void invalidateView() {
        if (this.getView() == null) {
            // avoid crash if fragment's view has not been created yet
            return;
        }

        int numOfDigitsEntered = mPinBuffer.size();

        for (int i = 0; i < mIndicatorList.size(); i++) {
            Button buttonIndicator = mIndicatorList.get(i);
            buttonIndicator.setSelected(i < numOfDigitsEntered);
        }

        mTextViewTitle.setText(this.getTitle());
    }

    private View.OnClickListener mOnDigitButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button clickedButton = (Button) v;

            // The digit is the first character of the button's label, so each digit button's text
            // must begin with its digit.
            processEntry(clickedButton.getText().charAt(0));
        }
    };

    private View.OnClickListener mOnDeleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The size check makes delete on an empty buffer do nothing instead of throwing
            // EmptyStackException from pop.
            if (mPinBuffer.size() > 0)
                mPinBuffer.pop();
            invalidateView();
        }
    };

    /**
     * Drops input once the buffer is full, otherwise pushes the digit and refreshes the
     * indicators. The PIN is checked only when a push brings the buffer to exactly the maximum
     * length.
     */
    private void processEntry(char pin) {
        if (mPinBuffer.size() >= mMaxDigitsInPin)
            return;

        mPinBuffer.push(pin);
        invalidateView();

        // With no listener set, nothing is checked and the full buffer keeps rejecting digits
        // until a delete or resetPincode.
        if (mPinBuffer.size() == mMaxDigitsInPin && getListener() != null) {
            final String pincodeEntered = getPincodeEntered();
            final DBEmployee employeeFound = DBEmployee.findEmployeeByPin(pincodeEntered);
            // Stops hardware key handling while the result is pending; only resetPincode turns it
            // back on. On-screen delete still works in this state.
            mKeyInputReadyContainer.setHandleKeyEvents(false);
            // new Handler() binds to the calling thread's looper. The callback runs 100 ms later,
            // after the indicator update above has been requested.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (employeeFound == null) {
                    getListener().onPincodeFailed(this, pincodeEntered);
                } else {
                    getListener().onPincodeEntered(this, pincodeEntered, employeeFound);
                }
            }, 100);
        }
    }

    /**
     * Stack iteration runs from bottom to top, so the string keeps entry order. For example,
     * pushes of 1, 2, 3 and 4 give "1234".
     */
    private String getPincodeEntered() {
        String pinCodeStr = "";
        for (Character character: mPinBuffer) {
            pinCodeStr += character.toString();
        }
        return pinCodeStr;
    }

    /**
     * Shakes the indicator row and clears the buffer, re-enables key handling and refreshes only
     * when the animation ends. Until then the old digits stay in place. It needs the view and an
     * attached activity.
     */
    public void resetPincode() {
        Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mPinBuffer = new Stack<>();
                mKeyInputReadyContainer.setHandleKeyEvents(true);
                invalidateView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        mIndicator.startAnimation(shakeAnimation);
    }

    // region KeyInputReadyFrameLayout.KeyInputListener

    @Override
    public void onKeyInputCompleted(String buffer) {

    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent, String keyInputBufferValue) {
        boolean backspacePressed = keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL;

        if (backspacePressed) {
            this.mButtonDelete.performClick();
            return true;
        }

        String inputText = KeyInputReadyFrameLayout.processKeyEvent(keyEvent, keyInputBufferValue);
        inputText = LocalizationManager.getNumericString(inputText);

        // Only results of exactly one character are entered. Empty or longer results are dropped
        // but still count as handled.
        if (inputText.length() == 1) {
            processEntry(inputText.charAt(0));
        }

        return true;
    }

    // endregion

    @Override
    public EventListener getListener() {
        // The cast requires the assigned listener to implement this class's EventListener; any
        // other type fails with ClassCastException.
        return (EventListener) super.getListener();
    }
}
