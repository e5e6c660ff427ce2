/*
 * Edits and saves SumUp payment-terminal settings (software id, POS id, a terminal id picked from
 * a list, and three switches) and shows whether the customer terminal is connected. onCreateView
 * loads the fields from SumUpManager, and only onSave writes them back, after validation; the
 * reconnect button saves first and reconnects only if the save succeeded. A two-value State
 * decides which controls are enabled and whether the progress bar shows, and invalidateView
 * repaints on state changes and on SumUp broadcasts, but only while the view exists and the
 * fragment is resumed. The terminal list opens an add prompt when it is empty or when its empty
 * value is picked, and a reload keeps the current pick.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

public class SumupSettingsFragment extends BaseDeviceSettingsSubPage {

    private TextInputFormItem mSoftwareIdTextItem;
    private TextInputFormItem mPosIdTextItem;
    private OptionFormItem mTerminalIdListOptionFormItem;
    private SwitchFormItem mSkipSignInFromItem;
    private SwitchFormItem mSkipRewardNotificationFromItem;
    private SwitchFormItem mRequestFiscalizationInfoFromItem;
    private Button mReconnectButton;
    private TextView mSdkStatusTextItem;
    private ProgressBar mProgressBar;

    /**
     * WAIT disables the POS id field and the reconnect button and shows the progress bar; DEFAULT
     * does the opposite.
     */
    private enum State {
        DEFAULT,
        WAIT
    }

    private State mState = State.DEFAULT;

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        // Returns early for the same state, so a repeated call does not repaint.
        if (state == mState) {
            return;
        }

        mState = state;
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        // Broadcasts and setState can call this at any time; repainting waits until the view
        // exists and the fragment is resumed, because before onCreateView the fields are still
        // null.
        if (getView() == null || !isResumed()) {
            return;
        }

        boolean isDefault = mState == State.DEFAULT;
        boolean isWaiting = mState == State.WAIT;

        // The software id is read-only in every state, yet it is still validated and saved.
        mSoftwareIdTextItem.setReadOnly(true);
        mPosIdTextItem.setEnabled(isDefault);
        mReconnectButton.setEnabled(isDefault);
        mProgressBar.setVisibility(isWaiting ? View.VISIBLE : View.GONE);

        // Connection status is read from SumUpManager on each repaint rather than cached here.
        boolean isSdkOnline = SumUpManager.isCustomerTerminalConnected();

        final String skdStateStatusDescription = LocalizationManager.getString(isSdkOnline
                ? R.string.online
                : R.string.app_general_offline);

        mSdkStatusTextItem.setText(skdStateStatusDescription.toUpperCase());
        int sdkStatusTextColor = AppearanceManager.colorFromCurrentTheme(isSdkOnline
                ? com.velmeren.isskit.R.attr.ic_theme_default_ok_color
                : com.velmeren.isskit.R.attr.ic_theme_warning_color);
        mSdkStatusTextItem.setTextColor(sdkStatusTextColor);

        // Reconnect is shown only while the terminal is offline; whether it is enabled still
        // follows mState.
        mReconnectButton.setVisibility(isSdkOnline ? View.GONE : View.VISIBLE);

        // Reloading the list keeps the current pick and falls back to the saved terminal ID
        // when nothing is picked.
        invalidateTerminalList();
    }

    /**
     * Either of the two broadcasts triggers a full repaint, including a reload of the terminal
     * list.
     */
    private final BroadcastReceiver mSumUpSdkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Registers the receiver when observe is true and unregisters it when false, alongside the
        // base class's own receivers.
        BroadcastManager.observeBroadcasts(observe, mSumUpSdkChangeReceiver,
                "SUMUP_CHANGED_SDK_STATE",
                "SUMUP_CHANGED_TERMINAL_IDS");
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fivestar_settings, container, false);

        mSoftwareIdTextItem = view.findViewById(R.id.softwareIdTextItem);
        mPosIdTextItem = view.findViewById(R.id.posIdTextItem);
        mTerminalIdListOptionFormItem = view.findViewById(R.id.terminalIdListOptionItem);
        mReconnectButton = view.findViewById(R.id.testConnectionButton);
        mSdkStatusTextItem = view.findViewById(R.id.sdkStateTextView);
        mSkipSignInFromItem = view.findViewById(R.id.skipSignIn);
        mSkipRewardNotificationFromItem = view.findViewById(R.id.skipRewardNotification);
        mRequestFiscalizationInfoFromItem = view.findViewById(R.id.requestFiscalizationInfo);
        mProgressBar = view.findViewById(R.id.progressBar);

        mSoftwareIdTextItem.addValidator(new NonEmptyStringValidator());
        mPosIdTextItem.addValidator(new NonEmptyStringValidator());
        mTerminalIdListOptionFormItem.addValidator(new NonEmptyObjectValidator());
        // The empty option is always listed and labelled with the localized add word plus "...",
        // which makes it the way into the add prompt.
        mTerminalIdListOptionFormItem.setAlwaysShowEmptyValue(true);
        mTerminalIdListOptionFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_add) + "...");
        // Consumes every touch by returning true; on release it still performs the click and, when
        // there are no terminal ids yet, opens the add prompt because the list has nothing to
        // pick.
        mTerminalIdListOptionFormItem.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
                if (mTerminalIdListOptionFormItem.getOptionModels().isEmpty()) {
                    showAddTerminalIdPrompt();
                }
            }
            return true;
        });

        mSoftwareIdTextItem.setValue(SumUpManager.getSoftwareId());
        mPosIdTextItem.setValue(SumUpManager.getPosId());
        mSkipSignInFromItem.setValue(SumUpManager.shouldSkipSignIn());
        mSkipRewardNotificationFromItem.setValue(SumUpManager.shouldSkipRewardNotification());
        mRequestFiscalizationInfoFromItem.setValue(SumUpManager.shouldRequestFiscalizationInfo());
        // When the option item has no value yet, this selects the saved terminal id.
        invalidateTerminalList();

        mReconnectButton.setOnClickListener(onTestButtonClickListener);

        return view;
    }

    private void showAddTerminalIdPrompt() {
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            invalidateTerminalList();
            ICAlertDialog.prompt(R.string.enter_cpayment_terminal_id, InputType.TYPE_CLASS_TEXT,
                    (value, buttonNo) -> {
                        // Only a non-null entry is added and selected (entering "T1" adds it,
                        // reloads the list and picks "T1"); the keyboard is hidden either way.
                        if (value != null) {
                            SumUpManager.addTerminalId(value);
                            invalidateTerminalList();
                            mTerminalIdListOptionFormItem.setValue(value);
                        }
                        hideKeyboard();
                    });
        }, 1000);
    }

    private void invalidateTerminalList() {
        // Keeps the pick across a reload: if "A" is picked and "B" is saved, "A" stays selected;
        // if nothing is picked, "B" is selected.
        Object selectedTerminalId = mTerminalIdListOptionFormItem.getValue();
        mTerminalIdListOptionFormItem.setOptionsModels(SumUpManager.getTerminalIds());
        mTerminalIdListOptionFormItem.setValue(selectedTerminalId != null
                ? selectedTerminalId
                : SumUpManager.getTerminalId());
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        super.onFormItemValueChanged(formItem, value);

        // Only terminal-list changes get extra handling; picking the empty value gives null, which
        // opens the add prompt.
        if (formItem == mTerminalIdListOptionFormItem) {
            LogManager.log("Terminal ID changed to: " + value);

            if (value == null) {
                showAddTerminalIdPrompt();
            }
        }
    }

    @Override
    protected boolean onSave() {
        // Nothing is written unless every validator passes, so an empty POS id or no terminal
        // picked returns false.
        if (!validateItemValues()) {
            return false;
        }

        SumUpManager.setSoftwareId(mSoftwareIdTextItem.getValue());
        SumUpManager.setPosId(mPosIdTextItem.getValue());
        // The cast requires the selected option value to be a String.
        SumUpManager.setTerminalId((String) mTerminalIdListOptionFormItem.getValue());
        SumUpManager.setShouldSkipSignIn(mSkipSignInFromItem.getValue());
        SumUpManager.setShouldSkipRewardNotification(mSkipRewardNotificationFromItem.getValue());
        SumUpManager.setShouldRequestFiscalizationInfo(mRequestFiscalizationInfoFromItem.getValue());

        return true;
    }

    private final View.OnClickListener onTestButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saves first so the reconnect uses the values on screen; an invalid form skips the
            // reconnect entirely.
            if (!onSave()) {
                return;
            }
            SumUpManager.reconnect();
        }
    };
}
