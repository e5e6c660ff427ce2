/*
 * Builds the online-ordering settings page. It has device-local options stored in Settings under
 * string keys, and two back-office switches that mirror flags on the current DBCompany and are
 * changed on the server. onCreateView binds the views and fills them through invalidateView. It
 * then starts LocationsGetTask, whose success hides the progress bar and loads the back-office
 * switches. Edits arrive in onFormItemValueChanged, which writes the matching setting or starts
 * UpdateOnlineOrderingTask, then reruns invalidateView so dependent rows show or hide. A DBCompany
 * data-changed broadcast also reruns invalidateView.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.NotificationManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.LocationsGetTask;
import com.velmeren.Syncronization.Specific.UpdateOnlineOrderingTask;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.Arrays;

public class OnlineOrderFragment extends SettingsSubPageFragment {
    private ProgressBar mBackOfficeSectionProgressBar;

    private TextView mOnlineOrderDeviceDisclaimerView;
    private TextView mResellerAccountDisclaimerView;
    private TextView mOnlineOrderBackOfficeDisclaimerView;

    private LinearLayout mOnlineOrderDeviceSettingsDetailsContainer;
    private FrameLayout mOnlineOrderBackOfficeSettingsDetailsContainer;

    private SwitchFormItem mEnableThirdPartyOnlineOrdering;
    private SwitchFormItem mEnableEcommerceOnlineOrdering;

    private SwitchFormItem mDeviceReceiveOnlineOrdersFormItem;

    private SwitchFormItem mAudibleSoundFormItem;
    private LinearLayout mAudibleSoundRepeatContainer;
    private SwitchFormItem mAudibleSoundRepeatFormItem;
    private StepperNumberInputFromItem mAudibleSoundRepeatIntervalFormItem;

    private SwitchFormItem mNotificationSlipFormItem;

    private SwitchFormItem mOrderProcessingFormItem;

    private OptionFormItem mNotificationSlipTypeFormItem;

    /**
     * The three permission flags are read once, when the fragment object is created, and keep
     * those values for its whole life. They gate which switches can be edited.
     */
    private final boolean currentUserHasEcommercePermission = DBEmployee.hasPermissionForCurrentUser(350);
    private final boolean currentUserHasEcommerceBackOfficePermission = DBEmployee.hasPermissionForCurrentUser(288);
    private final boolean currentUserHasThirdPartyOrdersPermission = DBEmployee.hasPermissionForCurrentUser(355);

    /**
     * Refreshes the whole page whenever a DBCompany data-changed broadcast arrives. This includes
     * the broadcasts this fragment sends itself after saving.
     */
    private final BroadcastReceiver mInvalidateViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Registers or unregisters the receiver together with the base class's own broadcasts,
        // using the same observe flag.
        BroadcastManager.observeBroadcasts(observe, mInvalidateViewReceiver, SyncableEntity.getDataDidChangeEventName(DBCompany.class));
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_online_order, container, false);

        // Chooses the starting disclaimer text: food businesses get online_order_disclaimer, all
        // others get ecommerce_disclaimer. invalidateView replaces this text whenever a current
        // company exists.
        int disclaimerText = R.string.ecommerce_disclaimer;

        if (DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            disclaimerText = R.string.online_order_disclaimer;
        }

        mOnlineOrderDeviceDisclaimerView = view.findViewById(R.id.online_order_disclaimer);
        mOnlineOrderBackOfficeDisclaimerView = view.findViewById(R.id.online_order_back_office_account_disclaimer_text_view);

        mOnlineOrderDeviceDisclaimerView.setText(disclaimerText);

        mResellerAccountDisclaimerView = view.findViewById(R.id.reseller_account_disclaimer);

        mEnableThirdPartyOnlineOrdering = view.findViewById(R.id.enable_third_party_online_ordering);
        mEnableEcommerceOnlineOrdering = view.findViewById(R.id.enable_ecommerce_online_ordering);
        mBackOfficeSectionProgressBar = view.findViewById(R.id.progress_bar);

        mDeviceReceiveOnlineOrdersFormItem = view.findViewById(R.id.receive_online_orders);

        mOnlineOrderDeviceSettingsDetailsContainer = view.findViewById(R.id.online_order_settings_details);
        mOnlineOrderBackOfficeSettingsDetailsContainer = view.findViewById(R.id.online_order_settings_back_office_container);

        mAudibleSoundFormItem = view.findViewById(R.id.audible_sound);

        mAudibleSoundRepeatContainer = view.findViewById(R.id.audible_sound_settings);
        mAudibleSoundRepeatFormItem = view.findViewById(R.id.audible_sound_repeat);
        mAudibleSoundRepeatIntervalFormItem = view.findViewById(R.id.audible_sound_repeat_interval);
        // The interval stepper cannot go below 1. This matches the default of 1 used when the
        // interval setting is read in invalidateView.
        mAudibleSoundRepeatIntervalFormItem.setMinValue(1);
        mAudibleSoundRepeatIntervalFormItem.setShouldShowNumpad(true);
        mAudibleSoundRepeatIntervalFormItem.setFragmentManager(getFragmentManager());
        mNotificationSlipFormItem = view.findViewById(R.id.notification_slip);
        mOrderProcessingFormItem = view.findViewById(R.id.order_processing);

        mNotificationSlipTypeFormItem = view.findViewById(R.id.notification_slip_type_item);
        // The option list is built from the enum, so it shows Short then Full.
        mNotificationSlipTypeFormItem.setOptionsModels(new ArrayList<>(Arrays.asList(NotificationSlipType.values())));

        setForm((Form) view.findViewById(R.id.form));

        invalidateView();

        // Fetches locations before the back-office switches are filled in. Until the callback
        // runs, the progress bar stays as the layout sets it and the switches keep their initial
        // state.
        new LocationsGetTask(ICSyncScenario.getStandardParams(), new Callback<WebTask>(){
            @Override
            public void onSuccess(WebTask data) {
                DBCompany company = DBCompany.currentCompany();

                // With no current company there is nothing to show, and the progress bar is left
                // as it is.
                if (company == null) return;

                ThreadsHelper.runOnUiThread(() -> {
                    // The response can arrive after the fragment has lost its view or activity. In
                    // that case the views are not touched.
                    if (getView() == null || getActivity() == null) {
                        return;
                    }
                    mBackOfficeSectionProgressBar.setVisibility(View.GONE);

                    // Editing is allowed only with the matching permission; the switch values come
                    // from the company flags.
                    mEnableEcommerceOnlineOrdering.setInEditableState(currentUserHasEcommerceBackOfficePermission);
                    mEnableThirdPartyOnlineOrdering.setInEditableState(currentUserHasThirdPartyOrdersPermission);

                    mEnableEcommerceOnlineOrdering.setValue(company.onlineOrderingEnabled, true, true, false);
                    mEnableThirdPartyOnlineOrdering.setValue(company.isThirdPartyOrdersEnabled, true, true, false);
                });
            }
        }).execute();

        return view;
    }

    @Override
    protected int getReadOnlyMessageId() {
        return DBCompany.getCurrentBusinessType().isFoodBusiness()
            ? R.string.online_order_readonly
            : R.string.ecommerce_readonly;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        DBCompany company = DBCompany.currentCompany();
        if (company == null || getView() == null) {
            return;
        }

        // Example: ordering available with the permission makes the switch editable and hides the
        // disclaimer. Available without the permission leaves it read-only and shows the read-only
        // message. Not available shows online_order_disclaimer.
        boolean enabledReceiveOrdersModels = company.onlineOrderingAvailable && currentUserHasEcommercePermission;
        mDeviceReceiveOnlineOrdersFormItem.setInEditableState(enabledReceiveOrdersModels);
        mOnlineOrderDeviceDisclaimerView.setVisibility(enabledReceiveOrdersModels ? View.GONE : View.VISIBLE);
        mOnlineOrderDeviceDisclaimerView.setText(company.onlineOrderingAvailable ? getReadOnlyMessageId() : R.string.online_order_disclaimer);
        // The back-office disclaimer is hidden if the user holds either of the two back-office
        // permissions.
        mOnlineOrderBackOfficeDisclaimerView.setVisibility(currentUserHasEcommerceBackOfficePermission || currentUserHasThirdPartyOrdersPermission ? View.GONE : View.VISIBLE);

        mResellerAccountDisclaimerView.setVisibility(UserSession.getInstance().isResellerLogin() ? View.VISIBLE : View.GONE);

        boolean receiveOnlineOrders = Settings.getBool("RECEIVE_ONLINE_ORDERS");
        // The detailed device options show only while this device receives online orders.
        mOnlineOrderDeviceSettingsDetailsContainer.setVisibility(receiveOnlineOrders ? View.VISIBLE : View.GONE);

        DBCompany.BusinessType businessType = company.getBusinessType();

        int receiveTitleResourceId = businessType.isFoodBusiness()
            ? R.string.enable_online_order_device
            : R.string.enable_ecommerce;
        mDeviceReceiveOnlineOrdersFormItem.setTitle(LocalizationManager.getString(receiveTitleResourceId));

        mDeviceReceiveOnlineOrdersFormItem.setValue(receiveOnlineOrders);

        boolean audibleSound = Settings.getBool("ONLINE_ORDER_AUDIBLE_SOUND");
        boolean audibleSoundRepeat = Settings.getBool("ONLINE_ORDER_AUDIBLE_SOUND_REPEAT");

        // The repeat row follows the sound switch alone, but the interval needs both. Example:
        // sound on and repeat off shows the repeat switch and hides the interval.
        boolean audibleSoundRepeatFormItem = audibleSound && audibleSoundRepeat;

        mAudibleSoundFormItem.setValue(audibleSound);
        mAudibleSoundRepeatContainer.setVisibility(audibleSound ? View.VISIBLE : View.GONE);
        mAudibleSoundRepeatFormItem.setValue(Settings.getBool("ONLINE_ORDER_AUDIBLE_SOUND_REPEAT"));
        mAudibleSoundRepeatIntervalFormItem.setValue(Settings.getInt("ONLINE_ORDER_AUDIBLE_SOUND_REPEAT_INTERVAL", 1));

        mAudibleSoundRepeatIntervalFormItem.setVisibility(audibleSoundRepeatFormItem ? View.VISIBLE : View.GONE);

        mOrderProcessingFormItem.setValue(Settings.getBool("ONLINE_ORDER_IMMEDIATE_PROCESSING"));
        // Immediate processing is offered only to restaurant businesses.
        mOrderProcessingFormItem.setVisibility(DBCompany.getCurrentBusinessType().isRestaurant() ? View.VISIBLE : View.GONE);

        mNotificationSlipFormItem.setValue(Settings.getBool("ONLINE_ORDER_NOTIFICATION_SLIP"));

        // The slip type row follows the slip switch value that was just set.
        boolean isNotificationSlipTypeVisible = mNotificationSlipFormItem.getValue();

        // With no saved value the id of Short is used. fromId also turns any unknown saved id into
        // Short.
        int savedValue = Settings.getInt("ONLINE_ORDER_NOTIFICATION_SLIP_TYPE", NotificationSlipType.Short.id);
        NotificationSlipType notificationSlipType = NotificationSlipType.fromId(savedValue);

        mNotificationSlipTypeFormItem.setValue(notificationSlipType);
        mNotificationSlipTypeFormItem.setVisibility(isNotificationSlipTypeVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        // Nothing is persisted while the fragment is not resumed. That includes the time while the
        // view is being built in onCreateView.
        if (!isResumed()) {
            return;
        }

        super.onFormItemValueChanged(item, value);

        DBCompany company = DBCompany.currentCompany();
        if (company == null) return;

        // Saves the flag, then locks the switch until the notification restart reports success or
        // progress. This avoids a second toggle while it restarts. The broadcast then triggers a
        // refresh through the receiver.
        if (item == mDeviceReceiveOnlineOrdersFormItem) {
            Settings.putBool("RECEIVE_ONLINE_ORDERS", (Boolean) value);
            setReceiveOnlineOrdersItemEnabled(false);
            NotificationManager.restart(new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    setReceiveOnlineOrdersItemEnabled(true);
                }

                @Override
                public void onProgress(Object data) {
                    setReceiveOnlineOrdersItemEnabled(true);
                }
            });
            IntentBuilder.dataDidChange(DBCompany.class).broadcast();
        }

        // Either switch sends both current values in one task, and both switches are locked while
        // it runs.
        if (item == mEnableThirdPartyOnlineOrdering || item == mEnableEcommerceOnlineOrdering) {
            setBackOfficeItemsEnabled(false);
            new UpdateOnlineOrderingTask(mEnableEcommerceOnlineOrdering.getValue(),
                    mEnableThirdPartyOnlineOrdering.getValue(), getUpdateOnlineOrderingTaskCallback()).execute();
        }

        if (item == mAudibleSoundFormItem && value instanceof Boolean) {
            Settings.putBool("ONLINE_ORDER_AUDIBLE_SOUND", (Boolean) value);
        }

        if (item == mAudibleSoundRepeatFormItem && value instanceof Boolean) {
            Settings.putBool("ONLINE_ORDER_AUDIBLE_SOUND_REPEAT", (Boolean) value);
        }

        if (item == mAudibleSoundRepeatIntervalFormItem && value instanceof Number) {
            Settings.putInt("ONLINE_ORDER_AUDIBLE_SOUND_REPEAT_INTERVAL", ((Number) value).intValue());
        }

        if (item == mNotificationSlipFormItem && value instanceof Boolean) {
            boolean newValue = (Boolean) value;
            Settings.putBool("ONLINE_ORDER_NOTIFICATION_SLIP", newValue);
            // Shows or hides the slip type row at once, without waiting for the refresh below.
            mNotificationSlipTypeFormItem.setVisibility(newValue ? View.VISIBLE : View.GONE);
        }

        if (item == mOrderProcessingFormItem && value instanceof Boolean) {
            Settings.putBool("ONLINE_ORDER_IMMEDIATE_PROCESSING", (Boolean) value);
        }

        if (item == mNotificationSlipTypeFormItem && value instanceof NotificationSlipType) {
            Settings.putInt("ONLINE_ORDER_NOTIFICATION_SLIP_TYPE", ((NotificationSlipType) value).id);
        }

        // Refreshes after every change so each visibility rule is applied again from stored
        // settings.
        invalidateView();
    }

    private void setReceiveOnlineOrdersItemEnabled(boolean enabled) {
        // Posted to the UI thread because it is called from NotificationManager callbacks as well
        // as from UI code.
        ThreadsHelper.runOnUiThread(() -> mDeviceReceiveOnlineOrdersFormItem.setInEditableState(enabled));
    }

    /**
     * The switch values are captured when the request starts. On success, those values, not
     * whatever the switches show later, are written to the company.
     */
    private Callback<Boolean> getUpdateOnlineOrderingTaskCallback() {
        final boolean currentEnableEcommerceOnlineOrdering = mEnableEcommerceOnlineOrdering.getValue();
        final boolean currentEnableThirdPartyOnlineOrdering = mEnableThirdPartyOnlineOrdering.getValue();

        return new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                ThreadsHelper.runOnUiThread(() -> {
                    DBCompany currentCompany = DBCompany.currentCompany();

                    if (currentCompany != null) {
                        // Copies the sent values into the local company, saves it with its
                        // relations and broadcasts the change so listeners refresh.
                        currentCompany.onlineOrderingEnabled = currentEnableEcommerceOnlineOrdering;
                        currentCompany.isThirdPartyOrdersEnabled = currentEnableThirdPartyOnlineOrdering;
                        currentCompany.saveWithRelations();

                        IntentBuilder.dataDidChange(DBCompany.class).broadcast();
                    }

                    setBackOfficeItemsEnabled(true);
                });
                invalidateView();
            }

            @Override
            public void onError(Exception error) {
                // On failure the switches are unlocked without changing the stored company.
                setBackOfficeItemsEnabled(true);
            }
        };
    }

    /**
     * Unlocking still requires the matching permission, so it never makes a switch editable for a
     * user without it. The progress bar is visible exactly while the switches are locked.
     */
    private void setBackOfficeItemsEnabled(boolean enabled) {
        ThreadsHelper.runOnUiThread(() -> {
            mEnableEcommerceOnlineOrdering.setInEditableState(enabled && currentUserHasEcommerceBackOfficePermission);
            mEnableThirdPartyOnlineOrdering.setInEditableState(enabled && currentUserHasThirdPartyOrdersPermission);
            mBackOfficeSectionProgressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * The id is the value stored under ONLINE_ORDER_NOTIFICATION_SLIP_TYPE. toString returns the
     * localized label.
     */
    public enum NotificationSlipType {
        Short(1, R.string.notification_slip_type_short),
        Full(2, R.string.notification_slip_type_full);

        public int id;
        private final int mResId;

        NotificationSlipType(int id, int resId) {
            this.id = id;
            this.mResId = resId;
        }

        /**
         * Example: id 2 gives Full, while null or an unmatched id such as 5 gives Short.
         */
        public static NotificationSlipType fromId(Integer id) {
            if (id == null) return Short;

            for (NotificationSlipType value : NotificationSlipType.values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return Short;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mResId);
        }
    }
}
