package com.velmeren.UI.Modules.CustomerDisplay;

import android.content.Context;
import android.view.View;

import com.velmeren.R;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;

/**
 * The info menu of the customer display: the register-only items (refer, self-ordering, support
 * call verification) are hidden; the display's screen goes back to full screen on dismiss.
 */
public class DisplayInfoPopUpWindow extends InfoPopUpWindow {

    public DisplayInfoPopUpWindow(Context context, final View rootView) {
        super(context);

        View view = getContentView();
        view.findViewById(R.id.referButton).setVisibility(View.GONE);
        view.findViewById(R.id.selfOrderingButton).setVisibility(View.GONE);
        view.findViewById(R.id.verifySupportCallButton).setVisibility(View.GONE);

        setOnDismissListener(() -> rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }
}
