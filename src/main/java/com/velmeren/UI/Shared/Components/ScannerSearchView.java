/*
 * Search field that also takes barcode-scanner input, resolving codes into products, discounts or
 * customer codes. Typed text, the Search button, the IME Done action, the Enter key and a
 * KeyEventScanner all go to processSearchInput. That method tries marketing-campaign codes, then
 * customer QR codes, then a product search that may first split a price-embedded barcode via
 * parseSearchString. If nothing is found it falls back to a coupon lookup. A single scanned match
 * is broadcast as an add-to-order request; several matches open a results popup, and no match
 * shows an error dialog. The static parsers send their result by broadcasting an activation of the
 * register module.
 */
package com.velmeren.UI.Shared.Components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Devices.KeyEventScanner;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ScannerSearchView extends RelativeLayout implements KeyEventScanner.Listener {

    /**
     * The number of C letters sets the item-code length, a V adds one check digit before the
     * price, and the number of P letters sets the price length. The pattern's total length is also
     * the digit count a barcode needs to be treated as price-embedded.
     */
    public static final String DEFAULT_EAN_13_PATTERN = "02CCCCVPPPPPZ";
    public static final String DEFAULT_UPC_A_PATTERN = "2CCCCCVPPPPZ";
    /**
     * Exactly 34 hex characters; only checked when the loyalty program is Punchh.
     */
    public static final String PUNCHH_SINGLE_SCAN_CODE = "^[0-9A-Fa-f]{34}$";
    /**
     * Case-insensitive text that starts and ends with "Punchh"; matched whatever the loyalty
     * program is.
     */
    public static final String PUNCHH_USER_QR_CODE = "(?i)^Punchh.*Punchh$";
    /**
     * A customer QR code must start with the first marker and end with the second.
     */
    public static final String CUSTOMER_QR_CODE_START = "FP^";
    public static final String CUSTOMER_QR_CODE_END = "^FP";
    /**
     * Twelve alphanumerics, optionally followed by "|" and more alphanumerics; only checked when
     * the loyalty program is Thanx.
     */
    public static final String THANX_SCAN_CODE = "^([a-zA-Z0-9]{12})(?:\\|([a-zA-Z0-9]+))?$";

    /**
     * Action and extras of the broadcast built in addProductToOrder.
     */
    public static final String SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST = "SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST";
    public static final String SCANNED_PRODUCT_DATA = "SCANNED_PRODUCT_DATA";
    public static final String SCANNED_PRODUCT_ITEM_ID = "SCANNED_PRODUCT_ITEM_ID";
    public static final String SCANNED_PRODUCT_MENU_ITEM_ID = "SCANNED_PRODUCT_MENU_ITEM_ID";
    public static final String SCANNED_PRODUCT_ITEM_PRICE = "SCANNED_PRODUCT_ITEM_PRICE";

    private ClearableEditText mSearchEditText;
    private Button mSearchButton;
    /**
     * Non-null while a results popup is showing, so a second popup is not opened; cleared when the
     * popup is dismissed.
     */
    private SearchResultsPopupFragment mSearchResultsPopup;
    /**
     * Null when no scanner device descriptor is stored in settings.
     */
    private KeyEventScanner mScanner;

    public ScannerSearchView(Context context) {
        super(context);
        instanceInitialize(context, null);
    }

    public ScannerSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.instanceInitialize(context, attrs);
    }

    public ScannerSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.instanceInitialize(context, attrs);
    }

    /**
     * Default layout; a layoutFileId attribute in XML overrides it.
     */
    protected int getLayoutResource() {
        return R.layout.scanner_search_view;
    }

    private void instanceInitialize(Context context, AttributeSet attrs) {
        int layoutResId = getLayoutResource();
        // hasTextColor is false when no text color was given, and the default colors are kept.
        int textColor = -1;
        boolean hasTextColor = false;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScannerSearchView, 0, 0);
        try {
            hasTextColor = a.hasValue(R.styleable.ScannerSearchView_android_textColor);
            textColor = a.getColor(R.styleable.ScannerSearchView_android_textColor, -1);
            layoutResId = a.getResourceId(R.styleable.ScannerSearchView_layoutFileId, layoutResId);
        } finally {
            a.recycle();
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            layoutInflater.inflate(layoutResId, this, true);
        }

        mSearchEditText = (ClearableEditText) findViewById(R.id.searchEditText);
        mSearchButton = (Button) findViewById(R.id.search_button);

        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        mSearchEditText.setSingleLine();
        mSearchEditText.setImeActionLabel(LocalizationManager.getString(R.string.app_general_search), EditorInfo.IME_ACTION_DONE);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is reported as handled whatever the action is.
                receivedEditorAction(v, actionId, event);
                return true;
            }
        });

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button treats the text as typed input, so a name search is used unless a
                // price is embedded.
                processSearchInput(mSearchEditText.getText().toString(), false);
            }
        });

        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                clearSearch();
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field, including by the clear icon, puts focus back on the search
                // field.
                if (s.length() == 0) {
                    focusOnSearch();
                }
            }
        });

        mSearchEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key events go to the scanner first and are consumed only when it claims them;
                // other keys type normally.
                return (mScanner != null && mScanner.notifyWithKeyEvent(event));
            }
        });

        // The custom colour is applied to the hint, text, button and bottom border together.
        if (hasTextColor) {
            mSearchEditText.setHintTextColor(textColor);
            mSearchEditText.setTextColor(textColor);
            mSearchButton.setTextColor(textColor);

            View bottomBorder = findViewById(R.id.bottom_border);
            bottomBorder.setBackgroundColor(textColor);
        }

        initializeKeyEventScanner();
    }

    public void clearSearch() {
        mSearchEditText.getText().clear();
    }

    public void focusOnSearch() {
        // The request is posted to the main looper and skipped when the field already has focus.
        if ((mSearchEditText != null) && !mSearchEditText.hasFocus()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mSearchEditText.requestFocus();
                    mSearchEditText.setActivated(true);
                }
            });
        }
    }

    /**
     * Expects "C:<campaign id>[:<discount code>]", for example "C:15:SUMMER" gives id 15 and code
     * "SUMMER". "C:abc" or a bare "C:" fails Integer.valueOf, so the method logs and returns
     * false.
     */
    public static boolean parseMarketingCampaignBarcode(String searchInput) {
        if (!searchInput.startsWith("C:")) {
            return false;
        }

        try {
            String[] keywords = searchInput.substring(2).split(":");
            Integer marketingCampaignId = keywords.length > 0 ? Integer.valueOf(keywords[0]) : null;
            String discountCode = keywords.length > 1 ? keywords[1] : null;
            IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER)).
                    putUserInfo("marketingCampaignId", marketingCampaignId).
                    putUserInfo("discountCode", discountCode).
                    broadcast();
            return true;
        } catch (NumberFormatException e) {
            LogManager.log("Failed to process barcode. Wrong format: %s ", searchInput);
        }

        return false;
    }

    /**
     * Returns true and broadcasts the discount only when a coupon with this exact code exists.
     */
    public static boolean parseDiscountBarcode(String searchInput) {
        DBDiscount discount = DBDiscount.findByCouponCode(searchInput);
        if (discount == null) {
            return false;
        }

        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("discount", discount)
                .broadcast();
        return true;
    }

    /**
     * Both Punchh patterns set the same flag, and the flags are broadcast with the code so the
     * receiver can tell the formats apart.
     */
    public static boolean parseCustomerQrCode(String searchInput) {
        boolean recognized = false;

        boolean isIConnectQrCode = searchInput.startsWith(CUSTOMER_QR_CODE_START) && searchInput.endsWith(CUSTOMER_QR_CODE_END);
        boolean isPunchhQrCode = (DBLoyaltyProgram.isPunchh() && searchInput.matches(PUNCHH_SINGLE_SCAN_CODE)) ||
                searchInput.matches(PUNCHH_USER_QR_CODE);
        boolean isThanxQrCode = DBLoyaltyProgram.isThanx() && searchInput.matches(THANX_SCAN_CODE);

        if (isPunchhQrCode || isThanxQrCode || isIConnectQrCode) {
            IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("customerQrCode", searchInput)
                    .putUserInfo("isPunchhQrCode", isPunchhQrCode)
                    .putUserInfo("isThanxQrCode", isThanxQrCode)
                    .broadcast();
            recognized = true;
        }

        return recognized;
    }

    /**
     * The checks run in a fixed order. Campaign codes and customer QR codes are consumed before
     * any product search, and coupons are only tried after no product matched.
     */
    private void processSearchInput(String text, boolean isScannerInput) {
        text = text.trim();
        if (text.length() == 0) {
            return;
        }

        if (parseMarketingCampaignBarcode(text)) {
            mSearchEditText.setText("");
            return;
        }

        if (parseCustomerQrCode(text)) {
            mSearchEditText.setText("");
            return;
        }

        Pair<String, Double> resultPair = parseSearchString(text);
        String barcode = resultPair.first;
        Double price = resultPair.second;

        // An embedded price forces exact-code matching even for typed input.
        boolean hasPrice = price != null && !price.isNaN();
        if (hasPrice) {
            isScannerInput = true;
        }

        // Exact matching uses sku or productCode, plus purchasingSku when a price is embedded; the
        // argument count (3 or 2) matches the placeholders.
        String searchCondition = String.format("(sku = ?%s OR productCode = ?)", hasPrice ? " OR purchasingSku = ?" : "");
        String[] args = new String[hasPrice ? 3 : 2];
        args[0] = barcode;
        args[1] = barcode;
        if (hasPrice) {
            args[2] = barcode;
        }

        // Typed input matches names containing the text or skus starting with it. hasPrice is
        // false here, so args has exactly the two slots needed.
        if (!isScannerInput) {
            searchCondition = "(name LIKE ? OR sku LIKE ?)";
            args[0] = "%" + barcode + "%";
            args[1] = barcode + "%";
        }

        List<? extends SearchResultItem> items;
        // Price-embedded codes search product services with combinations; anything else searches
        // menu products.
        if (hasPrice) {
            items = DBProductService.searchProductsWithCombinations(searchCondition, args);
        } else {
            items = DBMenuProduct.searchMenuProductItems(searchCondition, args);
        }

        ArrayList<SearchResultItem> result = new ArrayList<>();

        if (items != null) {
            for (SearchResultItem item : items) {
                DBMenu menu = item.getMenu();
                // Items whose menu is unavailable are dropped; items without a menu are kept.
                if (menu != null && !menu.isMenuAvailable()) {
                    continue;
                }
                result.add(item);
            }
        }

        items = result;

        boolean itemsNotFound = items.size() == 0;

        // Coupon codes are only tried when no product matched, so product codes take priority.
        if (itemsNotFound && parseDiscountBarcode(text)) {
            mSearchEditText.setText("");
            return;
        }

        // This branch runs for exactly one match that came from a scanner or carried a price.
        if (!itemsNotFound && items.size() <= 1 && isScannerInput) {
            DBProductService product = null;

            SearchResultItem foundItem = items.get(0);
            if (foundItem instanceof DBProductService.SearchItem) {
                DBProductService.SearchItem searchItem = (DBProductService.SearchItem) foundItem;
                product = DBProductService.createFromSearchItem(searchItem);
            } else if (foundItem instanceof DBMenuProduct.MenuProductItem) {
                DBMenuProduct.MenuProductItem menuProductItem = (DBMenuProduct.MenuProductItem) foundItem;
                product = DBProductService.createFromMenuProductItem(menuProductItem);
            }

            addProductToOrder(product, price, barcode);
        } else {
            if (itemsNotFound) {
                // After the shake and error sound, dismissing the dialog clears the field and
                // refocuses it.
                mSearchEditText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
                AudioManager.scanError();

                String message = String.format("Item with code '%s' not found", barcode);
                AlertDialog dialog = ICAlertDialog.error(message);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        clearSearch();
                        focusOnSearch();
                    }
                });
            } else {
                // Several matches, or a single match from typed text, are shown for the user to
                // choose.
                showSearchResultsPopUp(items, barcode);
            }
        }
    }

    /**
     * A price is attached only when it is non-null and not NaN; picks made in the popup pass null.
     * scannedProductData carries the item-code part for price-embedded codes.
     */
    private void addProductToOrder(DBProductService product, Double price, String scannedProductData) {
        if (product == null) {
            return;
        }

        Intent intent = new Intent(SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST);
        intent.putExtra(SCANNED_PRODUCT_ITEM_ID, product.id);
        intent.putExtra(SCANNED_PRODUCT_DATA, scannedProductData);

        if (product.menuProduct != null) {
            intent.putExtra(SCANNED_PRODUCT_MENU_ITEM_ID, product.menuProduct.id);
        }

        if (price != null) {
            if (!price.isNaN()) {
                intent.putExtra(SCANNED_PRODUCT_ITEM_PRICE, price);
            }
        }

        BroadcastManager.sendBroadcast(intent);

        clearSearch();

        // Focus returns 300 ms after the request is broadcast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                focusOnSearch();
            }
        }, 300L);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter key-up anywhere in this view processes the current text as scanner input, and
        // returns false without passing the event to the superclass.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String text = mSearchEditText.getText().toString();
            processSearchInput(text, true);
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    private void receivedEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done takes the same path as the Search button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            mSearchButton.callOnClick();
        }
    }

    private void showSearchResultsPopUp(List<? extends SearchResultItem> searchResults, final String scannedProductData) {
        // Ignores null results or a popup that is already open.
        if (searchResults == null || mSearchResultsPopup != null) {
            return;
        }

        FragmentManager fragmentManager = ActivityManagerBase.getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        mSearchResultsPopup = new SearchResultsPopupFragment();
        int location[] = new int[2];
        mSearchEditText.getLocationOnScreen(location);
        mSearchResultsPopup.setAnchorLocation(location);
        mSearchResultsPopup.setSearchResultItems(searchResults);
        mSearchResultsPopup.setCancelable(true);
        mSearchResultsPopup.enableDismissButton(false);
        mSearchResultsPopup.setListener(new SearchResultsPopupFragment.EventListener() {
            @Override
            public void onProductServiceSelected(DBProductService product) {
                addProductToOrder(product, null, scannedProductData);
            }

            @Override
            public void onDialogDismissed() {
                // Resetting the field allows later searches to open a new popup.
                mSearchResultsPopup = null;
                clearSearch();
            }
        });

        mSearchResultsPopup.show(fragmentManager, "searchResultsPopup");
    }

    private void initializeKeyEventScanner() {
        // A hardware scanner is only used when a device descriptor has been saved.
        String deviceDescriptor = Settings.getString("KES_DEVICE_DESCRIPTOR_KEY");
        mScanner = deviceDescriptor != null ? new KeyEventScanner(deviceDescriptor) : null;
        if (mScanner != null) {
            mScanner.setListener(this);
        }
    }

    public void onScannedStringReceived(String input) {
        processSearchInput(input, true);
    }

    /**
     * Returns the code to search for and the embedded price, or the input unchanged with a null
     * price when it is not a recognised price-embedded barcode.
     */
    public static Pair<String, Double> parseSearchString(String barcode) {
        Pair<String, Double> result;
        Double price = null;
        String body = barcode;

        // Price-embedded barcodes carry the item code and the price in cents.
        String prefix = LocalizationManager.getNumericString(barcode);
        if (!TextUtils.isEmpty(prefix)) {
            // UPC-A price-embedded barcodes start with "2", EAN-13 ones with "02" or "20".
            boolean isUpcBarcode = prefix.startsWith("2") && (prefix.length() == DEFAULT_UPC_A_PATTERN.length());
            boolean isEan13Barcode = (prefix.startsWith("02") || prefix.startsWith("20")) &&
                    (prefix.length() == DEFAULT_EAN_13_PATTERN.length());

            if (isUpcBarcode || isEan13Barcode) {
                String defaultPattern = isEan13Barcode ? DEFAULT_EAN_13_PATTERN : DEFAULT_UPC_A_PATTERN;
                String pattern = Settings.getString("PRICE_EMBEDDED_BARCODE_PATTERN", defaultPattern);

                // A stored pattern shorter than the UPC-A default falls back to the default for
                // the detected type.
                if (pattern.length() < DEFAULT_UPC_A_PATTERN.length()) {
                    pattern = defaultPattern;
                }

                int nonSignificantDigits = 1;
                // Leading digits skipped before the item code: 1 for UPC-A, 2 for EAN-13.
                int extraShift = isEan13Barcode ? (nonSignificantDigits + 1) : nonSignificantDigits;
                int skuLength = pattern.length() - pattern.replaceAll("C", "").length();
                boolean hasCheckSum = pattern.contains("V");
                int worthLength = pattern.length() - pattern.replaceAll("P", "").length();

                // With the default EAN-13 pattern there are 4 C letters, a V and 5 P letters, so
                // priceStart is 2+4+1=7. For "0212349012995" the price digits are "01299", giving
                // 12.99, and the code is "1234".
                int priceStart = extraShift + skuLength + (hasCheckSum ? 1 : 0);

                try {
                    // A pattern that does not fit the digits makes substring or parseInt throw;
                    // the error is caught and the price stays null.
                    String worth =  prefix.substring(priceStart, priceStart + worthLength);
                    price = Integer.parseInt(worth) / 100.0;
                    price = Money.roundToCents(price);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (price != null && !price.isNaN()) {
                    // The search code becomes the item-code digits only when a price was parsed.
                    barcode = prefix.substring(extraShift, extraShift + skuLength);
                }
            }
        }

        result = new Pair<>(barcode, price);
        return result;
    }
}
