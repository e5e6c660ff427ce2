/*
 * Reacts to the device boot broadcast by recording analytics events for the boot, for a session
 * that is still open and for the current company's chain or case-study location. It then schedules
 * the app to relaunch when settings ask for it.
 */
package com.velmeren.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LogManager;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    private static final String BOOT_EVENT_NAME = "user_boot_completed";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        LogManager.log("Boot action received: %s", action);
        // Any other action is logged above and then ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }

        LogManager.log("+++++++++++ DEVICE BOOT COMPLETED +++++++++++");
        DeviceManager.recordAnalyticsEvent(BOOT_EVENT_NAME);

        if (UserSession.getInstance().isOpened()) {
            DeviceManager.recordAnalyticsEvent(String.format("%s_active_session", BOOT_EVENT_NAME));
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany != null) {
            // A chain-specific event is recorded for only one chain constant; a location event is
            // recorded when the company id maps to a location listed in ALL.
            if(currentCompany.getChain() == DBCompany.Chain.RUNZA) {
                DeviceManager.recordAnalyticsEvent(String.format("%s_%s", BOOT_EVENT_NAME, currentCompany.getChain()));
            }
            DBCompany.Chain.CaseStudyLocation caseStudyLocation = DBCompany.Chain.CaseStudyLocation.fromId(currentCompany.id);
            if(caseStudyLocation != null && DBCompany.Chain.CaseStudyLocation.ALL.contains(caseStudyLocation)) {
                DeviceManager.recordAnalyticsEvent(String.format("%s_%s", BOOT_EVENT_NAME, caseStudyLocation));
            }
        }

        // APP_START_ON_BOOT is cleared so it launches the app once, while SELF_ORDERING_ACTIVE is
        // left set and schedules a launch on every boot.
        if (Settings.getBool("APP_START_ON_BOOT") || Settings.getBool("SELF_ORDERING_ACTIVE")) {
            // Clear the requirement to launch the app on boot
            Settings.commitBool("APP_START_ON_BOOT", false);

            LogManager.log("Scheduling app launch on boot");
            // Relaunch the app after a short delay
            ICDevice.scheduleAppLaunchAfterDelay(context, 3);
        }
    }
}
