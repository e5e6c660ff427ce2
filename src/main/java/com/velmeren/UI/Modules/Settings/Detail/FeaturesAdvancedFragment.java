/*
 * Binds the local-sync settings controls to stored settings and to the running sync services.
 * onCreateView loads the allowed state, the enabled flag, the role and the server address into the
 * controls before it adds listeners, so filling the form triggers no save. Each later change goes
 * through applyChanges, which stores the address and role, stops the sync client and server,
 * stores the enabled flag and, when sync is enabled, restores networking.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.R;

/**
 * Settings → Features → Advanced: local sync between the location's registers (on-hold orders,
 * tables, check-ins and order locks): on or off, this register's role, and for a client the
 * server's address (empty: the network is searched). Changes apply at once.
 */
public class FeaturesAdvancedFragment extends SettingsSubPageFragment {

    private CompoundButton mEnabledSwitch;
    private RadioButton mServerRadioButton;
    private RadioButton mClientRadioButton;
    private EditText mServerAddressEditText;
    private TextView mStatusTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_features_advanced, container, false);
        mEnabledSwitch = view.findViewById(R.id.local_sync_enabled_switch);
        mServerRadioButton = view.findViewById(R.id.local_sync_server_radio_button);
        mClientRadioButton = view.findViewById(R.id.local_sync_client_radio_button);
        mServerAddressEditText = view.findViewById(R.id.local_sync_server_address_edit_text);
        mStatusTextView = view.findViewById(R.id.local_sync_status_text_view);

        // first says whether local sync may run here; second is a string resource shown as the
        // reason when it may not.
        Pair<Boolean, Integer> allowed = LocalSyncManager.isAllowed();
        mEnabledSwitch.setEnabled(allowed.first);
        if (!allowed.first) {
            mStatusTextView.setText(allowed.second);
        }
        // A disallowed device always shows the switch off, whatever the stored flag.
        mEnabledSwitch.setChecked(allowed.first && LocalSyncManager.isLocalSyncEnabled());
        boolean isServer = LocalSyncManager.isServer();
        mServerRadioButton.setChecked(isServer);
        mClientRadioButton.setChecked(!isServer);
        mServerAddressEditText.setText(Settings.getString(LocalSyncServer.IP_ADDRESS_KEY));

        mEnabledSwitch.setOnCheckedChangeListener((button, checked) -> applyChanges());
        // Only a button becoming checked applies; becoming unchecked does nothing.
        mServerRadioButton.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                applyChanges();
            }
        });
        mClientRadioButton.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                applyChanges();
            }
        });
        // The address is saved when the field loses focus, not on each keystroke.
        mServerAddressEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                applyChanges();
            }
        });
        invalidateRoleViews();
        return view;
    }

    private void invalidateRoleViews() {
        // Only a client needs the server's address, so the field hides for the server role.
        mServerAddressEditText.setVisibility(mClientRadioButton.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void applyChanges() {
        invalidateRoleViews();
        String address = mServerAddressEditText.getText().toString().trim();
        // A blank address is stored as null rather than as empty text.
        Settings.putString(LocalSyncServer.IP_ADDRESS_KEY, TextUtils.isEmpty(address) ? null : address);
        // The role is stored by its enum ordinal, so reordering DeviceRole would change what
        // stored values mean.
        Settings.putInt(LocalSyncManager.DEVICE_ROLE_KEY,
                (mServerRadioButton.isChecked() ? LocalSyncManager.DeviceRole.Server : LocalSyncManager.DeviceRole.Client).ordinal());

        // The old connection ends before the new role starts.
        LocalSyncClient.getInstance().stop();
        LocalSyncServer.getInstance().stop();
        // restoreNetwork runs only after the address, role and flag are all stored and both
        // services have stopped.
        LocalSyncManager.setLocalSyncEnabled(mEnabledSwitch.isChecked());
        if (mEnabledSwitch.isChecked()) {
            LocalSyncManager.getInstance().restoreNetwork();
        }
    }

    @Override
    public void clearFocus() {
        // Null before onCreateView; clearing the address field's focus fires its focus listener,
        // which saves a pending edit.
        if (mServerAddressEditText != null) {
            mServerAddressEditText.clearFocus();
        }
    }
}
