package com.velmeren.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.view.InputDevice;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterDiscoveryHandler;
import com.velmeren.Devices.Printer.SystemPrinter;
import com.velmeren.Devices.SumUp.SumupPaymentDevice;
import com.velmeren.Devices.XPrinter.FranposPrinter;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The devices the app drives: the printers (restored from their saved settings, found by
 * discovery or added by address), the card terminal the company's card provider selects, and the
 * customer-facing presentation display. Also where analytics events and assertions are recorded.
 */
public class DeviceManager {

    public enum AssertionType {
        OrderEditingNotAllowed
    }

    /** A customer-facing pole display; none is driven by this build. */
    public interface CfdManager {
        void displayOrderInfo(DBOrder order);

        void displayItemInfo(DBOrder order);

        void displayBalance(double paidAmount, double restToPay);

        void clear();
    }

    private static final String ANALYTICS_LOG_PREFIX = "Analytics";
    public static final String MANUALLY_ADDED_PRINTER_KEY_PREFIX = "MANUALLY_ADDED_PRINTER_";
    private static final String EXTERNAL_DISPLAY_ENABLED_KEY = "EXTERNAL_DISPLAY_ENABLED_KEY";

    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    private static final List<Printer> sPrinters = new ArrayList<>();
    private static final List<PrinterDiscoveryHandler> sDiscoveryHandlers = new ArrayList<>();
    private static volatile PrinterDiscoveryHandler.DiscoveryListener sDiscoveryListener;
    private static PaymentDevice sPaymentDevice;
    private static DBCompany.MerchantType sPaymentDeviceType;
    private static SystemPrinter sSystemPrinter;
    private static PresentationHelper sPresentationHelper;
    private static boolean sIsInForeground = false;
    private static boolean sIsExternalDisplayIdle = false;
    private static boolean sIsCardReadingPending = false;

    public static void setup(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        return sActivity.get();
    }

    private static Context getContext() {
        Activity activity = getActivity();
        return activity != null ? activity : ICDevice.getApplicationContext();
    }

    public static void onStart(Activity activity) {
        sActivity = new WeakReference<>(activity);
        sIsInForeground = true;
        if (sPresentationHelper != null) {
            sPresentationHelper.onResume();
        } else if (Settings.getBool(EXTERNAL_DISPLAY_ENABLED_KEY)) {
            // a new activity (the app relaunched) shows the customer display again
            setExternalDisplayEnabled(true);
        }
    }

    public static void onStop(Activity activity) {
        if (activity != getActivity()) {
            return;
        }
        sIsInForeground = false;
        if (sPresentationHelper != null) {
            sPresentationHelper.onPause();
        }
    }

    public static boolean isInForeground(Activity activity) {
        return sIsInForeground && activity == getActivity();
    }

