/*
 * Models a receipt printer with its saved settings and runs its print work. A brand subclass is
 * built by discovery or restore. setPrinterId or restoreSavedProperties then merges in the user's
 * PrinterProperties from the printer's DBPinPadDevice row, keeping the discovered name, address
 * and recovery data, and saveDeviceProperties writes them back as JSON. Each print call wraps a
 * new DBPrintTask in a subclass PrintJob, sets its kind and submits it to a single-thread
 * executor, so jobs run one at a time in submission order. close shuts that executor down, and the
 * next print builds a fresh one.
 */
package com.velmeren.Devices.Printer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Devices.DeviceType;
import com.velmeren.Devices.Epson.EpsonPrinter;
import com.velmeren.Devices.Seiko.SeikoPrinter;
import com.velmeren.Devices.Star.StarPrinter;
import com.velmeren.Devices.T625.ICRPrinter;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A receipt printer found by discovery or restored from its saved properties. The user's choices
 * (modes, widths, categories, drawer) live in PrinterProperties, saved per printer id; jobs run
 * one at a time on the printer's own queue.
 */
public abstract class Printer implements Cloneable {

    /**
     * Settings key that holds the device id of the default printer; updateDefaultPrinter writes it
     * and isDefaultPrinter compares against it.
     */
    public static final String DEFAULT_PRINTER_ID_KEY = "SETTINGS_DEFAULT_PRINTER_ID_KEY";
    public static final String PRINTER_CONNECTION_STATUS_CHANGED = "PRINTER_CONNECTION_STATUS_CHANGED";
    /**
     * Settings string set of the brands chosen for discovery; a null set means the choice was
     * never made, which isRegisteredPrintTypes tells apart from an empty one.
     */
    private static final String DISCOVERY_PRINTER_TYPES_KEY = "DISCOVERY_PRINTER_TYPES_KEY";
    /**
     * Used by getPrintableWidth when no width is saved and the subclass keeps
     * getDefaultPrintableWidth.
     */
    private static final int DEFAULT_PRINTABLE_WIDTH = 576;
    /**
     * Returned by getReceiptPrintingTimeMillis while usesReceiptPrintingTime is true, which is the
     * default; otherwise it returns 0.
     */
    private static final long DEFAULT_RECEIPT_PRINTING_TIME_MILLIS = 2000;
    /**
     * Returned only when a subclass turns usesInitPrintingTime on; the base returns 0.
     */
    protected static final long DEFAULT_INIT_PRINTING_TIME_MILLIS = 500;

    /**
     * Ordinals are stored in the device row by saveDeviceProperties and mapped back by fromId, so
     * reordering or inserting constants changes which brand a saved printer becomes.
     */
    public enum Type {
        Epson,
        Star,
        Seiko,
        ICR,
        System,
        XPrinter;

        // Brands whose printers can be rebuilt from saved properties without a discovery.
        public static List<Integer> getRestoreSupported() {
            // Gives ordinals because saved rows hold the type as an int; the two entries match the
            // brands restoreInstance handles.
            return Arrays.asList(Epson.ordinal(), Star.ordinal());
        }

        public static Type fromId(Integer id) {
            // Null, negative or out-of-range ids give null; for example 1 gives Star and 6 gives
            // null, since there are six constants.
            return id != null && id >= 0 && id < values().length ? values()[id] : null;
        }

        /**
         * System and XPrinter fall through the switch and get null, so callers must expect no
         * handler.
         */
        public PrinterDiscoveryHandler createDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener listener) {
            switch (this) {
                case Epson:
                    return EpsonPrinter.getDiscoveryHandler(context, listener);
                case Star:
                    return StarPrinter.getDiscoveryHandler(context, listener);
                case Seiko:
                    return SeikoPrinter.getDiscoveryHandler(context, listener);
                case ICR:
                    return ICRPrinter.getDiscoveryHandler(context, listener);
            }
            return null;
        }

