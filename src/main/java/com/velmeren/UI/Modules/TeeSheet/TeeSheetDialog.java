package com.velmeren.UI.Modules.TeeSheet;

import com.velmeren.UI.Shared.Components.WebViewBasedDialog;

/**
 * The full-screen dialog the web tee sheet opens in: close, and back in the page history.
 */
public class TeeSheetDialog extends WebViewBasedDialog {
}
