/*
 * Provides the shared settings screen for a card terminal. It inflates the form, attaches
 * validators and button handlers, and leaves two jobs to subclasses through the modelToForm and
 * updateItemsVisibility hooks: copying settings into the items and hiding fields that do not
 * apply. Network scans, serial-number lookups, Bluetooth selection and the connection test move
 * the screen into State.WAIT, which locks the items and buttons, and back to DEFAULT when they
 * finish, which re-runs the visibility hook. An activation section, shown only when the current
 * company has its upgrade flag set, registers or activates the payment provider. It is redrawn on
 * creation, after terminal setup, and when a device-boarded broadcast arrives.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Devices.PAX.PinPadSocketClient;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Permission.BluetoothPermissionHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.Helpers.ViewHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.BaseDeviceSettingsSubPage;
import com.velmeren.UI.Shared.Components.Bluetooth.BluetoothDevicesDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.IPv4AddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.MacAddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.TCPPortValidator;
import com.velmeren.UI.Shared.Scanner.Adyen.AdyenRegisterDeviceDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

public abstract class PinPadSettingsFragment extends BaseDeviceSettingsSubPage {
    /**
     * Lowest accepted operation timeout in seconds. The validator gives it as a lower bound only,
     * with no upper bound, and onCreateView also formats it into the item's title.
     */
    public static final int MIN_OPERATION_TIMEOUT_SEC = 20;
    /**
     * Lowest accepted connection timeout in seconds. It is used the same way as the operation
     * minimum: as the validator's lower bound and as an argument to the title string.
     */
    public static final int MIN_TIMEOUT_SEC = 30;
    protected Button mActivateButton;

    protected View mActivationContainer;

    protected ProgressBar mActivationProgressBar;

    protected TextView mActivationWarningTextView;

    protected SwitchFormItem mAutoRecoveryItem;

    protected OptionFormItem mAutoRecoveryMethodItem;

    protected Button mClearCacheButton;

    protected OptionFormItem mConnectionTypeItem;

    protected Button mDiscoverBluetoothButton;

    protected Button mFindBySNButton;

    protected SwitchFormItem mGiftCardSupportItem;

    protected TextInputFormItem mIpAddressItem;

    protected SwitchFormItem mLineItemsDisplayItem;

    protected TextInputFormItem mMacAddressItem;

    protected SwitchFormItem mNeedToSelectCardTypeItem;

    protected NumberInputFormItem mOperationTimeoutNumberItem;

    protected NumberInputFormItem mPortNumberItem;

    protected ProgressBar mProgressBar;

    protected SwitchFormItem mRequestSignatureItem;

    protected Button mScanNetworkButton;

    protected TextInputFormItem mSerialNumberItem;

    protected TextInputFormItem mTerminalIdItem;

    protected Button mTestConnectionButton;

    protected NumberInputFormItem mTimeoutNumberItem;

    protected SwitchFormItem mTipsOnDeviceItem;

    protected SwitchFormItem mTokenizationItem;

    /**
     * Starts in DEFAULT, so an early setState(DEFAULT) is ignored by the equality check and does
     * not trigger a visibility refresh.
     */
    private State mState = State.DEFAULT;

    public State getState() {
        return mState;
    }

    /**
     * Switches the UI between editable and busy. It dereferences the views bound in onCreateView,
     * so it may only be called after the view exists. Repeating the current state returns at once,
     * so nothing is redrawn twice. In WAIT the listed items become read-only, the progress bar
     * shows, and the four action buttons are disabled.
     */
    public void setState(State mState) {
        if (mState == this.mState) return;
        this.mState = mState;
        boolean inDefaultState = mState == State.DEFAULT;
        boolean waiting = this.mState == State.WAIT;
        this.mConnectionTypeItem.setInEditableState(inDefaultState);
        this.mSerialNumberItem.setInEditableState(inDefaultState);
        this.mIpAddressItem.setInEditableState(inDefaultState);
        this.mMacAddressItem.setInEditableState(inDefaultState);
        this.mPortNumberItem.setInEditableState(inDefaultState);
        this.mTimeoutNumberItem.setInEditableState(inDefaultState);
        this.mOperationTimeoutNumberItem.setInEditableState(inDefaultState);
        this.mAutoRecoveryItem.setInEditableState(inDefaultState);
        this.mTerminalIdItem.setInEditableState(inDefaultState);
        this.mRequestSignatureItem.setInEditableState(inDefaultState);
        this.mTipsOnDeviceItem.setInEditableState(inDefaultState);
        this.mNeedToSelectCardTypeItem.setInEditableState(inDefaultState);
        this.mLineItemsDisplayItem.setInEditableState(inDefaultState);
        this.mGiftCardSupportItem.setInEditableState(inDefaultState);
        this.mProgressBar.setVisibility(waiting ? View.VISIBLE : View.GONE);
        this.mFindBySNButton.setEnabled(inDefaultState);
        this.mScanNetworkButton.setEnabled(inDefaultState);
        this.mDiscoverBluetoothButton.setEnabled(inDefaultState);
        this.mTestConnectionButton.setEnabled(inDefaultState);
        // Visibility is recomputed only when leaving WAIT, because the lookups write a new IP
        // address while busy, and that value feeds the subclass visibility rules.
        if (inDefaultState) {
            updateItemsVisibility();
        }
    }

    /**
     * Expects a processing dialog to be showing already, since both outcomes dismiss it. On
     * success the restart broadcast is sent only from the warning's dismiss listener, so the app
     * restarts after the user closes the message. A null error just closes the spinner without an
     * alert.
     */
    private void activateAdyenPaymentProvider() {
        AdyenManager.activatePaymentProvider(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                ICProgressDialog.dismiss();
                AlertDialog alertDialog = ICAlertDialog.warning(R.string.pinpad_settings_payment_provider_is_activated);
                alertDialog.setOnDismissListener(dialog -> BroadcastManager.sendBroadcast(new Intent("APP_RESTART_REQUEST")));
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();
                if (e == null) return;
                ICAlertDialog.error(e.getMessage());
            }
        });
    }

    /**
     * Saves the form asynchronously first and runs the device check only from the save's success
     * callback, so the test uses the values just entered rather than the stored ones.
     */
    private final View.OnClickListener onTestButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PinPadSettingsFragment.this.onAsyncSave(new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    PinPadSettingsFragment.this.runTestConnection();
                }
            });
        }
    };

    /**
     * Checks run in a fixed order. A pending reassignment ignores the tap. A stored POI id
     * activates the provider. A device that is not a POS terminal opens the registration dialog,
     * which redraws this section when it finishes. Otherwise the terminal is set up in place.
     */
    private final View.OnClickListener onActivateButtonClickListener = (view) -> {
        if (AdyenManager.hasReassignmentDevice()) return;

        if (!TextUtils.isEmpty(AdyenManager.getPoiId())) {
            ICProgressDialog.processing();
            activateAdyenPaymentProvider();
            return;
        }

        if (!ICDevice.isAdyenPosTerminal()) {
            AdyenRegisterDeviceDialog.show(getChildFragmentManager(), this::invalidateActivateProviderView);
            return;
        }
        ICProgressDialog.processing();
        AdyenManager.setupPosTerminal(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                ICProgressDialog.dismiss();
                // Posted to the UI thread because the redraw changes view styling, layout params
                // and visibility.
                ThreadsHelper.runOnUiThread(() -> PinPadSettingsFragment.this.invalidateActivateProviderView());
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();
                if (e == null) return;
                ICAlertDialog.error(e.getMessage());
            }
        });
    };

    /**
     * Enters WAIT before looking up the default payment device. The listener installed on that
     * device returns the screen to DEFAULT and shows either success or the device's error text,
     * falling back to a generic failure string when the message is null. With no default device,
     * the state is reset at once and an error is shown, so the screen never stays locked.
     */
    private void runTestConnection() {
        setState(State.WAIT);
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice != null) {
            paymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                public void onPinPadOperationCompleted(boolean success, String errorMessage, Object result) {
                    PinPadSettingsFragment.this.setState(State.DEFAULT);
                    if (success) {
                        ICAlertDialog.success(LocalizationManager.getString(R.string.connection_established));
                    } else {
                        ICAlertDialog.error((errorMessage != null) ? errorMessage : LocalizationManager.getString(R.string.pinpad_connection_failed));
                    }
                }
            });
            // The device check is passed a null argument, and its outcome arrives only through the
            // listener set above.
            paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.DEVICE_CHECK, null);
        } else {
            setState(State.DEFAULT);
            ICAlertDialog.error(LocalizationManager.getString(R.string.no_default_payment_device));
        }
    }

    @Override
    protected void observeBroadcasts(boolean value) {
        super.observeBroadcasts(value);
        BroadcastManager.observeBroadcast(value, "ADYEN_ACTION_DEVICE_BOARDED", mDeviceBoardedReceiver);
    }

    private View.OnClickListener onScanButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PinPadSettingsFragment.this.findTerminalIpByScan();
        }
    };

    /**
     * Searches the network for any terminal listening on the port currently entered in the port
     * item. The returned string becomes the IP address and is saved with an empty callback. An
     * error restores DEFAULT and shows the error's message.
     */
    protected void findTerminalIpByScan() {
        setState(State.WAIT);
        PinPadSocketClient.getInstance().searchForAnyAvailablePinPad(mPortNumberItem.getValue().intValue(), new Callback() {
            @Override
            public void onError(Exception error) {
                PinPadSettingsFragment.this.setState(State.DEFAULT);
                ICAlertDialog.error(error.getMessage());
            }

            @Override
            public void onSuccess(Object data) {
                // The IP is written before returning to DEFAULT, so the visibility refresh
                // triggered by setState already sees the found address.
                PinPadSettingsFragment.this.mIpAddressItem.setValue((String) data);
                PinPadSettingsFragment.this.setState(State.DEFAULT);
                PinPadSettingsFragment.this.onAsyncSave(new Callback<>());
            }
        });
    }


    private View.OnClickListener onFindBySnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PinPadSettingsFragment.this.findTerminalIpBySn();
        }
    };

    /**
     * When a device finishes boarding, the pending reassignment is cleared and the activation
     * section is redrawn. That re-enables the activate button and hides the progress bar and
     * warning.
     */
    private final BroadcastReceiver mDeviceBoardedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AdyenManager.setReassignmentDevice(null);
            invalidateActivateProviderView();
        }
    };

    /**
     * Convenience overload for the button and the keyboard action; the empty callback discards the
     * save result.
     */
    protected void findTerminalIpBySn() {
        findTerminalIpBySn(new Callback<>());
    }

    /**
     * Clears focus and hides the keyboard before reading the serial number, so the value in the
     * field is the one looked up. An empty serial only marks the item as failed and returns
     * without calling saveCallback, so callers get no result in that case.
     */
    protected void findTerminalIpBySn(Callback<Object> saveCallback) {
        mSerialNumberItem.clearFocus();
        hideKeyboard();
        String serialNumber = mSerialNumberItem.getValue();
        if (TextUtils.isEmpty(serialNumber)) {
            mSerialNumberItem.showFailedValidationState();
            return;
        }
        setState(State.WAIT);
        // On failure the error is both shown and forwarded to saveCallback. On success the found
        // IP is stored and runSave receives the caller's callback, unlike the network scan, which
        // saves through onAsyncSave.
        PinPadSocketClient.getInstance().searchForTerminalBySerialNumber(serialNumber, new Callback() {
            @Override
            public void onError(Exception error) {
                PinPadSettingsFragment.this.setState(State.DEFAULT);
                ICAlertDialog.error(error.getMessage());
                saveCallback.onError(error);
            }

            @Override
            public void onSuccess(Object data) {
                PinPadSettingsFragment.this.mIpAddressItem.setValue((String) data);
                PinPadSettingsFragment.this.setState(State.DEFAULT);
                PinPadSettingsFragment.this.runSave(saveCallback);
            }
        });
    }

    /**
     * Opens the Bluetooth picker. When a device is chosen, the Bluetooth permission is checked
     * first and requested if missing. The selection is applied only once the permission is held or
     * granted, and a refusal shows its message as a toast when one is given.
     */
    private View.OnClickListener onDiscoverBluetoothButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BluetoothDevicesDialog dialog = new BluetoothDevicesDialog();
            dialog.setOnDeviceSelectedCallback(new Callback() {
                @Override
                public void onSuccess(Object object) {
                    if (BluetoothPermissionHelper.INSTANCE.hasPermission()) {
                        handleDevice(object);
                    } else {
                        BluetoothPermissionHelper.INSTANCE.requestPermission(new Callback<Void>() {
                            @Override
                            public void onSuccess(Void data) {
                                handleDevice(object);
                            }

                            @Override
                            public void onError(Exception e) {
                                if (e != null) {
                                    ICAlertDialog.toastMessage(e.getMessage());
                                }
                            }
                        });
                    }
                }
            });
            // Shown with the fragment manager from getFragmentManager and an empty tag.
            dialog.show(PinPadSettingsFragment.this.getFragmentManager(), "");
        }
    };


    /**
     * Ignores anything that is not a BluetoothDevice. Otherwise it puts the device's hardware
     * address into the MAC item and uses the device name as that item's title.
     */
    private void handleDevice(Object object) {
        if (!(object instanceof BluetoothDevice)) return;

        BluetoothDevice selectedDevice = (BluetoothDevice) object;
        mMacAddressItem.setValue(selectedDevice.getAddress());
        mMacAddressItem.setTitle(selectedDevice.getName());
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment framework attaches the returned root
        // itself.
        View root = inflater.inflate(R.layout.fragment_pinpad_settings, container, false);

        mConnectionTypeItem = root.findViewById(R.id.connectionTypeItem);
        mSerialNumberItem = root.findViewById(R.id.serialNumberItem);
        mIpAddressItem = root.findViewById(R.id.ipAddressItem);
        mMacAddressItem = root.findViewById(R.id.macAddressItem);
        mPortNumberItem = root.findViewById(R.id.portNumberItem);
        mTimeoutNumberItem = root.findViewById(R.id.timeoutItem);
        mOperationTimeoutNumberItem = root.findViewById(R.id.operationTimeoutItem);
        mAutoRecoveryItem = root.findViewById(R.id.autoRecoveryItem);
        mTerminalIdItem = root.findViewById(R.id.terminal_id_item);
        mAutoRecoveryMethodItem = root.findViewById(R.id.autoRecoveryMethodItem);
        mRequestSignatureItem = root.findViewById(R.id.requestSignatureItem);
        mTipsOnDeviceItem = root.findViewById(R.id.tipsOnDeviceItem);
        // The card-type-selection switch is bound to the layout's debitPaymentsItem view.
        mNeedToSelectCardTypeItem = root.findViewById(R.id.debitPaymentsItem);
        mLineItemsDisplayItem = root.findViewById(R.id.lineItemsDisplayItem);
        mGiftCardSupportItem = root.findViewById(R.id.giftCardSupportItem);

        mTokenizationItem = root.findViewById(R.id.tokenizationItem);

        mTestConnectionButton = root.findViewById(R.id.testConnectionButton);
        mActivateButton = root.findViewById(R.id.activationButton);
        mClearCacheButton = root.findViewById(R.id.clearCacheButton);
        mProgressBar = root.findViewById(R.id.progressBar);
        mFindBySNButton = root.findViewById(R.id.findBySnButton);
        mScanNetworkButton = root.findViewById(R.id.scanNetworkButton);
        mDiscoverBluetoothButton = root.findViewById(R.id.discoverBluetoothButton);

        mActivationContainer = root.findViewById(R.id.activationContainer);
        mActivationProgressBar = root.findViewById(R.id.activationProgressBar);
        mActivationWarningTextView = root.findViewById(R.id.reassignmentWarningTextView);

        // Each text item gets a format validator. The timeout items get only a minimum, for
        // example 30 for the connection timeout, and no maximum.
        mIpAddressItem.setHint(getIpAddressPlaceholder());
        mIpAddressItem.addValidator(new IPv4AddressValidator());
        mPortNumberItem.addValidator(new TCPPortValidator());
        mMacAddressItem.addValidator(new MacAddressValidator());
        mTimeoutNumberItem.addValidator(new NumberValidator(MIN_TIMEOUT_SEC, Double.POSITIVE_INFINITY));
        mOperationTimeoutNumberItem.addValidator(new NumberValidator(MIN_OPERATION_TIMEOUT_SEC, Double.POSITIVE_INFINITY));

        mPortNumberItem.setFragmentManager(getFragmentManager());
        mTimeoutNumberItem.setFragmentManager(getFragmentManager());
        mOperationTimeoutNumberItem.setFragmentManager(getFragmentManager());

        mTestConnectionButton.setOnClickListener(onTestButtonClickListener);
        mActivateButton.setOnClickListener(onActivateButtonClickListener);
        mFindBySNButton.setOnClickListener(onFindBySnButtonClickListener);
        mScanNetworkButton.setOnClickListener(onScanButtonClickListener);
        mDiscoverBluetoothButton.setOnClickListener(onDiscoverBluetoothButtonClickListener);

        // Clears the provider's stored data right away, without confirmation; the button is
        // visible only in the conditions set in invalidateActivateProviderView.
        mClearCacheButton.setOnClickListener(v -> AdyenManager.clearData());

        // Pressing Done on the serial field starts the lookup. Returning false leaves the event
        // unconsumed, so the editor's default Done handling still runs.
        mSerialNumberItem.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    PinPadSettingsFragment.this.findTerminalIpBySn();
                }
                return false;
            }
        });

        // Shared Done handler for the IP and MAC fields: it drops focus and hides the keyboard
        // without starting any lookup, and it also returns false.
        TextView.OnEditorActionListener doneActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                    PinPadSettingsFragment.this.hideKeyboard();
                }
                return false;
            }
        };

        // Titles are filled with the minimums, so the connection timeout title is formatted with
        // 30 and the operation timeout title with 20.
        mTimeoutNumberItem.setTitle(LocalizationManager.getString(R.string.pinpad_settings_time_out, MIN_TIMEOUT_SEC));
        mOperationTimeoutNumberItem.setTitle(LocalizationManager.getString(R.string.pinpad_settings_operation_time_out, MIN_OPERATION_TIMEOUT_SEC));

        mIpAddressItem.getEditText().setOnEditorActionListener(doneActionListener);
        mMacAddressItem.getEditText().setOnEditorActionListener(doneActionListener);

        // Both option lists come from the terminal controller's available values and must be set
        // before modelToForm, so the stored choices can be selected.
        mConnectionTypeItem.setOptionsModels(PaxDeviceController.ConnectionType.getAllAvailable());
        mAutoRecoveryMethodItem.setOptionsModels(PaxDeviceController.RecoveryMethod.getAllAvailable());

        // Fixed order: the form is filled first, then visibility is derived from those values,
        // then the activation section is drawn.
        modelToForm();

        updateItemsVisibility();

        invalidateActivateProviderView();

        return root;
    }

    /**
     * Redraws the activation area from three flags: the company's upgrade flag (false when there
     * is no current company), a pending reassignment, and activation. Button title: without the
     * upgrade flag it is the register label; with a pending reassignment it is the in-progress
     * label; when activated it is the activate label; otherwise the register label again.
     */
    private void invalidateActivateProviderView() {
        DBCompany company = DBCompany.currentCompany();
        boolean upgradeToFranposPay = company != null && company.upgradeToFranposPay;
        boolean hasReassignmentOperation = AdyenManager.hasReassignmentDevice();
        // Counts as activated only when a POI id is stored and no reassignment is pending; an id
        // present during reassignment still reads as not activated.
        boolean providerActivated = !TextUtils.isEmpty(AdyenManager.getPoiId()) && !hasReassignmentOperation;

        int titleActivateButtonId;

        if (!upgradeToFranposPay) {
            titleActivateButtonId = R.string.pinpad_settings_register_verifone_device;
        } else if (hasReassignmentOperation) {
            titleActivateButtonId = R.string.pinpad_settings_register_in_progress;
        } else if (providerActivated) {
            titleActivateButtonId = R.string.pinpad_settings_activate;
        } else {
            titleActivateButtonId = R.string.pinpad_settings_register_verifone_device;
        }

        int connectionButtonHeight = getDynamicButtonHeight(upgradeToFranposPay);
        int connectionButtonPadding = ViewHelper.dpToPx(upgradeToFranposPay ? 0 : 10);

        Context context = mTestConnectionButton.getContext();
        // With the upgrade flag set, the test button is restyled as a link on the theme background
        // with no bottom padding; otherwise it keeps the filled button style with 10dp bottom
        // padding.
        mTestConnectionButton.setTextColor(ContextCompat.getColorStateList(context, upgradeToFranposPay ? com.velmeren.isskit.R.color.selector_link_button : com.velmeren.isskit.R.color.button_inverted_selector));
        if (upgradeToFranposPay) {
            mTestConnectionButton.setBackground(new ColorDrawable(ContextCompat.getColor(context, com.velmeren.isskit.R.color.ic_theme_background_color)));
        } else {
            mTestConnectionButton.setBackground(ContextCompat.getDrawable(context, com.velmeren.isskit.R.drawable.selector_pay_work_flow_button));
        }
        ViewGroup.LayoutParams params = mTestConnectionButton.getLayoutParams();
        params.height = connectionButtonHeight;
        mTestConnectionButton.setLayoutParams(params);
        mTestConnectionButton.setPadding(0, 0, 0, connectionButtonPadding);

        mActivateButton.setBackground(ContextCompat.getDrawable(context, providerActivated ? com.velmeren.isskit.R.drawable.default_selector_green_color_inverse : com.velmeren.isskit.R.drawable.selector_pay_work_flow_button));
        mActivateButton.setText(titleActivateButtonId);
        // Disabled while a reassignment is pending, in line with the early return in the activate
        // click handler.
        mActivateButton.setEnabled(!hasReassignmentOperation);
        int buttonHeight = getDynamicButtonHeight(providerActivated);
        int paddingHorizontal = ViewHelper.dpToPx(32);
        int paddingBottom = ViewHelper.dpToPx(providerActivated ? 0 : 10);

        params = mActivateButton.getLayoutParams();
        params.height = buttonHeight;
        mActivateButton.setLayoutParams(params);
        mActivateButton.setPadding(paddingHorizontal, 0, paddingHorizontal, paddingBottom);
        mActivateButton.setGravity(Gravity.CENTER_VERTICAL);

        // The progress bar and warning text appear together, only while a reassignment is pending.
        mActivationProgressBar.setVisibility(hasReassignmentOperation ? View.VISIBLE : View.GONE);
        mActivationWarningTextView.setVisibility(hasReassignmentOperation ? View.VISIBLE : View.GONE);


        mActivationContainer.setVisibility(upgradeToFranposPay ? View.VISIBLE : View.GONE);
        // The clear-cache button shows only when all three hold: the upgrade flag is set, the
        // build is not production, and the provider is activated.
        mClearCacheButton.setVisibility(upgradeToFranposPay && !Settings.isProduction() && providerActivated ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks a height in dp and converts it to px: on a tablet 52 when the flag is true and 62 when
     * false; on a phone always 32, whatever the flag.
     */
    private int getDynamicButtonHeight(boolean hasThemeButton) {
        return ViewHelper.dpToPx(ICDevice.isTablet() ? hasThemeButton ? 52 : 62 : 32);
    }

    /**
     * Hook for subclasses to copy saved settings into the form items; empty here, so the base
     * screen starts with the layout defaults.
     */
    protected void modelToForm() {
    }

    /**
     * Hook for subclasses to show or hide items. It runs on creation, on each return to DEFAULT,
     * and when the connection type, IP or MAC value changes.
     */
    protected void updateItemsVisibility() {
    }

    @Override
    public void onFormItemValueChanged(FormItem broadcaster, Object value) {
        // Lets the superclass handle the change first, then refreshes visibility only for the
        // three items that visibility depends on.
        super.onFormItemValueChanged(broadcaster, value);
        boolean needChangeVisibility = broadcaster.equals(this.mConnectionTypeItem) || broadcaster.equals(this.mIpAddressItem) || broadcaster.equals(this.mMacAddressItem);
        if (needChangeVisibility) {
            updateItemsVisibility();
        }
    }

    @Override
    protected boolean onSave() {
        return validateItemValues() && (getMerchantType() != DBCompany.MerchantType.Unknown);
    }

    /**
     * DEFAULT means editable and idle; WAIT means an async operation is running and input is
     * locked.
     */
    protected enum State {DEFAULT, WAIT}
}