        /**
         * Only Epson and Star are rebuilt; every other brand returns null, in line with
         * getRestoreSupported.
         */
        public Printer restoreInstance(Context context, PrinterProperties properties) {
            switch (this) {
                case Epson:
                    return EpsonPrinter.restoreInstance(context, properties);
                case Star:
                    return StarPrinter.restoreInstance(context, properties);
            }
            return null;
        }
    }

    public enum Status {
        Normal(R.string.printer_status_message_normal),
        ConnectFailed(R.string.printer_status_message_connect_failed),
        Disconnected(R.string.printer_status_message_disconnected),
        CoverOpen(R.string.printer_status_message_cover_open),
        PaperEmpty(R.string.printer_status_message_paper_empty),
        WaitRemoval(R.string.printer_status_message_wait_removal),
        CutterError(R.string.printer_status_message_cutter_error),
        Unknown(R.string.printer_status_message_unknown);

        private final int mMessageResId;

        Status(int messageResId) {
            mMessageResId = messageResId;
        }

        /**
         * Resolved when called, so the text follows the current localization, not the one in
         * effect when the status was stored.
         */
        public String getMessage() {
            return LocalizationManager.getString(mMessageResId);
        }
    }

    public enum InterfaceType {
        USB("{fa-usb}"),
        LAN("{fa-sitemap}"),
        Bluetooth("{fa-bluetooth-b}"),
        BuiltIn("{fa-print}");

        private final String mIcon;

        InterfaceType(String icon) {
            mIcon = icon;
        }

        public String getIcon() {
            return mIcon;
        }

        // "TCP:", "BT:" and "USB:" prefixes as the SDKs write them; a bare device path is USB.
        public static InterfaceType fromAddress(String address) {
            // A null address becomes an empty string and ends as USB. Upper-casing lets lower-case
            // prefixes such as "tcp:" match as well.
            String upper = address != null ? address.toUpperCase() : "";
            // Besides the prefix, an address that starts with four dot-separated digit groups
            // counts as LAN even without "TCP:".
            if (upper.startsWith("TCP:") || upper.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+.*")) {
                return LAN;
            }
            if (upper.startsWith("BT:")) {
                return Bluetooth;
            }
            // Anything not matched above lands here, including empty addresses, so BuiltIn is
            // never returned by this method.
            return USB;
        }
    }

    public enum CashDrawerOption {
        None,
        Drawer1,
        Drawer2
    }

    public enum KitchenReceiptLayoutOption {
        Default,
        SingleItemLabel,
        OrderBarcode
    }

    public enum KitchenCompactModifiersOption {
        Default,
        Compact,
        UltraCompact
    }

    public enum SummaryPrintType {
        Tags,
        Items
    }

    public enum TypeFace {
        Normal(Typeface.NORMAL),
        Bold(Typeface.BOLD);

        private final int mType;

        TypeFace(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * What the user set on a printer, plus the vendor data a printer is rebuilt from. Saved as
     * JSON in the printer's DBPinPadDevice row.
     */
    public static class PrinterProperties {
        public String name;
        public String address;
        public String location;
        /**
         * Gson builds this class through its no-argument constructor, so these initial values
         * stand in for any key missing from older saved JSON.
         */
        public boolean enabled = true;
        public boolean posPrinter = true;
        public boolean kitchenPrinter = false;
        public boolean qrPrinter = false;
        public boolean summaryPrinter = false;
        public boolean kitchenTextMode = false;
        public boolean displayBundleName = true;
        public boolean itemGroupingEnabled = false;
        public boolean lineItemGroupingEnabled = false;
        public boolean printQueueEnabled = false;
        /**
         * Boxed so that null can mean "not set"; getPrintableWidth then falls back to the subclass
         * default.
         */
        public Integer printableWidth;
        public double textSizeMultiplier = 1.0;
        public int labelFontSize = 0;
        public int qrFontSize = 0;
        public CashDrawerOption cashDrawerOption = CashDrawerOption.Drawer1;
        public KitchenReceiptLayoutOption kitchenReceiptLayoutOption = KitchenReceiptLayoutOption.Default;
        public KitchenCompactModifiersOption compactModifiersOption = KitchenCompactModifiersOption.Default;
        public SummaryPrintType summaryPrintType = SummaryPrintType.Tags;
        public List<String> categories;
        /**
         * Order type and source ids are kept as strings; isOrderTypePrintable and
         * isOrderSourcePrintable compare them with the id's toString.
         */
        public List<String> orderTypes;
        public List<String> orderSources;
        public List<String> selectedTags;
        /**
         * A vendor object kept as its class name plus JSON, so a printer can be rebuilt later
         * without a discovery.
         */
        public String recoveryClass;
        public String recoveryData;

        public void setRecoveryData(Object data) {
            // The class name is stored alongside the JSON so that getRecoveryData can refuse to
            // parse it as a different type.
            recoveryClass = data != null ? data.getClass().getName() : null;
            recoveryData = data != null ? new Gson().toJson(data) : null;
        }

        public <T> T getRecoveryData(Class<T> dataClass) {
            // Returns null when nothing is saved or when the requested class is not the one that
            // was stored.
            if (recoveryData == null || !dataClass.getName().equals(recoveryClass)) {
                return null;
            }
            return new Gson().fromJson(recoveryData, dataClass);
        }

        PrinterProperties copy() {
            // The JSON round trip makes a deep copy, so the lists in the copy are not shared with
            // the original.
            return new Gson().fromJson(new Gson().toJson(this), PrinterProperties.class);
        }
    }

    public static class PrintJobFailedException extends Exception {
        public PrintJobFailedException(String message) {
            this(message, -1);
        }

        public PrintJobFailedException(String message, int errorCode) {
            super(message);
        }

        /**
         * The message is looked up from the string resource when the exception is built.
         */
        public PrintJobFailedException(int messageResId) {
            this(LocalizationManager.getString(messageResId));
        }
    }

    private final Context mContext;
    /**
     * The bare id from the subclass; getDeviceId prefixes it with this device's id until
     * setPrinterId supplies a full id.
     */
    private final String mDefaultId;
    private final String mDefaultName;
    /**
     * Null until setPrinterId runs; once set, it is used exactly as given, without the device
     * prefix.
     */
    private String mPrinterId;
    /**
     * Kept only in memory; it is not part of PrinterProperties, so it is not saved.
     */
    private String mDisplayAddress;
    private PrinterProperties mProperties = new PrinterProperties();
    private boolean mIsConnected = false;
    /**
     * Created lazily by getPrintQueue and reset by close, both under this object's lock.
     */
    private ExecutorService mPrintQueue;

    protected Printer(Context context, String defaultId, String defaultName) {
        mContext = context;
        mDefaultId = defaultId;
        mDefaultName = defaultName;
        // Name and address start from the default name and an empty string, so
        // restoreSavedProperties has discovered values to keep.
        mProperties.name = defaultName;
        mProperties.address = "";
    }

    public abstract Type getType();

    public abstract PrintJob createPrintJob(DBPrintTask task);

    protected abstract Integer getVendorId();

    public Context getContext() {
        return mContext;
    }

    public PrinterProperties getProperties() {
        return mProperties;
    }

    public String getBrandName() {
        return getType().name();
    }

    // Printer ids are prefixed with this device's id, so saved printers stay per device.
    public String getExtendedDeviceId(String deviceId) {
        // For example, device id "A" and printer id "B" give "A:B".
        return String.format("%s:%s", ICDevice.getDeviceId(), deviceId);
    }

    public String getDeviceId() {
        return mPrinterId != null ? mPrinterId : getExtendedDeviceId(mDefaultId);
    }

    public String getPrinterId() {
        return getDeviceId();
    }

    protected void setPrinterId(String printerId) {
        mPrinterId = printerId;
        // Saved properties are reloaded at once under the new id, replacing any settings made
        // before the call.
        restoreSavedProperties();
    }

    protected boolean restoreSavedProperties() {
        return restoreSavedProperties(getDeviceId());
    }

    // The saved name and address are the discovered ones; only the user's choices are restored.
    protected boolean restoreSavedProperties(String printerId) {
        DBPinPadDevice device = DBPinPadDevice.getDeviceWithId(printerId, DeviceType.Printer);
        if (device == null || TextUtils.isEmpty(device.deviceProperties)) {
            return false;
        }
        PrinterProperties saved = new Gson().fromJson(device.deviceProperties, PrinterProperties.class);
        if (saved == null) {
            return false;
        }
        // The saved name and address are overwritten with the current ones, so a printer found at
        // a new address keeps that address with its old settings.
        saved.name = mProperties.name;
        saved.address = mProperties.address;
        // Recovery data from this session replaces the saved copy only when present; otherwise the
        // saved copy survives.
        if (mProperties.recoveryData != null) {
            saved.recoveryClass = mProperties.recoveryClass;
            saved.recoveryData = mProperties.recoveryData;
        }
        // The whole object is swapped out, so a PrinterProperties reference taken earlier through
        // getProperties no longer reflects this printer.
        mProperties = saved;
        return true;
    }

    public void saveDeviceProperties() {
        // Stores the type's ordinal with the JSON, which is what Type.fromId later reads back.
        DBPinPadDevice.saveDevice(DeviceType.Printer, getDeviceId(), getName(), getAddress(), null,
                new Gson().toJson(mProperties), getType().ordinal());
    }

    public String getName() {
        return mProperties.name;
    }

    public void setName(String name) {
        // A null or empty name falls back to the name the subclass gave at construction.
        mProperties.name = TextUtils.isEmpty(name) ? mDefaultName : name;
    }

    public String getNameWithLocation() {
        // For example, name "Bar" with location "Back" gives "Bar (Back)"; with no location it
        // gives just "Bar".
        return TextUtils.isEmpty(getLocation()) ? getName() : String.format("%s (%s)", getName(), getLocation());
    }

    public String getAddress() {
        return mProperties.address;
    }

    public void setAddress(String address) {
        // Null is stored as an empty string, so getAddress and fromAddress never see null from
        // here.
        mProperties.address = address != null ? address : "";
    }

    public String getDisplayAddress() {
        // The display address is shown when set; otherwise the real address is shown.
        return TextUtils.isEmpty(mDisplayAddress) ? getAddress() : mDisplayAddress;
    }

    public void setDisplayAddress(String displayAddress) {
        mDisplayAddress = displayAddress;
    }

    public InterfaceType getInterfaceType() {
        return InterfaceType.fromAddress(getAddress());
    }

    public String getLocation() {
        return mProperties.location;
    }

    public void setLocation(String location) {
        mProperties.location = location;
    }

    public boolean isEnabled() {
        return mProperties.enabled;
    }

    public void setEnabled(boolean enabled) {
        mProperties.enabled = enabled;
    }

    public boolean isPosPrinter() {
        return mProperties.posPrinter;
    }

    public void setPosPrinter(boolean posPrinter) {
        mProperties.posPrinter = posPrinter;
    }

    public boolean isKitchenPrinter() {
        return mProperties.kitchenPrinter;
    }

    public void setKitchenPrinter(boolean kitchenPrinter) {
        mProperties.kitchenPrinter = kitchenPrinter;
    }

    public boolean isQRPrinter() {
        return mProperties.qrPrinter;
    }

    public void setQRPrinter(boolean qrPrinter) {
        mProperties.qrPrinter = qrPrinter;
    }

    public boolean isSummaryReceiptPrinter() {
        return mProperties.summaryPrinter;
    }

    public void setSummaryPrinter(boolean summaryPrinter) {
        mProperties.summaryPrinter = summaryPrinter;
    }

    public SummaryPrintType getSummaryReceiptPrintType() {
        return mProperties.summaryPrintType;
    }

    public void setSummaryPrintType(SummaryPrintType summaryPrintType) {
        mProperties.summaryPrintType = summaryPrintType;
    }

    public List<SummaryPrintType> getAvailableSummaryPrintTypeOptions() {
        return Arrays.asList(SummaryPrintType.values());
    }

    // Tag summaries group the items under each tag; item summaries list them one by one.
    public boolean isSummaryGroupingEnabled() {
        return mProperties.summaryPrintType == SummaryPrintType.Tags;
    }

    public List<String> getSelectedTags() {
        return mProperties.selectedTags;
    }

    public void setAvailableItemTags(List<String> tags) {
        mProperties.selectedTags = tags;
    }

    // Null means every category.
    public List<String> getCategories() {
        return mProperties.categories;
    }

    public void setCategories(List<String> categories) {
        mProperties.categories = categories;
    }

    public List<String> getOrderTypes() {
        return mProperties.orderTypes;
    }

    public void setOrderTypes(List<String> orderTypes) {
        mProperties.orderTypes = orderTypes;
    }

    public List<String> getDisplayOrderSources() {
        return mProperties.orderSources;
    }

    public void setOrderSources(List<String> orderSources) {
        mProperties.orderSources = orderSources;
    }

    // Null lists accept everything, and so does an order without a type or source.
    public boolean isOrderTypePrintable(Integer orderTypeId) {
        // For example, with orderTypes ["1","3"], id 3 passes, id 2 does not, and a null id
        // passes.
        return mProperties.orderTypes == null || orderTypeId == null || mProperties.orderTypes.contains(orderTypeId.toString());
    }

    public boolean isOrderSourcePrintable(Integer orderSourceId) {
        return mProperties.orderSources == null || orderSourceId == null || mProperties.orderSources.contains(orderSourceId.toString());
    }

    public boolean isKitchenTextMode() {
        // The saved flag counts only when the subclass supports the mode; the base says it does
        // not, so a saved true is ignored there.
        return mProperties.kitchenTextMode && isKitchenTextModeSupported();
    }

    public void setKitchenTextMode(boolean kitchenTextMode) {
        mProperties.kitchenTextMode = kitchenTextMode;
    }

    public boolean isKitchenTextModeSupported() {
        return false;
    }

    public boolean isLineModeSupported() {
        return false;
    }

    public Boolean isImpactPrinter() {
        return false;
    }

    public Boolean isLabelPrinter() {
        return false;
    }

    public boolean shouldDisplayBundleName() {
        return mProperties.displayBundleName;
    }

    public void setDisplayBundleName(boolean displayBundleName) {
        mProperties.displayBundleName = displayBundleName;
    }

    public boolean isItemGroupingEnabled() {
        return mProperties.itemGroupingEnabled;
    }

    public void setItemGroupingEnabled(boolean itemGroupingEnabled) {
        mProperties.itemGroupingEnabled = itemGroupingEnabled;
    }

    public boolean isLineItemGroupingEnabled() {
        return mProperties.lineItemGroupingEnabled;
    }

    public void setLineItemGroupingEnabled(boolean lineItemGroupingEnabled) {
        mProperties.lineItemGroupingEnabled = lineItemGroupingEnabled;
    }

    public boolean isPrintQueueSupported() {
        return true;
    }

    public boolean isPrintQueueEnabled() {
        // All three must hold: the user's flag, the subclass's support and the task manager being
        // enabled.
        return mProperties.printQueueEnabled && isPrintQueueSupported() && PrinterTaskManager.isEnabled();
    }

    public void setPrintQueueEnabled(boolean printQueueEnabled) {
        mProperties.printQueueEnabled = printQueueEnabled;
    }

    protected Integer getDefaultPrintableWidth() {
        return DEFAULT_PRINTABLE_WIDTH;
    }

    public int getPrintableWidth() {
        return mProperties.printableWidth != null ? mProperties.printableWidth : getDefaultPrintableWidth();
    }

    public void setPrintableWidth(int printableWidth) {
        mProperties.printableWidth = printableWidth;
    }

    public double getTextSizeMultiplier() {
        return mProperties.textSizeMultiplier;
    }

    public void setTextSizeMultiplier(double textSizeMultiplier) {
        mProperties.textSizeMultiplier = textSizeMultiplier;
    }

    public TypeFace getTypeFace() {
        // Impact printers get bold text; all others get normal text.
        return isImpactPrinter() ? TypeFace.Bold : TypeFace.Normal;
    }

    public int getLabelFontSize() {
        return mProperties.labelFontSize;
    }

    public void setLabelFontSize(int labelFontSize) {
        mProperties.labelFontSize = labelFontSize;
    }

    public int getQRFontSize() {
        return mProperties.qrFontSize;
    }

    public void setQRFontSize(int qrFontSize) {
        mProperties.qrFontSize = qrFontSize;
    }

    public CashDrawerOption getCashDrawerOption() {
        return mProperties.cashDrawerOption;
    }

    public void setCashDrawerOption(CashDrawerOption cashDrawerOption) {
        mProperties.cashDrawerOption = cashDrawerOption;
    }

    public List<CashDrawerOption> getAvailableCashDrawerOptions() {
        return Arrays.asList(CashDrawerOption.values());
    }

    public KitchenReceiptLayoutOption getKitchenReceiptLayoutOption() {
        return mProperties.kitchenReceiptLayoutOption;
    }

    public void setKitchenReceiptLayoutOption(KitchenReceiptLayoutOption option) {
        mProperties.kitchenReceiptLayoutOption = option;
    }

    public List<KitchenReceiptLayoutOption> getAvailableKitchenReceiptLayoutOptions() {
        return Arrays.asList(KitchenReceiptLayoutOption.values());
    }

    public KitchenCompactModifiersOption getCompactModifiersOption() {
        return mProperties.compactModifiersOption;
    }

    public void setCompactModifiersOption(KitchenCompactModifiersOption option) {
        mProperties.compactModifiersOption = option;
    }

    public List<KitchenCompactModifiersOption> getAvailableCompactModifiersOptions() {
        return Arrays.asList(KitchenCompactModifiersOption.values());
    }

    public Boolean isDefaultPrinter() {
        // Compares the full device id, prefix included, against the saved default.
        return getDeviceId().equals(Settings.getString(DEFAULT_PRINTER_ID_KEY));
    }

    // Only a POS printer can be the default one; clearing the flag clears the saved id.
    public static void updateDefaultPrinter(boolean isDefault, Printer printer) {
        // For example, asking to make a kitchen-only printer the default falls to the else branch
        // and clears the key only if that printer was already the default.
        if (isDefault && printer.isPosPrinter()) {
            Settings.putString(DEFAULT_PRINTER_ID_KEY, printer.getDeviceId());
        } else if (printer.isDefaultPrinter()) {
            Settings.removeKey(DEFAULT_PRINTER_ID_KEY);
        }
    }

    // The printer brands the user chose to look for (DiscoveryPrinterSettingsDialog).
    public static Set<String> getRegisteredPrintTypes() {
        return Settings.getStringSet(DISCOVERY_PRINTER_TYPES_KEY, null);
    }

    public static boolean isRegisteredPrintTypes() {
        // True even for an empty set; canSearchAnyPrinter also needs at least one brand in it.
        return getRegisteredPrintTypes() != null;
    }

    public static boolean canSearchAnyPrinter() {
        Set<String> types = getRegisteredPrintTypes();
        return types != null && !types.isEmpty();
    }

    public static UsbDevice findUsbDevice(int vendorId, int productId) {
        // Uses the application context, so it works without this printer's own context.
        UsbManager usbManager = (UsbManager) ActivityManagerBase.getApplicationContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // The first device whose vendor and product ids both match wins.
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    protected List<Integer> getProductIds() {
        return Collections.emptyList();
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    // Called by DeviceManager once the printer is in its list; subclasses open their SDK here.
    protected synchronized void onPrinterReady() {
        mIsConnected = true;
        logMessage("Printer ready");
        BroadcastManager.sendBroadcast(new Intent(PRINTER_CONNECTION_STATUS_CHANGED));
    }

    protected synchronized void onPrinterClosed() {
        mIsConnected = false;
        logMessage("Printer closed");
        BroadcastManager.sendBroadcast(new Intent(PRINTER_CONNECTION_STATUS_CHANGED));
    }

    public void open() {
        // The base printer counts as ready at once; brands that must connect first override this.
        onPrinterReady();
    }

    public void close() {
        // The queue is shut down under the lock so that getPrintQueue cannot hand out the old
        // executor at the same moment. shutdownNow interrupts the running job and drops the
        // waiting ones.
        synchronized (this) {
            if (mPrintQueue != null) {
                mPrintQueue.shutdownNow();
                mPrintQueue = null;
            }
        }
        onPrinterClosed();
    }

    public boolean usesReceiptPrintingTime() {
        return true;
    }

    public long getReceiptPrintingTimeMillis() {
        return usesReceiptPrintingTime() ? DEFAULT_RECEIPT_PRINTING_TIME_MILLIS : 0;
    }

    public boolean usesInitPrintingTime() {
        return false;
    }

    public long getInitPrintingTimeMillis() {
        return usesInitPrintingTime() ? DEFAULT_INIT_PRINTING_TIME_MILLIS : 0;
    }

    public Status getStatusByCode(int errorCode) {
        // Only code 0 maps to Normal; every other code becomes Unknown unless a subclass maps it.
        return errorCode == 0 ? Status.Normal : Status.Unknown;
    }

    // Printers that cannot ask the device for its state report it as ready.
    public void checkStatus(Callback<Object> callback) {
        callback.onSuccess(null);
    }

    protected synchronized ExecutorService getPrintQueue() {
        // A shut-down executor is replaced, so printing after close() works again.
        if (mPrintQueue == null || mPrintQueue.isShutdown()) {
            // One core and one maximum thread with an unbounded queue: jobs run strictly one after
            // another in submission order, and none are rejected for lack of room.
            mPrintQueue = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        }
        return mPrintQueue;
    }

    synchronized void abortQueuedJobs() {
        ExecutorService queue = getPrintQueue();
        // Clearing removes only waiting jobs; the running one continues. The removed jobs never
        // run, so their error and success callbacks are never called.
        if (queue instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) queue).getQueue().clear();
        }
    }

    private void enqueue(PrintJob job) {
        getPrintQueue().execute(job);
    }

    public void printReceipt(ReceiptBuilder receiptBuilder) {
        // The task is created before the job and handed to the subclass, which builds a job tied
        // to it.
        PrintJob job = createPrintJob(PrinterTaskManager.createTask(this, null));
        job.setReceiptBuilder(receiptBuilder);
        enqueue(job);
    }

    public void printImage(Bitmap image, boolean openDrawer) {
        printImage(null, image, openDrawer);
    }

    public void printImage(Long orderReference, Bitmap image, boolean openDrawer) {
        // A null image is logged and dropped before any task is created.
        if (image == null) {
            logMessage("Nothing to print");
            return;
        }
        PrintJob job = createPrintJob(PrinterTaskManager.createTask(this, orderReference));
        job.setImage(orderReference, image, openDrawer);
        enqueue(job);
    }

    public void openCashDrawer() {
        // With no drawer configured, nothing is queued and no task is created.
        if (getCashDrawerOption() == CashDrawerOption.None) {
            logMessage("No cash drawer");
            return;
        }
        PrintJob job = createPrintJob(PrinterTaskManager.createTask(this, null));
        job.setDrawerPulse();
        enqueue(job);
    }

    @Override
    public Printer clone() {
        try {
            // The shallow clone shares the context and the print queue reference; only the
            // properties are deep-copied, so settings edited on the copy leave the original
            // unchanged.
            Printer printer = (Printer) super.clone();
            printer.mProperties = mProperties.copy();
            return printer;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; it is wrapped so that clone()
            // needs no checked exception.
            throw new RuntimeException(e);
        }
    }

    protected void logMessage(String message) {
        LogManager.logWithPrefix("Printer Log", "%s [printer=%s, address=%s]", message, getName(), getAddress());
    }

    protected void logError(Exception e, String message) {
        LogManager.logWithPrefix("Printer Log", e, String.format("%s [printer=%s]", message, getName()));
    }

    @Override
    public boolean equals(Object obj) {
        // Two printers are equal when they have the same brand and the same device id; hashCode
        // uses only the id, which stays consistent with this.
        return obj instanceof Printer && getType() == ((Printer) obj).getType()
                && getDeviceId().equals(((Printer) obj).getDeviceId());
    }

    @Override
    public int hashCode() {
        return getDeviceId().hashCode();
    }

    @Override
    public String toString() {
        // For example, "Epson Bar (TCP:...)": the brand name, the printer name, then the address.
        return String.format("%s %s (%s)", getBrandName(), getName(), getAddress());
    }
}
