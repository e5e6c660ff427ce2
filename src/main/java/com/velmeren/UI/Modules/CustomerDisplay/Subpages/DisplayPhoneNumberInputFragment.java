/*
 * Customer-facing numpad screen where a shopper types a phone or rewards number, reporting the
 * result through EventListener. Digits come from a child NumpadFragment; onNumpadValueChanged
 * mirrors them into the formatted edit text and, at exactly ten valid digits, schedules an
 * automatic submit after two seconds. Any key press, clearing the text or the close button cancels
 * that pending submit, while Enter validates and submits at once. Settings made before the view
 * exists, such as the locked state and the close button, are kept in fields and applied in
 * onViewCreated.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayPhoneNumberInputFragment extends ICFragment implements NumpadFragment.EventListener, NumpadFragment.KeyEventListener, ClearableEditText.Listener {

    public interface EventListener extends ICFragment.EventListener {
        void onPhoneEntered(String phone);
        void onPhoneEntering();
        void onClosePhoneNumberInput();
    }

    /**
     * Ten digits is the auto-submit length for a phone number; longer values up to sixteen digits
     * are shown and validated as rewards or card numbers.
     */
    public static final int MAX_PHONE_NUMBER_LENGTH = 16;
    public static final int MIN_PHONE_NUMBER_LENGTH = 10;
    public static final long PHONE_ENTERED_TASK_DELAY = 2000L; /* 2 seconds */

    private final NumpadFragment mPhoneNumpadFragment = new NumpadFragment(R.layout.fragment_customer_display_phone_numpad);
    private final Handler mHandler = new Handler();
    private ClearableEditText mPhoneNumberEditText;
    private TextView mEnterPhoneTextView;
    private ImageView mLogoImageView;
    private View mCloseButton;
    private boolean mShowCloseButton;
    private ViewGroup mMainLayout;
    /**
     * Holds the pending delayed submit so it can be removed from mHandler; null when nothing is
     * scheduled.
     */
    private Runnable mPhoneEnteredTask;
    private boolean mLocked;

    private final Validator<String> mPhoneValidator = new PhoneNumberValidator(true);
    private final Validator<String> mLengthValidator = new StringLengthValidator(true, MIN_PHONE_NUMBER_LENGTH, MAX_PHONE_NUMBER_LENGTH);

    public void setEnterPhoneMessageRes(int textResId) {
        if (mEnterPhoneTextView != null) {
            mEnterPhoneTextView.setText(textResId);
        }
    }

    public void setEnterPhoneHintRes(int textResId) {
        if (mPhoneNumberEditText != null) {
            mPhoneNumberEditText.setHint(textResId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_customer_display_phone_input, container, false);
        mMainLayout = layout.findViewById(R.id.main_layout);
        mEnterPhoneTextView = layout.findViewById(R.id.enter_phone_message_text_view);
        mPhoneNumberEditText = layout.findViewById(R.id.phone_input_edit_text);
        mCloseButton = layout.findViewById(R.id.close_button);

        mPhoneNumberEditText.setShowClearIconWhenNotInFocus(true);
        mPhoneNumberEditText.setListener(this);

        mPhoneNumpadFragment.setListener(this);
        mPhoneNumpadFragment.setStyle(NumpadFragment.Style.PHONE_NUMBER);
        // The numpad is hosted as a child fragment in phone_numpad_container and reports back to
        // this fragment through the listeners set just above.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.phone_numpad_container, mPhoneNumpadFragment)
                .commit();

        mCloseButton.setOnClickListener(view -> {
            cancelScheduledPhoneEnteredTask();
            if (getListener() != null) {
                getListener().onClosePhoneNumberInput();
            }
        });

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies state that setLocked and setShowCloseButton may have stored while getView was
        // still null.
        setLocked(mLocked);
        mCloseButton.setVisibility(mShowCloseButton ? View.VISIBLE : View.INVISIBLE);
        setupBackground();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ICAppearanceManager.updateTextSizes(view);
            }
        }, 500);

        invalidate();
    }

    @Override
    public void didClearText() {
        cancelScheduledPhoneEnteredTask();
        // Resetting the numpad to 0 keeps its value in step with the now empty text, since the
        // numpad value is the source of the digits.
        mPhoneNumpadFragment.setValue(0);
    }

    public void clear() {
        if (getView() == null) {
            return;
        }

        cancelScheduledPhoneEnteredTask();
        mPhoneNumberEditText.getText().clear();
        mPhoneNumpadFragment.setValue(0f);
    }

    public void invalidate() {
        boolean loyaltyIsEnabled = DBLoyaltyProgram.currentProgram() != null;

        int enterMessage = loyaltyIsEnabled ? R.string.customer_display_enter_phone : R.string.enter_phone_number;
        int enterHint = loyaltyIsEnabled ? R.string.enter_rewards_number : R.string.enter_phone_number;
        // Without a loyalty program the numpad stops at ten digits, so only plain phone numbers
        // can be typed; with one, up to sixteen are allowed.
        int maxLength = loyaltyIsEnabled ? MAX_PHONE_NUMBER_LENGTH : MIN_PHONE_NUMBER_LENGTH;

        setEnterPhoneMessageRes(enterMessage);
        setEnterPhoneHintRes(enterHint);
        mPhoneNumpadFragment.setValueMaxLength(maxLength);
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
        if (getView() == null) {
            return;
        }

        mPhoneNumpadFragment.setEnabled(!locked);
        // Removing the edit-text listener while locked means tapping the clear icon no longer
        // resets the numpad.
        mPhoneNumberEditText.setListener(locked ? null : this);
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number value) {
        // The numpad reports an empty entry as 0, so "0" is shown as blank text rather than as a
        // digit.
        String number = String.valueOf(value.longValue());
        if (number.equals("0")) {
            number = "";
        }

        // Eleven or more digits are formatted as a card number with a card icon; ten or fewer as a
        // phone number with a phone icon.
        if (number.length() > MIN_PHONE_NUMBER_LENGTH) {
            mPhoneNumberEditText.setText(LocalizationManager.formatCardNumber(number));
            mPhoneNumberEditText.setIconString("ic_credit_card");
        } else {
            mPhoneNumberEditText.setText(LocalizationManager.formatPhoneNumber(number));
            mPhoneNumberEditText.setIconString("ic_phone_android");
        }

        // Only exactly ten digits that pass the phone validator trigger the delayed submit; for
        // example 5551234567 schedules onPhoneEntered two seconds later unless a key press cancels
        // it first.
        if (number.length() == MIN_PHONE_NUMBER_LENGTH && mPhoneValidator.validate(number)) {
            startPhoneEnteredTask(number, true);
        }
    }

    @Override
    public void onNumpadDidPressKey(NumpadFragment fragment, NumpadFragment.ButtonCode buttonCode) {
        // Any key press cancels a scheduled submit and tells the listener that entry is in
        // progress.
        cancelScheduledPhoneEnteredTask();
        if (getListener() != null) {
            getListener().onPhoneEntering();
        }
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {

        if (getListener() == null) {
            return;
        }
        Integer messageId = null;

        String phone = String.valueOf(fragment.getValue().longValue());

        // Synergy loyalty accepts any length from ten to sixteen characters; otherwise the value
        // must pass the phone validator. A failure shows a toast and shakes the field instead of
        // submitting.
        if (DBLoyaltyProgram.isSynergy() && !mLengthValidator.validate(phone)) {
            messageId = R.string.rewards_account_format_incorrect;
        } else if (!DBLoyaltyProgram.isSynergy() && !mPhoneValidator.validate(phone)) {
            messageId = R.string.phone_format_incorrect;
        }

        if (messageId != null) {
            ICAlertDialog.toastError(LocalizationManager.getString(messageId));
            mPhoneNumberEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
        } else {
            startPhoneEnteredTask(phone, false);
        }
    }

    private void startPhoneEnteredTask(final String phone, boolean delayed) {
        if (getListener() == null) {
            return;
        }
        // Enter submits immediately without the handler; both paths clear the input before calling
        // onPhoneEntered, so the field is already reset when the listener runs.
        if (!delayed) {
            clear();
            getListener().onPhoneEntered(phone);
            return;
        }

        mPhoneEnteredTask = () -> {
            clear();
            getListener().onPhoneEntered(phone);
        };

        // The task is kept in a field so cancelScheduledPhoneEnteredTask can remove it before it
        // runs.
        mHandler.postDelayed(mPhoneEnteredTask, PHONE_ENTERED_TASK_DELAY);
    }

    private void cancelScheduledPhoneEnteredTask() {
        if (mPhoneEnteredTask != null) {
            mHandler.removeCallbacks(mPhoneEnteredTask);
            mPhoneEnteredTask = null;
        }
    }

    @Override
    public EventListener getListener() {
        // The listener registered on this fragment must implement EventListener, or this cast
        // throws ClassCastException.
        return (EventListener) super.getListener();
    }

    @SuppressWarnings("SameParameterValue")
    public void setShowCloseButton(boolean show) {
        mShowCloseButton = show;
        if (mCloseButton != null) {
            mCloseButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setupBackground() {
        boolean backgroundImagePresent = DBCustomerDisplay.isBackgroundPresent();
        // With the close button shown, the cd_numpad_bg drawable is used; without it, the layout
        // is left transparent over a configured background image, or uses cd_numpad_bg_alpha when
        // no image is present.
        if (!mShowCloseButton) {
            if (backgroundImagePresent) {
                mMainLayout.setBackgroundColor(0);
            } else {
                mMainLayout.setBackgroundResource(R.drawable.cd_numpad_bg_alpha);
            }
        } else {
            mMainLayout.setBackgroundResource(R.drawable.cd_numpad_bg);
        }
    }
}
