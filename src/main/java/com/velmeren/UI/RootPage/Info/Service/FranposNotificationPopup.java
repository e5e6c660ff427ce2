/*
 * Loads each unread notification id through SyncableEntity.findById, skips ids with no record, and
 * lists the subjects. Choosing one shows it, marks it read and saves it. It then clears the
 * DBNotification cache and broadcasts FRANPOS_NOTIFICATION_UPDATED, so receivers such as the
 * banner can refresh.
 */
package com.velmeren.UI.RootPage.Info.Service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velmeren.DB.Models.DBNotification;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the unread notifications of the header's banner by subject. A picked one is shown in full
 * and marked read, and the banner is told to refresh.
 */
public class FranposNotificationPopup extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<DBNotification> notifications = new ArrayList<>();
        for (Integer id : DBNotification.getUnreadNotificationIDs()) {
            DBNotification notification = SyncableEntity.findById(DBNotification.class, id);
            // Skipping missing records keeps subjects and notifications the same length, so a
            // tapped index maps straight back to its notification.
            if (notification != null) {
                notifications.add(notification);
            }
        }
        String[] subjects = new String[notifications.size()];
        for (int i = 0; i < subjects.length; i++) {
            subjects[i] = notifications.get(i).subject;
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.franpos_notifications)
                .setItems(subjects, (dialog, which) -> {
                    // which is the tapped row's index in subjects, and by construction it is the
                    // same index in notifications.
                    DBNotification notification = notifications.get(which);
                    ICAlertDialog.showFranposNotification(notification);
                    notification.isRead = true;
                    // The order is save, then clear the cache, then broadcast, so a receiver
                    // reacting to the broadcast does not read a cached state from before the save.
                    notification.saveWithoutRelations();
                    DBNotification.clearCache();
                    BroadcastManager.sendBroadcast(new Intent("FRANPOS_NOTIFICATION_UPDATED"));
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .create();
    }
}
