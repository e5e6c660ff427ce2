package com.velmeren.UI.Shared.Components;

import android.widget.Button;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.R;

/**
 * The full-screen dialog of a web page module (the back office): besides the close button it
 * has a back button that goes back in the page's history.
 */
public class WebViewBasedDialog extends FullscreenDialogModule.DialogFragment {

    @Override
    public Button createLeftNavigationButton() {
        MaterialGlyphButton button = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_backbutton_style);
        button.setOnClickListener(v -> {
            ModuleDetailFragment moduleFragment = getModuleFragment();
            if (moduleFragment instanceof WebViewBasedModuleDetailFragment) {
                ((WebViewBasedModuleDetailFragment) moduleFragment).goBack();
            }
        });
        return button;
    }
}
