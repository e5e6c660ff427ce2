/*
 * Wraps a search text field with barcode input from three sources: a device scanner started by a
 * button, a key-event scanner fed by the field's key listener, and Enter presses from a hardware
 * keyboard. Typed text reaches the listener through a debounced runnable on the main-thread
 * handler. A layout listener keeps two flags current: whether the software keyboard is showing and
 * whether the view is on screen. Those flags decide whether Enter counts as a scan and whether the
 * field takes focus back after losing it. Each scan is forwarded to processScannerInput with both
 * source flags set to true.
 */
package com.velmeren.UI.Shared.Controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.Devices.KeyEventScanner;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.pax.poslink.peripheries.POSLinkScanner;
import com.pax.poslink.peripheries.ProcessResult;

public class ScannerSearchBar extends RelativeLayout implements KeyEventScanner.Listener {
    /**
     * Base delay in milliseconds. getTotalFocusDelay adds mAdditionalFocusDelay to it, and both
     * the search debounce and the focus regain use the total.
     */
    private static final long FOCUS_DELAY = 300;

    public interface ScannerSearchBarListener {
        void hideKeyboard();
        void reloadData();
        void processScannerInput(String scannerInput, boolean fromLongBarcodeScanner, boolean fromGunScanner);
        void onSearchQueryChanged(String query);
        boolean getBarcodeFromCamera();
    }

    private ClearableEditText mSearchEditText;
    private Button mScannerButton;
    private ImageView mSearchIcon;

    private boolean enableCamera = true;

    /**
     * Recomputed by checkKeyboard on every global layout pass. receivedEditorAction uses it to
     * tell hardware Enter from software Enter.
     */
    private boolean mIsSoftwareKeyboardVisible;
    /**
     * Set by the refresh runnable whenever the query is non-empty. shouldLoadSearchResults
     * combines it with the software keyboard flag.
     */
    private boolean mIsHardwareKeyboardInput;
    /**
     * True while getGlobalVisibleRect reports some part of this view on screen. It gates both the
     * scheduling and the running of the focus runnable.
     */
    private boolean mIsViewVisible;

    private ScannerSearchBarListener mScannerSearchBarListener;
    private KeyEventScanner mScanner;

    private long mAdditionalFocusDelay = 0;

