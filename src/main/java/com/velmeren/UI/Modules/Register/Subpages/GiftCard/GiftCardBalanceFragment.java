/*
 * Checks a gift card's balance and shows it, using the Default, Wait and Result states inherited
 * from the payment fragment base class. The code comes from the text field, hardware key input or
 * the numpad. The selected source decides the route. With a terminal-based provider and no custom
 * payment method selected, processViaTerminal asks the payment device for the balance. Otherwise
 * processViaWeb runs a GiftCardOperationTask, first prompting for a PIN when the provider is SVS.
 * Both routes either set mGiftCardRemainingAmount and enter Result or call reportError.
 * invalidateView redraws the whole screen from the state and the selection, and
 * resetToInitialState cancels any pending work through requestToCancelPayment.
 */
package com.velmeren.UI.Modules.Register.Subpages.GiftCard;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.TextWatcher.BaseTextWatcher;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardBalanceFragment extends BaseProcessingPaymentFragment {

    /**
     * Balance in currency units. It is shown only in the Result state and set back to 0.0 on
     * reset.
     */
    protected double mGiftCardRemainingAmount;
    protected RecyclerView mGiftCardSourceRecyclerView;
    private GiftCardSourceAdapter mGiftCardSourceAdapter;
    private KeyInputReadyFrameLayout mCodeEntryContainer;
    private Button mTerminalButton;
    /**
     * Text typed into the code field. Numpad digits are appended to it in onNumpadValueChanged,
     * and it is emptied wherever the code is reset.
     */
    private String mInputBuffer = "";

    /**
     * Web request in progress. It is non-null only from startBalanceRequestViaWeb until a callback
     * of the task or requestToCancelPayment clears it.
     */
    private GiftCardOperationTask mGiftCardTask;

    /**
     * Keeps mInputBuffer equal to the field text and empties the numpad buffer, so that later
     * numpad digits are appended to the current text instead of to earlier numpad input.
     */
    private final BaseTextWatcher mCodeTextWatcher = new BaseTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mInputBuffer = s.toString();

            if (mNumpadFragment != null) {
                mNumpadFragment.setValueStringBuffer("");
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gift_card_balance;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_card_giftcard";
    }

    /**
     * The terminal prompt is used only when the card will be read on the device; every other case
     * asks for a typed code.
     */
    @Override
    protected int getHintForCodeField() {
        return isTerminalBased() && getSelectedCustomPaymentMethodId() == null
                ? R.string.gift_card_terminal_prompt
                : R.string.gift_card_code_prompt;
    }

    /**
     * Also enables or disables the two extra buttons from isInputAllowed, alongside the base class
     * state handling.
     */
    @Override
    protected void setState(State state) {
        super.setState(state);

        if (mTerminalButton != null) {
            mTerminalButton.setEnabled(isInputAllowed());
        }

        if (mGiftCardInfoButton != null) {
            mGiftCardInfoButton.setEnabled(isInputAllowed());
        }
    }

    /**
     * Returns null when the general gift card source is selected, or when there is no source list
     * because no custom payment methods exist and no adapter was created.
     */
    private Integer getSelectedCustomPaymentMethodId() {
        if (mGiftCardSourceRecyclerView != null && mGiftCardSourceAdapter != null) {
            GiftCardSource source = mGiftCardSourceAdapter.getSelectedItem();
            return source != null ? source.getCustomPaymentMethodId() : null;
        }

        return null;
    }

    /**
     * For example, a terminal-based provider with the general source selected goes to the device.
     * With custom method 7 selected, the request is sent to the web as {code,
     * customPaymentMethodId: 7}.
     */
    @Override
    public void processPayment() {
        mInputBuffer = "";

        String giftCardCode = getPureCode();
        Integer selectedCustomPaymentMethodId = getSelectedCustomPaymentMethodId();

        if (selectedCustomPaymentMethodId == null && isTerminalBased()) {
            processViaTerminal();
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("code", giftCardCode);

            if (selectedCustomPaymentMethodId != null) {
                params.put("customPaymentMethodId", selectedCustomPaymentMethodId);
            }

            processViaWeb(params);
        }
    }

    @Override
    public boolean validate() {
        // A terminal-based provider with no custom payment method selected passes with an empty
        // code, since the card is read on the device.
        return (isTerminalBased() && getSelectedCustomPaymentMethodId() == null)
                || !TextUtils.isEmpty(getPureCode());
    }

    public double getGiftCardRemainingAmount() {
        return mGiftCardRemainingAmount;
    }

    public void setGiftCardRemainingAmount(double giftCardRemainingAmount) {
        this.mGiftCardRemainingAmount = giftCardRemainingAmount;
    }

    /**
     * With no handler, no hardware key input is captured while the card is read on the terminal.
     */
    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return isTerminalBased() && getSelectedCustomPaymentMethodId() == null
                ? null
                : mCodeEntryContainer;
    }

    @Override
    protected void performAdditionalSetup(View rootView) {
        super.performAdditionalSetup(rootView);
        setState(State.Default);
    }

    /**
     * Returns early until the base class has bound mCodeEditText. After that, every control is
     * recomputed on each call, so the call order does not matter.
     */
    @Override
    protected void invalidateView() {
        if (mCodeEditText == null) {
            return;
        }

        boolean defaultState = getState() == State.Default;
        boolean waitState = getState() == State.Wait;
        boolean resultState = getState() == State.Result;

        mProgressBar.setVisibility(waitState ? View.VISIBLE : View.GONE);

        mActionButton.setText(LocalizationManager.getString(
                waitState ? R.string.processing_ellipsis : R.string.gift_card_check_balance));

        // INVISIBLE rather than GONE keeps the balance area's space, so the layout does not jump
        // when a result arrives.
        mAvailableBalanceTitle.setVisibility(resultState ? View.VISIBLE : View.INVISIBLE);
        mAvailableBalanceValue.setVisibility(resultState ? View.VISIBLE : View.INVISIBLE);

        double remainingAmount = getGiftCardRemainingAmount();
        mAvailableBalanceValue.setText(Money.formatCurrency(remainingAmount));

        if (mGiftCardSourceRecyclerView != null) {
            // Queried from the database on every redraw, so the list is hidden whenever no
            // gift-card-based custom payment methods exist.
            List<DBCustomPaymentMethod> customPaymentMethods = DBCustomPaymentMethod.getAllBasedOnGiftCard();
            boolean visible = !customPaymentMethods.isEmpty();

            mGiftCardSourceRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            mGiftCardSourceRecyclerView.setEnabled(!waitState);
        }

        boolean customPaymentMethodSelected = getSelectedCustomPaymentMethodId() != null;

        if (mTerminalButton != null) {
            mTerminalButton.setEnabled(!waitState);
            // The terminal button is offered only when typing is the normal route (no custom
            // method, provider not terminal-based), the company uses the World gift card provider
            // and the GIFT_CARD_SUPPORT_KEY setting is on.
            mTerminalButton.setVisibility(!customPaymentMethodSelected &&!isTerminalBased() &&
                    DBCompany.isWorldGiftCardProvider() &&
                    Settings.getBool("GIFT_CARD_SUPPORT_KEY", false) ? View.VISIBLE : View.GONE);
        }

        if (mGiftCardInfoButton != null) {
            mGiftCardInfoButton.setEnabled(!waitState);
            mGiftCardInfoButton.setVisibility(!customPaymentMethodSelected && !isTerminalBased() &&
                    DBCompany.isWorldGiftCardProvider() ? View.VISIBLE : View.GONE);
        }

        mActionButton.setEnabled(!waitState);

        mNumpadContainer.setEnabled(!waitState);
        mNumpadContainer.setAlpha(waitState ? 0.4f : 1.0f);
        // Custom payment methods hide the numpad but keep the text field.
        mNumpadContainer.setVisibility(customPaymentMethodSelected ? View.GONE : View.VISIBLE);
        if (mNumpadFragment != null) {
            mNumpadFragment.setEnabled(!waitState);
        }

        // TYPE_NULL stops the soft keyboard from opening while the card is read on the terminal.
        mCodeEditText.setInputType(customPaymentMethodSelected || !isTerminalBased()
                ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                : InputType.TYPE_NULL);

        mCodeEditText.setHint(resultState? R.string.empty : getHintForCodeField());

        mCodeEditText.setImeActionLabel(
                LocalizationManager.getString(R.string.close_keyboard),
                EditorInfo.IME_ACTION_DONE);

        mCodeEditText.setShowClearIconWhenNotInFocus(false);
        mCodeEditText.setClearIconDrawable(null);

        mCodeEditText.setEnabled(true);

        // Removing before adding stops repeated redraws from registering the watcher more than
        // once.
        mCodeEditText.removeTextChangedListener(mCodeTextWatcher);
        mCodeEditText.addTextChangedListener(mCodeTextWatcher);
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment sender, Number newValue) {
        // Ignores events from any numpad other than this fragment's own.
        if (mNumpadFragment == null || mNumpadFragment != sender) {
            return;
        }

        // For example, a typed "12" followed by numpad digits "34" gives the code "1234". The same
        // value is then pushed to the key handler's buffer.
        String resultBuffer = mInputBuffer + sender.getValueStringBuffer();
        onCodeValueChanged(resultBuffer);

        resetKeyInputHandlerBuffer(resultBuffer);
    }

    /**
     * Leaves the adapter null when the recycler view is missing or no custom methods exist, so
     * getSelectedCustomPaymentMethodId then always returns null.
     */
    private void setupGiftCardSourceView() {
        if (mGiftCardSourceRecyclerView == null) {
            return;
        }

        List<DBCustomPaymentMethod> customPaymentMethods = DBCustomPaymentMethod.getAllBasedOnGiftCard();
        if (customPaymentMethods.isEmpty()) {
            return;
        }

        List<GiftCardSource> options = new ArrayList<>();
        DBCompany currentCompany = DBCompany.currentCompany();

        if (currentCompany != null && currentCompany.isIntegratedGiftCardProcessingEnabled()) {
            // The general gift card entry, which has a null id, comes first only when integrated
            // gift card processing is enabled.
            options.add(new GiftCardSource());
        }

        options.addAll(ListHelper.map(customPaymentMethods, item -> new GiftCardSource(item.id, item.name)));
        // The list cannot be empty here because customPaymentMethods is non-empty. The first
        // entry, either the general source or the first custom method, starts selected.
        options.get(0).setActive(true);

        mGiftCardSourceAdapter = new GiftCardSourceAdapter(options);
        mGiftCardSourceRecyclerView.setAdapter(mGiftCardSourceAdapter);
        // Focus that lands on the list is sent on to the key input handler, so hardware key input
        // keeps working.
        mGiftCardSourceRecyclerView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                focusKeyInputHandler();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView != null) {
            mCodeEntryContainer = rootView.findViewById(R.id.codeEntryContainer);
            mGiftCardSourceRecyclerView = rootView.findViewById(R.id.recyclerView);
            mTerminalButton = rootView.findViewById(R.id.terminalButton);
            mGiftCardInfoButton = rootView.findViewById(R.id.giftCardInfoButton);

            mTerminalButton.setOnClickListener(v -> processViaTerminal());
            mGiftCardInfoButton.setOnClickListener(v -> readGiftCardInfo());
        }

        // Runs even when rootView is null; the null recycler check inside makes it return early in
        // that case.
        setupGiftCardSourceView();

        return rootView;
    }

    private void focusKeyInputHandler() {
        KeyInputReadyFrameLayout keyInputLayout = getKeyInputHandler();
        if (keyInputLayout == null) {
            return;
        }

        keyInputLayout.requestFocus();
    }

    @Override
    protected void clearCodeEditTextFocus() {
        // Base class behavior intentionally disabled.
    }

    /**
     * Hides the keyboard, redraws the screen for the new routing, then clears the code and cancels
     * any request made under the old source.
     */
    private void onGiftCardSourceChanged() {
        hideKeyboard();
        invalidateView();
        resetToInitialState();
    }

    @Override
    protected void updateControlsVisibility() {
        // Base class behavior intentionally disabled.
    }

    /**
     * Does nothing unless the view exists and is visible, so resets sent while the fragment is
     * hidden are dropped.
     */
    protected void resetToInitialState() {
        if (getView() == null || !isVisible()) {
            return;
        }

        mCodeEditText.setText("");
        mInputBuffer = "";

        mGiftCardRemainingAmount = 0.0;

        // Cancels any pending web task or device operation before going back to Default, so a late
        // result cannot overwrite the cleared screen.
        requestToCancelPayment();

        KeyInputReadyFrameLayout keyInputHandler = getKeyInputHandler();
        if (keyInputHandler != null) {
            keyInputHandler.clearBuffer();
            keyInputHandler.requestFocus();
        }

        if (mNumpadFragment != null) {
            mNumpadFragment.setValueStringBuffer("");
        }

        setLastError(null);
        setState(State.Default);
    }

    /**
     * False when there is no current company.
     */
    private boolean isTerminalBased() {
        DBCompany currentCompany = DBCompany.currentCompany();

        return currentCompany != null &&
                currentCompany.getGiftCardProvider().isTerminalBased();
    }

    @Override
    public void requestToCancelPayment() {
        if (mGiftCardTask != null) {
            mGiftCardTask.stop();
            mGiftCardTask = null;
        }

        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();

        // The device is only cancelled for a terminal-based or World provider, since only those
        // routes start device operations. The listener is removed first so the cancelled operation
        // does not report to this screen.
        if (paymentDevice != null && (isTerminalBased() || DBCompany.isWorldGiftCardProvider())) {
            paymentDevice.setOperationListener(null);
            paymentDevice.cancelTransaction();
        }
    }

    private void processViaTerminal() {
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        // Without a default device, the error is reported and the state never enters Wait.
        if (paymentDevice == null) {
            reportError(R.string.no_default_payment_device);
            return;
        }

        paymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
            @Override
            public void onPinPadOperationCompleted(boolean result, String message, Object response) {
                // Focus is restored whether the operation succeeded or not.
                focusKeyInputHandler();

                if (result) {
                    try {
                        if (response == null) {
                            throw new Exception(LocalizationManager.getString(R.string.no_response_from_terminal));
                        }

                        String responseJsonString = response.toString();
                        // The terminal reports the balance in minor units, so 2550 becomes 25.5. A
                        // missing key gives NaN from optDouble.
                        double cardBalance = new JSONObject(responseJsonString).optDouble("RemainingBalance") / 100;

                        setGiftCardRemainingAmount(cardBalance);
                        setState(State.Result);
                    } catch (Exception e) {
                        reportError(e.getMessage());
                    }
                } else {
                    String errorText = message != null ? message : LocalizationManager.getString(R.string.failed_to_process_giftcard);
                    reportError(errorText);
                }
            }
        });

        setState(State.Wait);

        // For the World provider, any manual input is cleared and typing is blocked while the
        // terminal reads the card.
        if (DBCompany.isWorldGiftCardProvider()) {
            mCodeEditText.setText("");
            mInputBuffer = "";

            mCodeEditText.setInputType(InputType.TYPE_NULL);
            mCodeEditText.setHint(R.string.gift_card_terminal_prompt);

            KeyInputReadyFrameLayout keyInputHandler = getKeyInputHandler();
            if (keyInputHandler != null) {
                keyInputHandler.clearBuffer();
            }

            if (mNumpadFragment != null) {
                mNumpadFragment.setValueStringBuffer("");
            }
        }

        paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.GIFT_CARD_BALANCE, null);
    }

    /**
     * Reads a card number from the payment device. On a non-empty result it fills the field,
     * mInputBuffer, the key handler and the numpad with it, then runs processPayment. An empty
     * result just returns to Default.
     */
    private void readGiftCardInfo() {
        setState(State.Wait);

        DeviceManager.startReadingCardNumberFromPaymentDeviceIfNeeded(new Callback<String>() {
            @Override
            public void onSuccess(String pureCode) {
                setState(State.Default);

                if (TextUtils.isEmpty(pureCode)) {
                    return;
                }

                mCodeEditText.setText(pureCode);
                mInputBuffer = pureCode;

                KeyInputReadyFrameLayout keyInputHandler = getKeyInputHandler();
                if (keyInputHandler != null) {
                    keyInputHandler.setBuffer(pureCode);
                }

                if (mNumpadFragment != null) {
                    mNumpadFragment.setValueStringBuffer(pureCode);
                }

                processPayment();
            }

            @Override
            public void onError(Exception e) {
                // A null exception is treated as an end without error, so the state returns to
                // Default and no message is shown.
                if (e != null) {
                    reportError(e.getMessage());
                } else {
                    setState(State.Default);
                }
            }
        });
    }

    /**
     * Returns silently when there is no current company. For SVS with the general source, the
     * request starts only once the prompt returns a non-null PIN, which is nested under "params"
     * as {pinCode}.
     */
    private void processViaWeb(Map<String, Object> params) {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            return;
        }

        if (getSelectedCustomPaymentMethodId() == null &&
                currentCompany.getGiftCardProvider() == DBCompany.GiftCardProvider.SVS) {

            ICAlertDialog.prompt(
                    R.string.enter_pincode_for_gc_balance,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    new ICAlertDialog.PromptValueEnteredListener() {
                        @Override
                        public void onPromptValueEntered(String pinCode, int buttonNo) {
                            if (pinCode != null) {
                                Map<String, Object> additionalParams = new HashMap<>();
                                additionalParams.put("pinCode", pinCode);

                                params.put("params", additionalParams);

                                startBalanceRequestViaWeb(params);
                            }
                        }
                    });

            return;
        }

        startBalanceRequestViaWeb(params);
    }

    /**
     * Enters Wait before the task runs. Both callbacks clear mGiftCardTask and restore focus after
     * the result has been handled.
     */
    private void startBalanceRequestViaWeb(Map<String, Object> params) {
        setState(State.Wait);

        mGiftCardTask = new GiftCardOperationTask(params) {
            @Override
            protected void onReceivedValidJson(JSONObject result) {
                onSuccessfulBalanceCheck(result);
                mGiftCardTask = null;

                focusKeyInputHandler();
            }

            @Override
            protected void onError(Exception error) {
                GiftCardBalanceFragment.this.reportError(error.getMessage());
                mGiftCardTask = null;

                focusKeyInputHandler();
            }
        };

        mGiftCardTask.execute();
    }

    /**
     * Expects the balance at data.amount in currency units. A missing "data" key throws
     * JSONException, which is reported as an error.
     */
    private void onSuccessfulBalanceCheck(JSONObject responseJson) {
        try {
            JSONObject dataJson = (JSONObject) responseJson.get("data");
            double cardBalance = dataJson.optDouble("amount");

            final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            dateFormatter.setLenient(false);

            setGiftCardRemainingAmount(cardBalance);
            setState(State.Result);
        } catch (JSONException e) {
            reportError(e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The background colour is taken from the current theme's attribute each time the fragment
        // starts.
        View root = getView();
        if (root != null) {
            Context context = getContext();

            int color = ICAppearanceManager.colorFromCurrentTheme(context, com.velmeren.isskit.R.attr.ic_theme_background_color);
            root.setBackgroundColor(color);
        }
    }

    /**
     * For a terminal-based provider, activation starts the balance check at once through the
     * action button.
     */
    public void activated() {
        if (isTerminalBased()) {
            onActionButtonClicked();
        }
    }

    /**
     * Tips never apply to a balance check, so zero is always passed on.
     */
    @Override
    protected void onTipsReceived(double tipsAmount) {
        super.onTipsReceived(0);
    }

    /**
     * A selectable balance source. A null customPaymentMethodId means the general gift card, which
     * is routed by provider.
     */
    public static class GiftCardSource {
        private final Integer customPaymentMethodId;
        private final String name;
        private boolean isActive;

        public GiftCardSource() {
            this(null, LocalizationManager.getString(R.string.app_general_gift_card));
        }

        public GiftCardSource(Integer customPaymentMethodId, String name) {
            this.customPaymentMethodId = customPaymentMethodId;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Integer getCustomPaymentMethodId() {
            return customPaymentMethodId;
        }

        public int getIconResId() {
            return getCustomPaymentMethodId() != null
                    ? com.velmeren.isskit.R.string.ic_account_balance_wallet
                    : com.velmeren.isskit.R.string.ic_card_giftcard;
        }

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean active) {
            isActive = active;
        }
    }

    /**
     * Single-selection list of sources. Selection lives in each GiftCardSource's isActive flag
     * rather than in the adapter.
     */
    public class GiftCardSourceAdapter extends RecyclerView.Adapter<GiftCardSourceAdapter.ViewHolder> {
        private final List<GiftCardSource> list;

        public GiftCardSourceAdapter(List<GiftCardSource> list) {
            this.list = list;
        }

        /**
         * Returns the first active item, or null if none is active.
         */
        public GiftCardSource getSelectedItem() {
            for (GiftCardSource item : list) {
                if (item.isActive) {
                    return item;
                }
            }

            return null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.
                    from(ActivityManagerBase.getApplicationContext()).
                    inflate(R.layout.item_gift_card_source, parent, false);
            return new GiftCardSourceAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            GiftCardSource item = list.get(position);

            holder.textView.setText(item.getName());
            holder.iconView.setIcon(item.getIconResId());
            holder.rootView.setSelected(item.isActive);
            // Marks only the clicked item active, applies the change through
            // onGiftCardSourceChanged, then rebinds every row so the selected highlight moves.
            holder.rootView.setOnClickListener(v -> {
                for (GiftCardSource source : list) {
                    source.setActive(source == item);
                }

                onGiftCardSourceChanged();
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootView;
            TextView textView;
            MaterialGlyphView iconView;

            public ViewHolder(View view) {
                super(view);
                rootView = view.findViewById(R.id.backgroundView);
                textView = view.findViewById(R.id.textView);
                iconView = view.findViewById(R.id.iconView);
            }
        }
    }
}
