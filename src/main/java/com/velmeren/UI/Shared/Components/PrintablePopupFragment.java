/*
 * Popup that hosts a PrintableFormFragment inside a NavigationFragment, either to show a report or
 * to print it. In onViewCreated it passes its settings and printers on to the form, together with
 * a close button set as the form's left navigation button; the form clicks that button to dismiss
 * itself after printing. In print mode the window gets a fixed small size and the form is pushed
 * without delay; otherwise it is pushed after 100 ms. A wait message shows in the meantime, its
 * text chosen by mode and by setLoadingMessage.
 */
package com.velmeren.UI.Shared.Components;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public abstract class PrintablePopupFragment extends PopupFragment {

    public static final int DIALOG_WIDTH_DISPLAY = 600;
    private static final int DIALOG_WIDTH_PRINT = 576;
    private static final int DIALOG_HEIGHT_DISPLAY = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int DIALOG_HEIGHT_PRINT = 200;

    protected ReceiptSettings mSettings = new ReceiptSettings();
    protected List<Printer> mPrinters = null;
    protected TextView mWaitTextView;

    /**
     * Message set by setLoadingMessage; when null, display mode falls back to the generic wait
     * text.
     */
    protected Integer mLoadingMessageResId;

    public PrintablePopupFragment(){
        super();
        setCancelable(false);
    }

    public void setReceiptSettings(ReceiptSettings value) {
        mSettings = value;
    }

    public void setPrinters(List<Printer> value) {
        mPrinters = value;
    }

    protected boolean isPrintMode() {
        return ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
    }

    /**
     * Subclasses return true while their content is still loading, so the wait text stays visible
     * after the form is pushed.
     */
    protected boolean isLoading() { return false; }

    /**
     * Print mode always shows the sending message and ignores any custom message.
     */
    protected int getLoadingTextRes() {
        return isPrintMode()
                ? R.string.sending_to_printer
                : mLoadingMessageResId != null ? mLoadingMessageResId : R.string.please_wait;
    }

    protected String getLoadingText() {
        return LocalizationManager.getString(getLoadingTextRes());
    }

    protected int getLayoutRes() {
        return R.layout.fragment_printable_container;
    }

    /**
     * Requires onViewCreated to have run first, because mWaitTextView is only assigned there.
     */
    protected void setLoadingMessage(int loadingMessageResId) {
        mLoadingMessageResId = loadingMessageResId;
        mWaitTextView.setText(loadingMessageResId);
        mWaitTextView.setVisibility(View.VISIBLE);
    };

    protected void performAdditionalSetup(View containerView) {}

    @Override
    protected boolean setSpecificSize(Window dialogWindow) {
        // Print mode ignores screen density: the window is 576 px wide and 200 high. For display,
        // a density of 2.0 gives 1200 px wide at full height. Returning true means PopupFragment's
        // share-based sizing never applies here.
        boolean printMode = ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
        float screenDensity = printMode ? 1.0f : ICDevice.getScreenDensity();
        int width = (int)((printMode ? DIALOG_WIDTH_PRINT : DIALOG_WIDTH_DISPLAY) * screenDensity);
        int height = printMode ? DIALOG_HEIGHT_PRINT : DIALOG_HEIGHT_DISPLAY;
        dialogWindow.setLayout(width, height);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation from saved state, the popup closes at once instead of rebuilding its
        // content.
        if (savedInstanceState != null) {
            LogManager.log("Dismissing the restored %s, there is nothing to print", getClass().getSimpleName());
            dismissAllowingStateLoss();
            return;
        }

        final MaterialGlyphButton btnDismiss = new MaterialGlyphButton(getActivity(), null,
                com.velmeren.isskit.R.attr.ic_theme_closebutton_style);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss does not throw if the state has already been saved.
                dismissAllowingStateLoss();
            }
        });

        mWaitTextView = (TextView) view.findViewById(R.id.please_wait_text_view);
        mWaitTextView.setText(getLoadingText());

        // The form must receive printers and settings before it is pushed, because its
        // onViewCreated checks print mode right away.
        final PrintableFormFragment printableFragment = getPrintableFragment();
        printableFragment.setPrinters(mPrinters);
        printableFragment.setReceiptSettings(mSettings);
        // This button is the one PrintableFormFragment.dismiss clicks, so the form's close ends
        // this popup.
        printableFragment.getNavigationItem().setLeftButton(btnDismiss);

        performAdditionalSetup(view);

        final NavigationFragment navigationFragment = new NavigationFragment();
        // commit only schedules the transaction; the form is pushed later from a posted runnable
        // rather than right here.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();

        // Read once, so the delayed runnable and its delay use the mode as it was at view
        // creation.
        final boolean printMode = isPrintMode();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationFragment.pushFragmentAnimated(printableFragment, false);
                // The loading text stays visible in print mode or while isLoading reports true
                // (a report ready by now hides it). Otherwise it is hidden.
                mWaitTextView.setVisibility(printMode || isLoading() ? View.VISIBLE : View.GONE);
            }
        }, printMode ? 0 : 100);
    }

    protected abstract PrintableFormFragment getPrintableFragment();

}