    public static void onDestroy(Activity activity) {
        if (activity != getActivity()) {
            return;
        }
        stopPrintersDiscovery();
        disconnectPrinters();
        closePeripherals();
        sPresentationHelper = null;
        sActivity = new WeakReference<>(null);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sPaymentDevice != null) {
            sPaymentDevice.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void initializeDevices() {
        closePeripherals();
        refreshPrinters();
        getDefaultPaymentDevice();
    }

    // Printers

    // Saved printers of brands that can be rebuilt without a discovery, plus the manually added
    // ones; printers already in the list stay as they are.
    public static synchronized void refreshPrinters() {
        Context context = getContext();
        for (DBPinPadDevice savedPrinter : DBPinPadDevice.getSavedPrinters()) {
            Printer.Type type = Printer.Type.fromId(savedPrinter.brandType);
            if (type == null) {
                continue;
            }
            try {
                Printer.PrinterProperties properties = new com.google.gson.Gson().fromJson(savedPrinter.deviceProperties, Printer.PrinterProperties.class);
                Printer printer = properties != null ? type.restoreInstance(context, properties) : null;
                if (printer != null) {
                    addPrinter(printer);
                }
            } catch (Exception e) {
                LogManager.logWithPrefix("Printer Log", e, "Failed to restore printer " + savedPrinter.deviceName);
            }
        }
        for (Printer printer : FranposPrinter.getManuallyAddedPrinters(context)) {
            addPrinter(printer);
        }
        selectNewDefaultPrinter();
    }

    private static synchronized void addPrinter(Printer printer) {
        if (sPrinters.contains(printer)) {
            return;
        }
        sPrinters.add(printer);
        printer.open();
    }

    public static synchronized void logPrinters() {
        LogManager.logWithPrefix("Printer Log", "Printers: %s, default: %s", sPrinters, getDefaultPrinter());
    }

    // The system printer is listed after the others, so the printers page opens its settings.
    public static synchronized ArrayList<Printer> getConnectedPrinters() {
        ArrayList<Printer> printers = new ArrayList<>(sPrinters);
        printers.add(getSystemPrinter());
        return printers;
    }

    // The printer the settings mark as default, if it is here and enabled; null otherwise.
    public static synchronized Printer getDefaultPrinter() {
        for (Printer printer : sPrinters) {
            if (printer.isEnabled() && printer.isPosPrinter() && printer.isDefaultPrinter()) {
                return printer;
            }
        }
        return null;
    }

    // With no default saved, the first enabled POS printer becomes the default.
    public static synchronized void selectNewDefaultPrinter() {
        if (getDefaultPrinter() != null || isSavedDefaultPrinterKnown()) {
            return;
        }
        for (Printer printer : sPrinters) {
            if (printer.isEnabled() && printer.isPosPrinter()) {
                Printer.updateDefaultPrinter(true, printer);
                return;
            }
        }
    }

    // A saved default that is only not connected now is kept for when it comes back.
    private static boolean isSavedDefaultPrinterKnown() {
        return Settings.hasKey(Printer.DEFAULT_PRINTER_ID_KEY) && DBPinPadDevice.getDeviceWithId(Settings.getString(Printer.DEFAULT_PRINTER_ID_KEY), com.velmeren.Devices.DeviceType.Printer) != null;
    }

    public static synchronized List<Printer> getEnabledKitchenPrinters() {
        List<Printer> printers = new ArrayList<>();
        for (Printer printer : sPrinters) {
            if (printer.isEnabled() && printer.isKitchenPrinter()) {
                printers.add(printer);
            }
        }
        return printers;
    }

    public static synchronized List<Printer> getEnabledSummaryReceiptPrinters() {
        List<Printer> printers = new ArrayList<>();
        for (Printer printer : sPrinters) {
            if (printer.isEnabled() && printer.isSummaryReceiptPrinter()) {
                printers.add(printer);
            }
        }
        return printers;
    }

    public static synchronized List<Printer> getEnabledQRPrinters() {
        List<Printer> printers = new ArrayList<>();
        for (Printer printer : sPrinters) {
            if (printer.isEnabled() && printer.isQRPrinter()) {
                printers.add(printer);
            }
        }
        return printers;
    }

    public static boolean hasConnectedKitchenDevices() {
        return !getEnabledKitchenPrinters().isEmpty() || KitchenDisplayServer.getInstance().getConnectedClientsCount() > 0;
    }

    public static synchronized Printer getSystemPrinter() {
        if (sSystemPrinter == null) {
            sSystemPrinter = new SystemPrinter(getContext());
        }
        return sSystemPrinter;
    }

    public static synchronized void disconnectPrinters() {
        for (Printer printer : sPrinters) {
            printer.close();
        }
        sPrinters.clear();
        sSystemPrinter = null; // made anew, with its saved properties, when next asked for
    }

    // Searches the brands chosen in the discovery settings; found printers join the list. While a
    // search runs, a new listener joins it (the printers page asks again on each refresh).
    public static synchronized void startPrintersDiscovery(final PrinterDiscoveryHandler.DiscoveryListener listener) {
        sDiscoveryListener = listener;
        if (isPrinterDiscoveryInProgress()) {
            return;
        }
        stopPrintersDiscovery();
        Set<String> types = Printer.getRegisteredPrintTypes();
        PrinterDiscoveryHandler.DiscoveryListener managerListener = new PrinterDiscoveryHandler.DiscoveryListener() {
            @Override
            public void onPrintersFound(Printer.Type printerType, List<Printer> printersFound) {
                for (Printer printer : printersFound) {
                    addPrinter(printer);
                }
                selectNewDefaultPrinter();
                sDiscoveryListener.onPrintersFound(printerType, printersFound);
            }

            @Override
            public void onDiscoveryFinished(PrinterDiscoveryHandler handler) {
                synchronized (DeviceManager.class) {
                    sDiscoveryHandlers.remove(handler);
                }
                sDiscoveryListener.onDiscoveryFinished(handler);
            }
        };
        for (Printer.Type type : Printer.Type.values()) {
            if (types != null && !types.contains(type.name())) {
                continue;
            }
            PrinterDiscoveryHandler handler = type.createDiscoveryHandler(getContext(), managerListener);
            if (handler != null) {
                sDiscoveryHandlers.add(handler);
                handler.startDiscovery();
            }
        }
    }

    public static synchronized void stopPrintersDiscovery() {
        for (PrinterDiscoveryHandler handler : sDiscoveryHandlers) {
            handler.cancelDiscovery();
        }
        sDiscoveryHandlers.clear();
    }

    public static synchronized boolean isPrinterDiscoveryInProgress() {
        for (PrinterDiscoveryHandler handler : sDiscoveryHandlers) {
            if (handler.isInProgress()) {
                return true;
            }
        }
        return false;
    }

    public static String getManuallyAddedPrinterKey(Printer printer) {
        return MANUALLY_ADDED_PRINTER_KEY_PREFIX + printer.getAddress();
    }

    public static synchronized void addFranposPrinter(String ipAddress) {
        Printer printer = FranposPrinter.addManually(getContext(), ipAddress);
        if (printer != null) {
            addPrinter(printer);
            selectNewDefaultPrinter();
        }
    }

    public static synchronized void removeManuallyAddedPrinter(Printer printer) {
        Settings.removeKey(getManuallyAddedPrinterKey(printer));
        if (printer.isDefaultPrinter()) {
            Printer.updateDefaultPrinter(false, printer);
        }
        printer.close();
        sPrinters.remove(printer);
    }

    // Payment device

    // The terminal of the company's card provider, made once per provider; null when the company
    // has no terminal-based card processing.
    public static synchronized PaymentDevice getDefaultPaymentDevice() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.isPinPadServiceSupported()) {
            return null;
        }
        DBCompany.MerchantType merchantType = company.getCreditCardProvider();
        if (sPaymentDevice != null && sPaymentDeviceType == merchantType) {
            return sPaymentDevice.isAvailable() ? sPaymentDevice : null;
        }
        closePaymentDevice();
        try {
            String merchantId = company.getCreditCardMerchantId();
            String password = company.getCreditCardPasswordToken();
            switch (merchantType) {
                case PAX:
                    sPaymentDevice = new PaxPaymentDevice(getContext(), merchantId, password, false);
                    break;
                case SumUpTerminal:
                    sPaymentDevice = new SumupPaymentDevice(getContext(), merchantId, password, false);
                    break;
                default:
                    return null;
            }
        } catch (PaymentDeviceController.ActivationFailedException e) {
            LogManager.logWithPrefix("Payment device", e, "Activation failed");
            sPaymentDevice = null;
            return null;
        }
        sPaymentDeviceType = merchantType;
        return sPaymentDevice.isAvailable() ? sPaymentDevice : null;
    }

    private static synchronized void closePaymentDevice() {
        if (sPaymentDevice != null) {
            sPaymentDevice.close();
        }
        sPaymentDevice = null;
        sPaymentDeviceType = null;
    }

    public static void closePeripherals() {
        cancelPendingCardReadingIfNeeded();
        closePaymentDevice();
    }

    // Gift card numbers can be read on terminals that support it; the callback gets the number.
    public static void startReadingCardNumberFromPaymentDeviceIfNeeded(final Callback<String> callback) {
        final PaymentDevice paymentDevice = getDefaultPaymentDevice();
        if (paymentDevice == null || !paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.READ_CARD_INFO)) {
            return;
        }
        sIsCardReadingPending = true;
        paymentDevice.setOperationListener((success, errorMessage, result) -> {
            sIsCardReadingPending = false;
            if (success && result != null) {
                callback.onSuccess(result.toString());
            } else {
                callback.onError(new Exception(errorMessage));
            }
        });
        paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.READ_CARD_INFO, null);
    }

    public static void cancelPendingCardReadingIfNeeded() {
        if (!sIsCardReadingPending || sPaymentDevice == null) {
            return;
        }
        sIsCardReadingPending = false;
        sPaymentDevice.setOperationListener(null);
        sPaymentDevice.cancelOperation(PaymentDeviceController.DeviceOperation.READ_CARD_INFO);
    }

    // Displays

    public static CfdManager getCfdManager() {
        return null;
    }

    public static boolean hasPresentationDisplay() {
        DisplayManager displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        return displayManager != null && displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }

    // The activity shows the customer display on a presentation display while this is on.
    public static void setExternalDisplayEnabled(boolean enabled) {
        Settings.putBool(EXTERNAL_DISPLAY_ENABLED_KEY, enabled);
        Activity activity = getActivity();
        if (enabled && sPresentationHelper == null && activity instanceof PresentationHelper.Listener) {
            sPresentationHelper = new PresentationHelper(activity, (PresentationHelper.Listener) activity);
            sPresentationHelper.onResume();
        } else if (!enabled) {
            stopExternalDisplay(false);
        }
    }

    public static void stopExternalDisplay(boolean stoppedManually) {
        if (sPresentationHelper != null) {
            sPresentationHelper.onPause();
            sPresentationHelper = null;
        }
        if (stoppedManually) {
            Settings.putBool(EXTERNAL_DISPLAY_ENABLED_KEY, false);
        }
    }

    public static void setExternalDisplayIdle(boolean isIdle) {
        sIsExternalDisplayIdle = isIdle;
    }

    public static void setCustomerDisplayIdle(boolean isIdle) {
        setExternalDisplayIdle(isIdle);
    }

    // The customer display is drawn over other apps; without the permission it asks for it.
    public static void checkOverlaysPermission(boolean requestIfMissing) {
        Activity activity = getActivity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(activity)) {
            return;
        }
        if (requestIfMissing) {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    public static boolean isHoverCapableDeviceConnected(Context context) {
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        if (inputManager == null) {
            return false;
        }
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            if (device != null && (device.supportsSource(InputDevice.SOURCE_MOUSE) || device.supportsSource(InputDevice.SOURCE_STYLUS))) {
                return true;
            }
        }
        return false;
    }

    // Recording

    public static void recordAnalyticsEvent(String eventName) {
        LogManager.logWithPrefix(ANALYTICS_LOG_PREFIX, "Event: %s", eventName);
    }

    public static void recordAnalyticsEvent(String eventName, Object details) {
        LogManager.logWithPrefix(ANALYTICS_LOG_PREFIX, "Event: %s (%s)", eventName, details);
    }

    public static void recordLoginEvent(String method) {
        recordAnalyticsEvent("login", method);
    }

    public static void recordException(String message) {
        LogManager.log(new Exception(message), ANALYTICS_LOG_PREFIX);
    }

    // A condition that should never hold is logged with its stack, not thrown.
    public static void assertError(boolean condition, AssertionType type) {
        assertError(condition, type.name());
    }

    public static void assertError(boolean condition, String message) {
        if (condition) {
            LogManager.log(new IllegalStateException(message), "Assertion failed");
        }
    }
}
