/*
 * Base for payment pages that take a code, such as a card number, from an on-screen numpad or from
 * hardware key events. onCreateView binds views that a layout may omit, so each one is
 * null-checked wherever it is used. onViewCreated turns on key handling and attaches the numpad.
 * Numpad changes and key presses both pass through onCodeValueChanged, which normalizes and
 * formats the value, writes it to the field and returns the state to Default. The action button or
 * Enter runs validate and then the processPayment hook. A mState value decides whether any input
 * is accepted, and every state change pushes that decision to the controls.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Arrays;

public abstract class BaseProcessingPaymentFragment extends PaymentMethodPageFragment
        implements NumpadFragment.EventListener {

    /**
     * isInputAllowed blocks input in Wait, Complete and Tips; every other state accepts it.
     */
    public enum State {
        Default,
        Tips,
        Wait,
        ReadyToPay,
        Error,
        Result,
        Complete
    }

    /**
     * Read by getLayoutId in onCreateView, so setLayoutResId only takes effect if it is called
     * before the view is created.
     */
    private int mLayoutResId = R.layout.fragment_base_ui_payment;

    protected FrameLayout mNumpadContainer;
    protected ClearableEditText mCodeEditText;
    protected TextView mAvailableBalanceTitle;
    protected TextView mAvailableBalanceValue;
    protected TextView mErrorTextView;
    protected Button mCancelButton;
    protected Button mActionButton;
    protected Button mGiftCardInfoButton;

    protected NumpadFragment mNumpadFragment;
    protected State mState = State.Default;
    protected ViewGroup mForm;
    protected ProgressBar mProgressBar;
    protected View mGiftCardProgressBar;
    protected LinearLayout mDescriptionLayout;

    private String mLastError;
    /**
     * Starts true; when false, showNumpad returns without attaching a numpad.
     */
    private boolean mIsNumpadVisible = true;

    public BaseProcessingPaymentFragment() {
        setNavigationBarVisible(false);
    }

    /**
     * Applies the input-allowed flag to the key handler, numpad container, action button and gift
     * card button, then calls the invalidateView hook. For example, Wait disables all four, while
     * Error leaves them enabled so the user can retry.
     */
    protected void setState(State state) {
        mState = state;
        boolean inputEnabled = isInputAllowed();
        KeyInputReadyFrameLayout keyInputReceiver = getKeyInputHandler();
        if (keyInputReceiver != null) {
            keyInputReceiver.setHandleKeyEvents(inputEnabled);
        }

        if (mNumpadContainer != null) {
            mNumpadContainer.setEnabled(inputEnabled);
        }

        if (mActionButton != null) {
            mActionButton.setEnabled(inputEnabled);
        }
        if (mGiftCardInfoButton != null) {
            mGiftCardInfoButton.setEnabled(inputEnabled);
        }

        invalidateView();
    }

    protected State getState() {
        return mState;
    }

    protected String getLastError() {
        return mLastError;
    }

    protected void setLastError(String lastError) {
        mLastError = lastError;
    }

    protected int getLayoutId() {
        return mLayoutResId;
    }

    public void setLayoutResId(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    protected String getIconForCodeField() {
        return "ic_credit_card";
    }

    protected int getHintForCodeField() {
        return R.string.empty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Any view below may be absent from a given layout, and findViewById then yields null.
        // mCancelButton is not looked up here; updateControlsVisibility wires it only if a
        // subclass has set it.
        View view = inflater.inflate(getLayoutId(), container, false);

        mForm = (ViewGroup) view.findViewById(R.id.form);
        mNumpadContainer = (FrameLayout) view.findViewById(R.id.numpadContainer);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mActionButton = (Button) view.findViewById(R.id.actionButton);
        mCodeEditText = (ClearableEditText) view.findViewById(R.id.codeEditText);
        mPaymentTitleTextView = (TextView)view.findViewById(R.id.paymentTitle);
        mPaymentTotalTextView = (TextView)view.findViewById(R.id.paymentTotal);
        mAvailableBalanceTitle = (TextView) view.findViewById(R.id.availableBalanceTitle);
        mAvailableBalanceValue = (TextView) view.findViewById(R.id.availableBalanceValue);
        mErrorTextView = (TextView) view.findViewById(R.id.errorTextView);
        mDescriptionLayout = (LinearLayout) view.findViewById(R.id.description_layout);
        mGiftCardInfoButton = (Button) view.findViewById(R.id.giftCardInfoButton);
        mGiftCardProgressBar = view.findViewById(R.id.giftCardProgressBar);

        if (mCodeEditText != null) {
            mCodeEditText.setHint(getHintForCodeField());
            mCodeEditText.setIconString(getIconForCodeField());
        }

        if (mActionButton != null) {
            mActionButton.setText(getActionButtonTitle());
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionButtonClicked();
                }
            });
        }

        calculateSizeForNumpad(view);
        performAdditionalSetup(view);
        updateTitle();
        updateControlsVisibility();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        KeyInputReadyFrameLayout keyInputReceiver = getKeyInputHandler();
        if (keyInputReceiver != null) {
            // Key events are enabled here whatever the state, and routed to onKeyEventReceived
            // through this fragment.
            keyInputReceiver.setHandleKeyEvents(true);
            keyInputReceiver.setKeyInputListener(this);
        }
        showNumpad();
        invalidateView();
    }

    protected void performAdditionalSetup(View view) {
        // Charity is requested only when tips are not prompted for and the company requires a
        // charity request for this order.
        if (!shouldPromptForTips() && DBCompany.isCharityRequestNeeded(getOrder())) {
            mCharityListener = new CharityListener(getOrder(), null, CustomerDisplayServer.getInstance()) {
                @Override
                public void onCharityAmountSelected(double amount) {
                    // The waiting popup is closed before the base listener and onCharityReceived
                    // handle the amount, which also refreshes the title.
                    if (BaseProcessingPaymentFragment.this.mWaitingCharityPopup != null)
                        BaseProcessingPaymentFragment.this.mWaitingCharityPopup.close();

                    super.onCharityAmountSelected(amount);
                    BaseProcessingPaymentFragment.this.onCharityReceived(amount);
                }
            };
            promptCharity(mCharityListener);
        }
    }

    protected String getActionButtonTitle() {
        return LocalizationManager.getString(isRefund() ? R.string.app_general_refund : R.string.app_general_add_payment);
    }

    protected void updateControlsVisibility() {
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestToCancelPayment();
                }
            });
        }
    }

    /**
     * Caps the numpad height at its width. For example, width 400 and height 600 becomes 400 by
     * 400, while width 400 and height 300 stays unchanged. Returning false cancels the current
     * draw so the new size applies on the next pass. The listener stays registered until the
     * container reports a positive height.
     */
    private void calculateSizeForNumpad(View view) {
        if (mNumpadContainer != null && mForm != null && view != null) {
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams params = mNumpadContainer.getLayoutParams();
                    int width = mNumpadContainer.getWidth();
                    int height = mNumpadContainer.getHeight();
                    Double calculatedHeight = width * 1.0;

                    if (height > calculatedHeight.intValue()) {
                        height = calculatedHeight.intValue();
                    }

                    params.width = width;
                    params.height = height;
                    mNumpadContainer.setLayoutParams(params);

                    if (mNumpadContainer.getHeight() > 0) {
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * TYPE_NULL marks the field as unsupported, isInputSupported reads that back, and showNumpad
     * then skips attaching a numpad.
     */
    protected void setInputSupported(boolean supported) {
        if (mCodeEditText == null)
            return;

        mCodeEditText.setVisibility(supported ? View.VISIBLE : View.GONE);
        mCodeEditText.setInputType(supported ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_NULL);
    }

    private boolean isInputSupported() {
        return mCodeEditText != null && mCodeEditText.getInputType() != InputType.TYPE_NULL;
    }

    protected boolean isInputAllowed() {
        State state = getState();
        return !Arrays.asList(State.Wait, State.Complete, State.Tips).contains(state);
    }

    /**
     * Passing false removes any attached numpad; passing true only allows a later showNumpad call
     * and attaches nothing itself.
     */
    protected void setNumpadVisible(boolean visible) {
        mIsNumpadVisible = visible;
        if (mNumpadFragment != null && !visible) {
            getChildFragmentManager().beginTransaction().remove(mNumpadFragment).commit();
            mNumpadFragment = null;
        }
    }

    /**
     * Each call clears the current text and builds a new numpad, limited to 21 characters. The
     * replace call swaps out any numpad already in the container.
     */
    protected void showNumpad() {
        if (mNumpadContainer == null || !mIsNumpadVisible || !isInputSupported())
            return;

        Editable editable = mCodeEditText.getText();
        if (editable != null)
            editable.clear();

        mNumpadFragment = new NumpadFragment(R.layout.fragment_numpad_code_entry);
        mNumpadFragment.setShowEnterButton(false);
        mNumpadFragment.setStyle(NumpadFragment.Style.CARD_NUMBER);
        mNumpadFragment.setValueMaxLength(21);
        mNumpadFragment.setListener(this);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.numpadContainer, mNumpadFragment)
                .commit();
    }

    protected void onActionButtonClicked() {
        // Ignored in Wait, Complete and Tips, so a tap or Enter during processing cannot start
        // processPayment a second time.
        if (!isInputAllowed())
            return ;

        hideKeyboard();
        if (mCodeEditText != null)
            mCodeEditText.clearFocus();

        if (!validate()) {
            showFailedValidationState();
            return;
        }

        processPayment();
    }

    /**
     * Default accepts any code; subclasses override it to reject input before processPayment.
     */
    public boolean validate() {
        return true;
    }

    protected void showFailedValidationState() {
        if (mCodeEditText == null)
            return;

        mCodeEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
        // The red text lasts until the next value change, where onCodeValueChanged restores the
        // primary color.
        mCodeEditText.setTextColor(Color.RED);
    }

    protected void processPayment() { }

    protected void onPaymentPrepared(DBPayment payment) {
        // The state moves to Complete first, which disables input before the listener receives the
        // payment.
        setState(State.Complete);
        notifyListenerOfFinishedPayment(payment);
    }

    protected void invalidateView() { }

    protected String getCode() {
        if (mCodeEditText != null && mCodeEditText.getText() != null) {
            return mCodeEditText.getText().toString().trim();
        }

        // Returns an empty string when the layout has no code field or the field has no text.
        return "";
    }

    protected String getPureCode() {
        return LocalizationManager.removeFormatting(getCode());
    }

    protected void onCodeValueChanged(String value) {
        if (!isInputAllowed())
            return;

        if (mCodeEditText == null)
            return;

        String formatted = value;

        // A value with pattern markers is replaced by the cleaned code, so both lengths match and
        // it gets card formatting. Otherwise, if getNumericString drops any character, the lengths
        // differ and the raw value is shown. A null value is written to the field as is.
        if (value != null) {
            String normalized;
            if (DBGiftCard.containsPatternMarkers(value)) {
                normalized = DBGiftCard.cleanCode(value);
                value = normalized;
                formatted = normalized;
            } else {
                normalized = LocalizationManager.getNumericString(value);
            }
            // Only format as a card number when the value contains nothing but digits
            if (value.length() == normalized.length()) {
                formatted = LocalizationManager.formatCardNumber(normalized);
            }
        }

        // Setting the color here undoes the red from showFailedValidationState. Moving to Default
        // also leaves Error and re-enables input.
        mCodeEditText.setTextColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_primary_color));
        mCodeEditText.setText(formatted);
        mCodeEditText.setSelection(mCodeEditText.getText().length());
        clearCodeEditTextFocus();
        setState(State.Default);
    }

    protected void clearCodeEditTextFocus() {
        if (mCodeEditText == null)
            return;

        mCodeEditText.clearFocus();
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number value) {
        // Events from a numpad other than the attached one are ignored, for example one that was
        // already removed.
        if (mNumpadFragment == null || mNumpadFragment != fragment)
            return;

        String digits = fragment.getValueStringBuffer();
        String code = LocalizationManager.getNumericString(digits);

        onCodeValueChanged(code);
        // The key handler's buffer is synced with the numpad digits, so hardware keys continue
        // from the same value.
        resetKeyInputHandlerBuffer(code);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpad) {
        dismissNumberPad();
    }

    protected void dismissNumberPad() {
        if (mNumpadFragment != null && getChildFragmentManager() != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(mNumpadFragment)
                    .commit();
            mNumpadFragment = null;
        }
    }

    protected void resetKeyInputHandlerBuffer(String value) {
        KeyInputReadyFrameLayout keyInputReceiver = getKeyInputHandler();
        if (keyInputReceiver != null) {
            keyInputReceiver.setBuffer(value);
        }
    }

    @Override
    protected void onKeyEventReceived(KeyEvent e, String value) {
        // Back is passed to the activity and Enter acts like the action button. Any other key is
        // applied to the current value, and the current value is reused when processKeyEvent
        // returns null.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        } else if (e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            onActionButtonClicked();
        } else {
            String newValue = KeyInputReadyFrameLayout.processKeyEvent(e, value);
            onCodeValueChanged(newValue != null ? newValue : value);
        }
    }

    protected void reportError(int stringRes) {
        reportError(LocalizationManager.getString(stringRes));
    }

    /**
     * Error keeps input enabled, unlike Wait. The dialog title carries the payment method's name,
     * left empty when there is no method.
     */
    protected void reportError(String errorMessage) {
        setLastError(errorMessage);
        setState(State.Error);

        PaymentMethod paymentMethod = getPaymentMethod();
        String paymentMethodName = "";
        if (paymentMethod != null) {
            paymentMethodName = paymentMethod.getName();
        }
        ICAlertDialog.error(LocalizationManager.getString(R.string.payment_service_unavailable, paymentMethodName), errorMessage);
    }

    @Override
    protected void onTipsReceived(double tipValue) {
        super.onTipsReceived(tipValue);

        // The title is refreshed after the base class has handled the tip; onCharityReceived does
        // the same for charity.
        updateTitle();
    }

    @Override
    protected void onCharityReceived(double charityValue) {
        super.onCharityReceived(charityValue);

        updateTitle();
    }
}