    private final Handler mDelayedHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs once per burst of edits, because afterTextChanged removes any pending copy before
     * posting a new one.
     */
    private final Runnable mSearchResultsRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSearchEditText == null) {
                return;
            }

            Editable searchKeywords = mSearchEditText.getText();
            String searchText = (searchKeywords != null) ? searchKeywords.toString() : "";
            mIsHardwareKeyboardInput = !TextUtils.isEmpty(searchText);

            if (mScannerSearchBarListener != null) {
                mScannerSearchBarListener.onSearchQueryChanged(searchText);
            }
        }
    };

    private final Runnable mSearchFieldFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // The focus and visibility are checked again here because either may have changed
            // during the delay since focus was lost.
            if (!mSearchEditText.hasFocus() && mIsViewVisible) {
                focusOnSearch(true);
            }
        }
    };

    public ScannerSearchBar(Context context) {
        super(context);
        instanceInitialize();
    }


    public ScannerSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize();
    }

    public void setScannerSearchBarListener(ScannerSearchBarListener listener) {
        mScannerSearchBarListener = listener;
    }

    public void clear() {
        if (mSearchEditText == null) {
            return;
        }

        Editable searchText = mSearchEditText.getText();
        if (searchText == null) {
            return;
        }

        searchText.clear();
    }

    public void setAdditionalDelay(long additionalDelay) {
        mAdditionalFocusDelay = additionalDelay;
    }

    private long getTotalFocusDelay() {
        return mAdditionalFocusDelay + FOCUS_DELAY;
    }

    public void setText(String searchText) {
        mSearchEditText.setText(searchText);
    }

    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    public boolean shouldLoadSearchResults() {
        return mIsSoftwareKeyboardVisible || mIsHardwareKeyboardInput;
    }

    private void instanceInitialize() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.scanner_search_bar, this, true);
        mSearchEditText = findViewById(R.id.searchEditText);
        mScannerButton = findViewById(R.id.scanner_button);
        mSearchIcon = findViewById(R.id.search_icon);

        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        mSearchEditText.setSingleLine();
        mSearchEditText.setImeActionLabel(LocalizationManager.getString(R.string.close_keyboard), EditorInfo.IME_ACTION_DONE);
        // Always returns true, so the field never applies its default action for the event.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                ScannerSearchBar.this.receivedEditorAction(textView.getText().toString(), actionId, event);
                return true;
            }
        });
        // Clearing through the clear icon triggers a full reload rather than only a query change.
        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                if (ScannerSearchBar.this.mScannerSearchBarListener != null) {
                    ScannerSearchBar.this.mScannerSearchBarListener.reloadData();
                }
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending refresh first makes this a debounce, so only the last edit
                // inside the delay window reaches the listener.
                ScannerSearchBar.this.mDelayedHandler.removeCallbacks(ScannerSearchBar.this.mSearchResultsRefreshRunnable);

                // A single character waits three times longer. With no additional delay, the first
                // character waits 900 ms and later edits wait 300 ms.
                long delay = (s.length() == 1)
                             ? getTotalFocusDelay() * 3
                             : getTotalFocusDelay();
                ScannerSearchBar.this.mDelayedHandler.postDelayed(mSearchResultsRefreshRunnable, delay);
            }
        });
        mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key event goes to the key-event scanner, which decides through its return
                // value whether to consume it. Without a stored device descriptor, keys pass
                // through unchanged.
                if (mScanner != null) {
                    return mScanner.notifyWithKeyEvent(event);
                }
                return false;
            }
        });
        mSearchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus while on screen schedules a regain, so the field keeps pulling
                // focus back while visible.
                if (!hasFocus && ScannerSearchBar.this.mIsViewVisible) {
                    mDelayedHandler.removeCallbacks(mSearchFieldFocusRunnable);
                    mDelayedHandler.postDelayed(mSearchFieldFocusRunnable, getTotalFocusDelay());
                }
            }
        });
        mScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On non-PAX devices the listener may capture the barcode from the camera. A true
                // return means it handled the press.
                if (mScannerSearchBarListener != null && !ICDevice.isPaxSmartPosTerminal()) {
                    if (mScannerSearchBarListener.getBarcodeFromCamera()) {
                        return;
                    }
                }

                // The laser reader is preferred when present; otherwise the rear scanner is used.
                String scannerType = ICDevice.hasLaserBarcodeReader() ? "LASER" : "REAR";
                final POSLinkScanner posLinkScanner = POSLinkScanner.getPOSLinkScanner(ScannerSearchBar.this.getActivity(), scannerType);
                ProcessResult result = posLinkScanner.open();
                // Any result code other than "000000" is shown as an error toast, and the scanner
                // is not started.
                if (!result.getCode().equals("000000")) {
                    ICAlertDialog.toastError(result.getMessage());
                    return;
                }

                posLinkScanner.start(new POSLinkScanner.ScannerListener() {
                    @Override
                    public void onRead(String barcode) {
                        if (mScannerSearchBarListener != null) {
                            mScannerSearchBarListener.processScannerInput(barcode, true, true);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The scanner is closed when the scanning session reports it has finished.
                        posLinkScanner.close();
                    }
                });
            }
        });
        // Tapping the search icon submits the current text as if it had been scanned, then hides
        // the keyboard.
        mSearchIcon.setOnClickListener(view -> {
            Editable inputEditable = mSearchEditText.getText();
            if(mScannerSearchBarListener != null && inputEditable != null) {
                mScannerSearchBarListener.processScannerInput(inputEditable.toString(), true, true);
                mScannerSearchBarListener.hideKeyboard();
            }
        });
        initializeKeyEventScanner();
        invalidateView();
    }

    public void initializeKeyEventScanner() {
        // A key-event scanner is created only when a device descriptor is stored in settings.
        // Otherwise mScanner stays null and the key listener passes keys through.
        String deviceDescriptor = Settings.getString("KES_DEVICE_DESCRIPTOR_KEY");
        mScanner = (deviceDescriptor != null) ? new KeyEventScanner(deviceDescriptor) : null;
        if (mScanner != null) {
            mScanner.setListener(this);
        }
    }

    private void invalidateView() {
        // Hide barcode scanner button for devices without a camera
        boolean hasCamera = this.enableCamera && (ICDevice.isPaxSmartPosTerminal() || FranposCamera.isAvailable(this.getActivity()));
        mScannerButton.setVisibility(hasCamera ? VISIBLE : GONE);

        // Runs on every layout pass, so both the keyboard flag and the visibility flag follow
        // keyboard and layout changes.
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            checkKeyboard();

            mIsViewVisible = getGlobalVisibleRect(new Rect());
        });
    }

    /**
     * Setting this to false hides the scanner button even on devices that have a camera.
     */
    public void updateCameraState(boolean enableCamera) {
        this.enableCamera = enableCamera;
        invalidateView();
    }

    @Override
    public void onScannedStringReceived(String barcode) {
        if (mScannerSearchBarListener != null) {
            mScannerSearchBarListener.processScannerInput(barcode, true, true);
        }
    }

    public Activity getActivity() {
        return (getContext() instanceof Activity) ? (Activity)getContext() : null;
    }

    public void focusOnSearch(boolean enable) {
        // Focus changes are posted to the UI thread through the hosting Activity, so this needs
        // the context to be an Activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    mSearchEditText.requestFocus();
                    mSearchEditText.setActivated(true);
                } else {
                    mSearchEditText.clearFocus();
                    mSearchEditText.setActivated(false);
                }
            }
        });
    }

    public void focusOnSearchWithDelay() {
        // Uses the same total delay as the debounce. This is not the cancellable
        // mSearchFieldFocusRunnable, so repeated calls each post their own focus request.
        mDelayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusOnSearch(true);
            }
        }, getTotalFocusDelay());
    }

    private void checkKeyboard() {
        Rect rect = new Rect();
        getRootView().getWindowVisibleDisplayFrame(rect);

        int screenHeight = getRootView().getHeight();
        // The height of the root view that the visible window frame does not cover. For example, a
        // root of 1920 px with a visible frame from 0 to 1200 gives 720.
        int keypadHeight = screenHeight - (rect.bottom - rect.top);

        // The threshold is 100 density-independent pixels. At density 2 it is 200 px, so the 720
        // in the example counts as a visible keyboard.
        mIsSoftwareKeyboardVisible = keypadHeight > 100 * ICDevice.getScreenDensity();
    }

    private void receivedEditorAction(String barcode, int actionId, KeyEvent event) {
        // The Done action set up in instanceInitialize only hides the keyboard and does not submit
        // the text.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (mScannerSearchBarListener != null) {
                mScannerSearchBarListener.hideKeyboard();
            }
        } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Enter with no software keyboard showing is treated as a scanner or hardware keyboard
            // finishing a code. The text is submitted and focus is restored for the next scan.
            if (!mIsSoftwareKeyboardVisible) {
                // hardware keyboard
                if (mScannerSearchBarListener != null) {
                    mScannerSearchBarListener.processScannerInput(barcode, true, true);
                }
                focusOnSearch(true);
            }
        }
    }


}
