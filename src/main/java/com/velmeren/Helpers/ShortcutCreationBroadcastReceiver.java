package com.velmeren.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told by the launcher that the user pinned the app's shortcut; with EXTRA_SHOW_HOME_SCREEN it
 * shows the home screen, where the new shortcut is.
 */
public class ShortcutCreationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("EXTRA_SHOW_HOME_SCREEN", false)) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);
        }
    }
}
