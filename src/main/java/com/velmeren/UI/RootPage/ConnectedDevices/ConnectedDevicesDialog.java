/*
 * Builds a one-time summary of three socket servers: kitchen display, customer display and local
 * sync. For each one it reads the connected client count and the enabled device count, then
 * formats all six numbers into one message. The counts are read once when the dialog is created,
 * so an open dialog does not update.
 */
package com.velmeren.UI.RootPage.ConnectedDevices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Lists how many of the enabled kitchen displays, customer displays and local sync devices are
 * connected to this register now.
 */
public class ConnectedDevicesDialog extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        new ConnectedDevicesDialog().show(fragmentManager, "ConnectedDevicesDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        KitchenDisplayServer kdsServer = KitchenDisplayServer.getInstance();
        CustomerDisplayServer cdsServer = CustomerDisplayServer.getInstance();
        LocalSyncServer localSyncServer = LocalSyncServer.getInstance();

        // The arguments come in pairs, connected then enabled, in the order kitchen, customer,
        // local sync. The string's placeholders must follow the same order; for example, 2 of 3
        // kitchen displays passes 2 then 3.
        String message = LocalizationManager.getString(R.string.connected_devices_message,
                kdsServer.getConnectedClientsCount(), kdsServer.getEnabledDevicesCount(),
                cdsServer.getConnectedClientsCount(), cdsServer.getEnabledDevicesCount(),
                localSyncServer.getConnectedClientsCount(), localSyncServer.getEnabledDevicesCount());

        // Has only a done button; the dialog changes nothing.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.devices_button)
                .setMessage(message)
                .setPositiveButton(R.string.app_general_done, null)
                .create();
    }
}
