/*
 * A popup window built from the menu layout. Each of the four buttons first dismisses the popup
 * and then calls the matching listener method, if a listener is set.
 */
package com.velmeren.UI.Modules.Settings.Detail.Options.Printer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velmeren.R;

/**
 * The printers page's menu: search for printers, stop the search, add a printer by address,
 * the search settings.
 */
public class PrinterMenuPopUp extends PopupWindow {

    public interface Listener {
        void onDiscoveryPrinters();

        void onStopDiscoveryPrinters();

        void onAddPrinterManually();

        void onSettings();
    }

    private Listener mListener;

    public PrinterMenuPopUp(Context context) {
        // Focusable, and together with setOutsideTouchable, a tap outside the popup closes it.
        super(LayoutInflater.from(context).inflate(R.layout.popup_printer_menu, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);

        View view = getContentView();
        // The lambdas read mListener when clicked, so the listener may be set after construction.
        bind(view, R.id.discover_button, () -> mListener.onDiscoveryPrinters());
        bind(view, R.id.stop_discovery_button, () -> mListener.onStopDiscoveryPrinters());
        bind(view, R.id.add_manually_button, () -> mListener.onAddPrinterManually());
        bind(view, R.id.settings_button, () -> mListener.onSettings());
    }

    private void bind(View view, int buttonId, Runnable action) {
        view.findViewById(buttonId).setOnClickListener(v -> {
            // The popup closes even when no listener is set.
            dismiss();
            if (mListener != null) {
                action.run();
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
