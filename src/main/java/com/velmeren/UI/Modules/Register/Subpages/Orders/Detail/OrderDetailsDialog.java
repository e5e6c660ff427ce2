/*
 * Shows one order in a popup whose printable body is an OrderDetailsFragment, with a header
 * holding an overflow action menu, a reload button and a title that names the owning company for
 * orders of another company. Picking a menu entry maps its label back to a DBOrder.Action and
 * hands off to helper flows, most of which then notify the EventListener and dismiss the popup.
 * The static printReceiptForOrder path chooses which items go on a receipt and which printers
 * receive it, and pushes kitchen prints to connected kitchen displays. It then creates one dialog
 * per receipt through OrderReceiptDialogBuilder and shows it with its settings and printers
 * already set. setOrder must be called before the dialog is shown, because performAdditionalSetup
 * passes mOrder to the fragment and builds the header from it.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.OrderReloadingHelper;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Modules.Orders.TicketActionHelper;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Invoice.InvoiceDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.SpecialReceipt.SpecialReceiptDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICActionMenuBuilder;
import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the interactive details popup and, when given receipt settings and printers, as
 * the renderer of a single receipt; it is its own action-menu listener, so menu picks come back to
 * onMenuItemSelected.
 */
public class OrderDetailsDialog extends PrintablePopupFragment implements ICActionMenuBuilder.ActionMenuListener {

    /**
     * Optional; every place that notifies it checks for null first, so a dialog without a listener
     * still runs its actions.
     */
    private OrderDetailsDialog.EventListener mListener = null;

    /**
     * The order being shown; refreshOrder swaps it for a freshly loaded instance, and the sync
     * receiver can take it over from the fragment.
     */
    private DBOrder mOrder;

    public OrderDetailsDialog.EventListener getListener() {
        return mListener;
    }

    public void setListener(OrderDetailsDialog.EventListener listener) {
        mListener = listener;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    /**
     * Maps each menu label to its action while the menu is open; null means no menu is open, so a
     * selection arriving then is ignored. Two actions with the same label text would leave only
     * the later one reachable.
     */
    private Map<String, DBOrder.Action> mMenuItemsActions = null;

    /**
     * Built during field initialization, so an overriding createOrderDetailsFragment runs before
     * any subclass constructor body or subclass field initializer and must not depend on them. The
     * same instance is used for on-screen display and for printing.
     */
    protected final OrderDetailsFragment mOrderDetailsFragment = createOrderDetailsFragment();

    protected OrderDetailsFragment createOrderDetailsFragment() {
        return new OrderDetailsFragment();
    }

    @Override
    protected void observeBroadcasts(boolean append) {
        // The same append flag goes to the base class and to both registrations below, so the base
        // receivers and these two are added or removed together.
        super.observeBroadcasts(append);

        BroadcastManager.observeBroadcast(append,
                "SEARCHED_ORDER_DETAILS_DID_SYNC", mSearchedOrderDataDidSyncListener);
        BroadcastManager.observeBroadcasts(append, mErrorSyncListener,
                "SYNC_TASK_DID_FAIL", "SYNC_DID_STOP");
    }

    @Override
    protected int getLoadingTextRes() {
        boolean forKitchen = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();

        // Kitchen print in a food business gives the sending-to-kitchen text, kitchen print in any
        // other business gives the expeditor text, and every other render mode keeps the base
        // text.
        return forKitchen ? isFoodBusiness ? R.string.sending_to_kitchen : R.string.sending_expeditor_receipt_to_printer : super.getLoadingTextRes();
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mOrderDetailsFragment;
    }

    private void setupHeader() {
        // In print mode the header is never built, so no action or reload button exists and mOrder
        // is not read here.
        if (isPrintMode()) {
            return;
        }

        String title = mOrder.getDisplayOrderId();
        boolean isOrderFromCurrentCompany = mOrder.isFromCurrentCompany();
        // The overflow menu is offered only when buttons are allowed and the order is either
        // refundable or belongs to the current company; in every other case the title is replaced
        // with the another-company text.
        if (mShowActionButton && (mOrder.isRefundable() || isOrderFromCurrentCompany)) {
            MaterialGlyphButton actionButton = new MaterialGlyphButton(ActivityManagerBase.getActivity(),
                    null, com.velmeren.isskit.R.attr.ic_theme_actionbutton_style);
            actionButton.setIcon(com.velmeren.isskit.R.string.ic_more_vert);
            actionButton.setOnClickListener(this::orderActionButtonPressed);
            mOrderDetailsFragment.getNavigationItem().setRightButton(actionButton);
        } else {
            // The company may be missing locally, in which case the generic another-company label
            // is used as the name.
            DBCompany orderCompany = SyncableEntity.findById(DBCompany.class, mOrder.companyId);
            String cidName = LocalizationManager.getString(R.string.another_cid);
            if (orderCompany != null) {
                cidName = orderCompany.name;
            }

            title = LocalizationManager.getString(R.string.order_from_another_cid_with_name, mOrder.getDisplayOrderId(), cidName);
        }

        // Current-company orders get the interactive display mode; all others get the preview
        // mode.
        ReceiptSettings.RenderMode renderMode = isOrderFromCurrentCompany ? ReceiptSettings.RenderMode.RECEIPT_DISPLAY : ReceiptSettings.RenderMode.RECEIPT_PREVIEW;
        mOrderDetailsFragment.setReceiptSettings(new ReceiptSettings(renderMode));
        mOrderDetailsFragment.getNavigationItem().setTitle(title);

        // Runs after the title is set, and does nothing for an order without an id.
        setupReloadButton();
    }

    private void setupReloadButton() {
        // Reload is offered only when id is set.
        if (mOrder.id == null) {
            return;
        }

        // A new button is created on each header setup; if a reload for this id is already
        // running, its animation is restarted so the button matches that state.
        mReloadButton = OrderReloadingHelper.createButton(ActivityManagerBase.getActivity(), com.velmeren.isskit.R.color.ic_theme_highlighted_text_color);
        mReloadButton.setOnClickListener(this::onReloadOrder);

        mOrderDetailsFragment.getNavigationItem().setTitleButton(mReloadButton);

        if (OrderReloadingHelper.isReloading(mOrder.id)) {
            OrderReloadingHelper.starAnimation(mReloadButton);
        }
    }

    private void onReloadOrder(View view) {
        // Guards against a second reload for the same id while one is in progress.
        if (mOrder.id == null || OrderReloadingHelper.isReloading(mOrder.id)) {
            return;
        }

        OrderReloadingHelper.reload(mReloadButton, mOrder.id);
    }

    @Override
    protected void performAdditionalSetup(View rootView) {
        // The fragment receives the order before the header is built, so both work from the same
        // order.
        mOrderDetailsFragment.setOrder(mOrder);

        setupHeader();
    }

    public static void printReceiptForOrder(DBOrder order, ReceiptSettings settings, FragmentManager fragmentManager, OrderReceiptDialogBuilder orderReceiptDialogBuilder) {
        // Entry point for all receipt printing: invoice copies are handed off, kitchen prints also
        // go to kitchen displays, and each remaining receipt is shown as its own dialog.
        LogManager.log("Printing order %s with settings %s", order, settings.toString());

        final ReceiptSettings.ReceiptType receiptType = settings.getReceiptType();
        // Invoice copies are delegated entirely; no kitchen-display notice, printer selection or
        // special receipt happens for them.
        if (receiptType == ReceiptSettings.ReceiptType.INVOICE_COPY) {
            InvoiceDetailsDialog.print(fragmentManager, order);
            return;
        }

        final ReceiptSettings.RenderMode renderMode = settings.getRenderMode();

        final boolean isKitchenReceipt = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        final boolean qrPrintMode = renderMode == ReceiptSettings.RenderMode.QR_PRINT;
        final boolean isStarterCopy = receiptType == ReceiptSettings.ReceiptType.STARTER_COPY;
        // True only for a kitchen print given a non-empty explicit item list in which every item
        // is deleted. Example: [deleted, deleted] stays true, [deleted, live] turns false at the
        // first live item.
        boolean voidItemsKitchenPrinting = isKitchenReceipt && settings.getOrderItems() != null && !settings.getOrderItems().isEmpty();
        if (voidItemsKitchenPrinting) {
            for (DBOrderItem orderItem : settings.getOrderItems()) {
                if (!orderItem.isDeleted) {
                    voidItemsKitchenPrinting = false;
                    break;
                }
            }
        }

        // An explicit item list wins over the order's own items; the restored account-receivable
        // items are then appended to whichever list was chosen.
        List<DBOrderItem> orderItems = settings.getOrderItems() != null ? settings.getOrderItems() : order.getItems();
        orderItems.addAll(order.restoreAccountReceivableItems());

        // Any mode other than kitchen print or starter copy keeps every item, QR mode included; a
        // kitchen print keeps kitchen-printable items and a starter copy keeps starter-printable
        // items. The flag passed to isPrintableToKitchen says whether an explicit item list was
        // supplied.
        final List<DBOrderItem> printableItems = ListHelper.filter(orderItems,
                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        boolean printableToKitchen = item.isPrintableToKitchen(settings.getOrderItems() != null);

                        boolean qrPrintable = item.getQrCodeInfoOrNull() != null;
                        return !(isKitchenReceipt || isStarterCopy) ||
                                (isKitchenReceipt && printableToKitchen) ||
                                (qrPrintMode && qrPrintable) ||
                                (isStarterCopy && item.isPrintableOnStarterReceipt());
                    }
                });

        boolean nothingToSendToKitchen = printableItems.isEmpty() && isKitchenReceipt;
        // Checked only for unforced kitchen prints that still have items; e.g. an unforced kitchen
        // print of an order printable in the future yields true, which marks it as having nothing
        // to send and skips the kitchen-display notice below.
        final boolean orderIsFutureOrder = !isKitchenReceipt || nothingToSendToKitchen || settings.isForcePrint() ? false : order.isPrintableInFuture();

        if (orderIsFutureOrder) {
            nothingToSendToKitchen = true;
        }

        // Kitchen displays are told only about saved orders that are actually being sent now; any
        // exception is logged and swallowed so printing still proceeds.
        if (isKitchenReceipt && !orderIsFutureOrder && order.isSaved()) {
            try {
                // When the request only voids items, displays receive the order's full item list
                // instead of the deleted items alone.
                List<DBOrderItem> notifyItems = voidItemsKitchenPrinting ? order.getItems() : orderItems;
                KitchenDisplayServer
                        .getInstance()
                        .notifyClientsAboutUpdate(
                                order,
                                notifyItems,
                                settings.isForcePrint()
                        );

                 KitchenDisplayServer
                        .getInstance()
                        .notifyExpeditorsAboutUpdate(order);
            } catch (Exception ex) {
                LogManager.logWithPrefix(
                        "[KDS Logging] OrderDetailsDialog",
                        "Error sending order to KDS: %s",
                        ex.getMessage()
                );
            }
        }

        // Display and preview modes stop here, after the kitchen-display step.
        if (!ReceiptSettings.RenderMode.isPrintMode(renderMode)) {
            return;
        }

        // This check uses the unfiltered list, so a kitchen print whose items were all filtered
        // out gets past it and is handled by the nothing-to-send check further down.
        if (orderItems.isEmpty()) {
            ICAlertDialog.toastError(R.string.no_items_to_print);
            return;
        }

        // Sets drop a printer that is added twice, so each printer receives a given receipt at
        // most once.
        final HashSet<Printer> printers = new HashSet<>();
        final HashSet<Printer> summaryPrinters = new HashSet<>();
        final ArrayList<DBOrderItem> itemsWithNoPrinter = new ArrayList<>();

        Printer dedicatedPrinter = settings.getPrinter();
        if (isKitchenReceipt) {
            // A dedicated printer in the settings replaces the whole enabled kitchen-printer list;
            // summary printers are always taken from the device manager.
            List<Printer> kitchenPrinters = dedicatedPrinter != null
                    ? Collections.singletonList(dedicatedPrinter)
                    : DeviceManager.getEnabledKitchenPrinters();

            List<Printer> summaryReceiptPrinters = DeviceManager.getEnabledSummaryReceiptPrinters();


            // Union of category ids covered by the eligible kitchen printers, used afterwards to
            // find items that no printer will receive.
            HashSet<String> allPrinterCategoryIds = new HashSet<>();
            for (final Printer printer : kitchenPrinters) {
                // Printers that reject this order's source or type are skipped and add nothing to
                // the category coverage.
                if (!printer.isOrderSourcePrintable(order.orderSourceId) ||
                        !printer.isOrderTypePrintable(order.orderTypeId)) {
                    continue;
                }

                if (printer.getCategories() == null) {
                    // If it has no allowed categories, add all categories to the list
                    for (DBCategory category : DBCategory.getAllActiveCategories()) {
                        allPrinterCategoryIds.add(category.id.toString());
                    }
                } else {
                    // Otherwise, add the allowed categories
                    allPrinterCategoryIds.addAll(printer.getCategories());
                }

                // Starts from the mode-filtered items; the two steps below may widen the list for
                // barcode or QR printers and then narrow it to the printer's categories.
                List<DBOrderItem> printerItems = printableItems;

                if (printer.getKitchenReceiptLayoutOption() == Printer.KitchenReceiptLayoutOption.OrderBarcode || printer.isQRPrinter()) {
                    // Printer must print all items in Order Barcode Layout
                    printerItems = orderItems;
                    // Such a printer always has something to print
                    nothingToSendToKitchen = false;
                }

                if (printer.getCategories() != null) {
                    // The printer accepts only selected categories
                    printerItems = ListHelper.filter(printerItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem item) {
                            return item.isPrintableToKitchen(printer);
                        }
                    });
                }

                // A printer with nothing to print for this order is not used.
                if (!printerItems.isEmpty()) {
                    printers.add(printer);
                }
            }

            // Summary printers are chosen by their selected tags over all items, not over the
            // kitchen-filtered items.
            for (Printer summaryPrinter : summaryReceiptPrinters) {
                final List<String> allPrinterSelectedTags = summaryPrinter.getSelectedTags();
                List<DBOrderItem> printerItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return item.isPrintableOnSummaryReceipt(allPrinterSelectedTags);
                    }
                });
                if (!printerItems.isEmpty()) {
                    summaryPrinters.add(summaryPrinter);
                }
            }

            // The summary slip carries all of the order's items and is forced; it is sent before
            // the nothing-to-send check, so it goes out even when the kitchen print is skipped,
            // and only when a fragment manager is available.
            if (!summaryPrinters.isEmpty() && fragmentManager != null) {
                ReceiptSettings summarySettings = new ReceiptSettings(ReceiptSettings.RenderMode.SUMMARY_PRINT, order.getItems());
                summarySettings.setForcePrint(true);
                renderAndPrintReceipt(order, summarySettings, fragmentManager, summaryPrinters, orderReceiptDialogBuilder.createReceiptDialogFragment());
            }

            if (nothingToSendToKitchen) {
                // Order has nothing to send to kitchen, bail gracefully.
                ICAlertDialog.toastError(
                        DBCompany.getCurrentBusinessType().isFoodBusiness() ?
                                R.string.no_items_to_send_to_kitchen :
                                R.string.no_items_to_send_to_expeditor
                );
                return;
            }

            // Items without a category are ignored; the rest are collected when no eligible
            // printer covers their category. Example: printers cover {A} and an item is in B, so
            // it is collected, while a printer with no category list covers every active category.
            for (DBOrderItem orderItem : printableItems) {
                DBCategory category = orderItem.getCategory();
                if (category == null) {
                    continue;
                }

                if (!allPrinterCategoryIds.contains(category.id.toString())) {
                    itemsWithNoPrinter.add(orderItem);
                }
            }
        } else if (qrPrintMode) {
            // QR mode prints on all enabled QR printers and nothing else.
            List<Printer> enabledQRPrinters = DeviceManager.getEnabledQRPrinters();
            if (!enabledQRPrinters.isEmpty()) {
                printers.addAll(enabledQRPrinters);
            }
        } else {
            // Every other mode uses the dedicated printer when set, otherwise the default printer,
            // and may end with none.
            Printer usedPrinter = dedicatedPrinter != null ? dedicatedPrinter : DeviceManager.getDefaultPrinter();
            if (usedPrinter != null) {
                printers.add(usedPrinter);
            }
        }

        final boolean noPrintersAvailable = printers.isEmpty();

        // An error toast follows both when no printer was found and when some items are uncovered;
        // in the second case printing still continues on the printers that were found.
        if (noPrintersAvailable || !itemsWithNoPrinter.isEmpty()) {
            final String errorMessage = LocalizationManager.getString(isKitchenReceipt
                    ? R.string.no_assigned_kitchen_printers
                    : R.string.no_default_printer);

            if (!isKitchenReceipt) {
                // Only non-kitchen failures refresh the printer list, log the printers and record
                // an analytics event.
                DeviceManager.refreshPrinters();
                DeviceManager.logPrinters();
                DeviceManager.recordAnalyticsEvent("printer_no_default");
            }

            // Posted to the main looper so the toast is shown on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A kitchen print with no printers while kitchen displays are connected shows
                    // no toast, since those displays already received the order above.
                    if (isKitchenReceipt && noPrintersAvailable && KitchenDisplayServer
                            .getInstance()
                            .getConnectedDevices()
                            .size() > 0) {
                        return;
                    }

                    ICAlertDialog.toastError(errorMessage);
                }
            });

            if (noPrintersAvailable) {
                return;
            }
        }

        // Receipt dialogs cannot be shown without a fragment manager.
        if (fragmentManager == null) {
            ICAlertDialog.toastError("Error: unable to send order to printer");
            return;
        }

        // Mutates the caller's settings so the receipt renders only the filtered items.
        settings.setOrderItems(printableItems);

        if (settings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP) {
            // One slip per item that has a gift-card code and is not a prepaid account, with
            // 1-based print indexes; two such items give indexes 1 and 2 and dialog tags ending _1
            // and _2.
            List<DBOrderItem> printableItemsFiltered = ListHelper.filter(printableItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return !TextUtils.isEmpty(item.getGiftCardCode()) && !item.isPrepaidAccount();
                }
            });

            for (int i = 0; i < printableItemsFiltered.size(); i++) {
                final ReceiptSettings orderItemSettings = new ReceiptSettings(settings.getRenderMode(), settings.getReceiptType());
                orderItemSettings.setPrintIndex(i + 1);
                orderItemSettings.setOrderItems(Collections.singletonList(printableItemsFiltered.get(i)));
                renderAndPrintReceipt(order, orderItemSettings, fragmentManager, printers, orderReceiptDialogBuilder.createReceiptDialogFragment());
            }
        } else if (settings.getReceiptType() == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            // One slip per payment, each with an empty item list and its own 1-based index.
            for (int i = 0; i < order.getPayments().size(); i++) {
                final ReceiptSettings orderItemSettings = new ReceiptSettings(settings.getRenderMode(), settings.getReceiptType());
                orderItemSettings.setPrintIndex(i + 1);
                orderItemSettings.setOrderItems(new ArrayList<>());
                renderAndPrintReceipt(order, orderItemSettings, fragmentManager, printers, orderReceiptDialogBuilder.createReceiptDialogFragment());
            }
        } else if (settings.getRenderMode() == ReceiptSettings.RenderMode.CHECK_PRINT) {
            // One check per split, each with all printable items; a split count of zero prints
            // nothing.
            for (int i = 0; i < order.getCheckSplitCount(); i++) {
                final ReceiptSettings orderItemSettings = new ReceiptSettings(settings.getRenderMode(), settings.getReceiptType());
                orderItemSettings.setPrintIndex(i + 1);
                orderItemSettings.setOrderItems(printableItems);
                renderAndPrintReceipt(order, orderItemSettings, fragmentManager, printers, orderReceiptDialogBuilder.createReceiptDialogFragment());
            }
        } else {
            // All other receipts are a single dialog that uses the caller's settings as they are.
            renderAndPrintReceipt(order, settings, fragmentManager, printers, orderReceiptDialogBuilder.createReceiptDialogFragment());
        }

        // Receives the caller's settings, so special receipts follow only the customer-copy path
        // and never the per-slip or per-check settings.
        printSpecialReceiptsIfNeeded(order, settings, fragmentManager, printers);
    }

    private static void printSpecialReceiptsIfNeeded(DBOrder order, ReceiptSettings settings, FragmentManager fragmentManager, HashSet<Printer> printers) {
        // Special receipts are keyed by product with a count of copies each; indexes are numbered
        // only when more than one receipt will print. Example: {A:2, B:1} makes the running total
        // pass 1, so A prints at 1 and 2 and B at 3, while a single receipt prints at index 0.
        if (settings.getReceiptType() != ReceiptSettings.ReceiptType.CUSTOMER_COPY) {
            // Special receipts are printed only with the customer copy
            return;
        }

        final Map<DBProductService, Integer> specialReceipts = order.getSpecialReceipts();
        if (!specialReceipts.isEmpty()) {
            boolean needsProgress = false;
            int receiptIndex = 0;

            for (Map.Entry<DBProductService, Integer> entry : specialReceipts.entrySet()) {
                receiptIndex += entry.getValue();
                if (receiptIndex > 1) {
                    needsProgress = true;
                    break;
                }
            }

            int index = 0;
            if (needsProgress) {
                index = 1;
            }

            // The loop variable index is reused as the per-product copy counter below, so
            // receiptIndex alone carries the running number.
            receiptIndex = index;

            for (Map.Entry<DBProductService, Integer> entry : specialReceipts.entrySet()) {
                for (index = 0; index < entry.getValue(); index++) {
                    SpecialReceiptDialog.renderAndPrintReceipt(entry.getKey(), fragmentManager, printers, receiptIndex);
                    receiptIndex++;
                }
            }
        }
    }

    private static void renderAndPrintReceipt(DBOrder order, ReceiptSettings settings, FragmentManager fragmentManager, HashSet<Printer> printers, OrderDetailsDialog fragmentDialog) {
        // Configures a fresh dialog for one receipt; the printer set is passed as a new list.
        fragmentDialog.setOrder(order);
        fragmentDialog.setReceiptSettings(settings);
        fragmentDialog.setPrinters(new ArrayList<>(printers));
        // The tag carries the print index so the several dialogs shown in one pass, such as
        // per-slip or per-check receipts, get distinct tags; receipts that keep the default index
        // share one.
        fragmentDialog.show(fragmentManager, String.format("orderDetailsPrintReceipt_%s", settings.getPrintIndex()));
    }

    public static void printReceiptForOrder(DBOrder order, ReceiptSettings settings, FragmentManager fragmentManager) {
        // The default builder creates a plain OrderDetailsDialog for each receipt.
        printReceiptForOrder(order, settings, fragmentManager, new OrderReceiptDialogBuilder() {
            @Override
            public OrderDetailsDialog createReceiptDialogFragment() {
                return new OrderDetailsDialog();
            }
        });
    }

    public static void printReceiptForOrder(DBOrder order, ReceiptSettings.RenderMode renderMode, FragmentManager fragmentManager) {
        // Shortcut that builds settings from the render mode alone and uses the default dialog
        // builder.
        printReceiptForOrder(order, new ReceiptSettings(renderMode), fragmentManager);
    }

    /**
     * Read only in setupHeader, so showActionButton must be called before the dialog is set up to
     * have any effect.
     */
    private boolean mShowActionButton = true;
    /**
     * Stays null when the order has no id, since no reload button is created then.
     */
    private IconButton mReloadButton;

    protected BroadcastReceiver mSearchedOrderDataDidSyncListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the spinner once no reload is running for this order's id.
            if (!OrderReloadingHelper.isReloading(mOrder.id)) {
                OrderReloadingHelper.stopAnimation(mReloadButton);
            }

            // An order that already has items needs nothing more; an empty one is re-read from the
            // fragment after 100 ms and the header is rebuilt around it.
            if (mOrder != null && mOrder.getItems().size() > 0) {
                return;
            }

            new Handler().postDelayed(() -> {
                mOrder = mOrderDetailsFragment.getOrder();
                setupHeader();
            }, 100);
        }
    };

    private final BroadcastReceiver mErrorSyncListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any sync failure or stop ends the reload animation, whichever order was being
            // reloaded.
            OrderReloadingHelper.stopAnimation(mReloadButton);
        }
    };

    private void orderActionButtonPressed(View view) {
        // Menu order follows getApplicableActions, and each action's toString is both its label
        // and its lookup key.
        List<DBOrder.Action> actions = mOrder.getApplicableActions();
        String[] items = new String[actions.size()];
        mMenuItemsActions = new HashMap<>(actions.size());

        for (int i = 0; i < items.length; i++) {
            DBOrder.Action action = actions.get(i);
            String name = action.toString();
            items[i] = name;
            mMenuItemsActions.put(name, action);
        }

        ICActionMenuBuilder menuBuilder = new ICActionMenuBuilder(getActivity());
        // Clearing the map on dismiss makes any selection delivered afterwards a no-op.
        menuBuilder.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mMenuItemsActions = null;
            }
        });
        menuBuilder.showActionsMenu(view, items, this);
    }

    @Override
    public void onMenuItemSelected(String item) {
        // Each check below runs independently; only the split-order branch of PrintCheck returns
        // early.
        if (mMenuItemsActions == null) {
            return;
        }
        DBOrder.Action orderAction = mMenuItemsActions.get(item);
        if (orderAction == null) {
            return;
        }

        if (orderAction == DBOrder.Action.Email) {
            TicketActionHelper.requestEmailOrPhone(getActivity(), mOrder, true);
        }

        if (orderAction.isPrintAction()) {
            // Print actions not listed below fall back to the merchant copy; the invoice copy is
            // then handed off inside printReceiptForOrder.
            ReceiptSettings.ReceiptType receiptType = ReceiptSettings.ReceiptType.MERCHANT_COPY;
            if (orderAction == DBOrder.Action.PrintCustomerCopy) {
                receiptType = ReceiptSettings.ReceiptType.CUSTOMER_COPY;
            }
            if (orderAction == DBOrder.Action.PrintGiftCopy) {
                receiptType = ReceiptSettings.ReceiptType.GIFT_COPY;
            }
            if (orderAction == DBOrder.Action.PrintStarterCopy) {
                receiptType = ReceiptSettings.ReceiptType.STARTER_COPY;
            }
            if (orderAction == DBOrder.Action.PrintPreviewCopy) {
                receiptType = ReceiptSettings.ReceiptType.PREVIEW_COPY;
            }
            if (orderAction == DBOrder.Action.PrintCreditCardSlips) {
                receiptType = ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP;
            }
            if (orderAction == DBOrder.Action.PrintGiftCardSlips) {
                receiptType = ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
            }
            if (orderAction == DBOrder.Action.PrintInvoiceCopy) {
                receiptType = ReceiptSettings.ReceiptType.INVOICE_COPY;
            }
            // printOrderReceipts dismisses this dialog after queuing the print.
            printOrderReceipts(ReceiptSettings.RenderMode.RECEIPT_PRINT, receiptType);
        }

        if (orderAction == DBOrder.Action.SendToKitchen) {
            TicketActionHelper.sendOrderToKitchen(mOrder, getParentFragmentManager());
        }

        if (orderAction == DBOrder.Action.UpdateRewards) {
            TicketActionHelper.updateSynergyRewards(mOrder, getChildFragmentManager(), arg -> refreshOrder());
        }

        if (orderAction == DBOrder.Action.ShippingCancel) {
            onShippingCancelRequested(mOrder);
        }

        if (orderAction == DBOrder.Action.ShippingStatus) {
            onShippingStatusUpdateRequested(mOrder);
        }

        if (orderAction == DBOrder.Action.Void) {
            onVoidOrder();
        }

        if (orderAction == DBOrder.Action.Text) {
            TicketActionHelper.requestEmailOrPhone(getActivity(), mOrder, false);
        }

        if (orderAction == DBOrder.Action.Refund) {
            onRefund();
        }

        if (orderAction == DBOrder.Action.Delete) {
            onDeleteOrder();
        }
        if (orderAction == DBOrder.Action.ResendOrder) {
            // Marks the order and its children as inserted, then closes the dialog.
            Diagnostics.markOrderWithChildrenAsInserted(mOrder);
            dismiss();
        }
        if (orderAction == DBOrder.Action.PrintCheck) {
            // A split order opens the split-bill flow instead of printing one check.
            if (mOrder.isSplit) {
                showSplitBill(mOrder);
                return;
            }
            printOrderReceipts(ReceiptSettings.RenderMode.CHECK_PRINT, null);
        }
        if (orderAction == DBOrder.Action.PrintQRCodeSlips) {
            printOrderReceipts(ReceiptSettings.RenderMode.QR_PRINT, null);
        }
        if (orderAction == DBOrder.Action.PrintSummarySlip) {
            printOrderReceipts(ReceiptSettings.RenderMode.SUMMARY_PRINT, null);
        }
        if (orderAction == DBOrder.Action.SplitBill) {
            showSplitBill(mOrder);
        }
        if (orderAction == DBOrder.Action.OrderReference) {
            showOrderReferencePrompt(mOrder);
        }

        if (orderAction == DBOrder.Action.AdjustTip) {
            TicketActionHelper.showTipAdjustDialog(mOrder, getChildFragmentManager());
        }

        if (orderAction == DBOrder.Action.CancelRefund) {
            TicketActionHelper.onCancelRefund(mOrder);
        }

        if (orderAction == DBOrder.Action.OpenCustomerProfile) {
            DBCustomer customer = mOrder.getCustomer();
            // The profile opens only for a customer that passes the validity check; otherwise the
            // action does nothing.
            if (DBCustomer.isValidCustomer(customer)) {
                CustomerDetailPopup.show(getChildFragmentManager(), customer);
            }
        }

        if (orderAction == DBOrder.Action.OpenAppointment) {
            // The dialog is dismissed through the callback given to the booking helper.
            BookingInfoHelper.openRelatedAppointment(mOrder, this::dismiss);
        }
    }

    public void onShippingCancelRequested(DBOrder order) {
        // Listener notification and dismissal happen only when the cancellation reports success.
        TicketActionHelper.onShippingCancelRequested(getActivity(), order, new Callback<Void>() {
            @Override
            public void onSuccess(Void arg) {
                if (getListener() != null) {
                    getListener().onOrderChanged();
                }

                dismiss();
            }
        });
    }

    public void onShippingStatusUpdateRequested(DBOrder order) {
        // A true result skips the listener; the dialog itself is dismissed right after the status
        // dialog is requested, without waiting for the result.
        TicketActionHelper.showChangeStatusDialog(getActivity(), order, arg -> {
            if (arg) {
                return;
            }

            if (getListener() != null) {
                getListener().onOrderChanged();
            }
        });

        dismiss();
    }


    /**
     * Print dialogs are shown in the parent fragment manager, so they outlive this dialog, which
     * is dismissed on the next step.
     */
    private void printOrderReceipts(ReceiptSettings.RenderMode renderMode, ReceiptSettings.ReceiptType receiptType) {
        ReceiptSettings settings = new ReceiptSettings(renderMode, receiptType);
        printReceiptForOrder(mOrder, settings, getParentFragmentManager());
        dismiss();
    }

    private void showSplitBill(DBOrder order) {
        // refreshOrder is called back when the split flow finishes.
        TicketActionHelper.showSplitBill(order, getChildFragmentManager(), this::refreshOrder);
    }

    protected void showOrderReferencePrompt(DBOrder order) {
        TicketActionHelper.showOrderReferencePrompt(order, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                refreshOrder();
            }
        });
    }

    public void refreshOrder() {
        if (mOrder != null) {
            // Drops the cached order and its relations, then reloads it by mobile id so later
            // reads see stored values; the listener is told about the change even when there was
            // no order.
            mOrder.removeFromCacheWithRelations();
            setOrder(SyncableEntity.findByMobileId(DBOrder.class, mOrder.mobileId));
        }

        if (getListener() != null) {
            getListener().onOrderChanged();
        }
    }

    private void onRefund() {
        // Refund handling is left to the listener; the dialog is dismissed whether or not a
        // listener exists.
        if (getListener() != null) {
            getListener().onOrderRefundRequested(mOrder);
        }

        dismiss();
    }

    private void onVoidOrder() {
        // Dismissal and the listener call happen only in the helper's completion callback.
        TicketActionHelper.onVoidOrderRequested(mOrder, getChildFragmentManager(), () -> {
            dismiss();

            if (getListener() != null) {
                getListener().onOrderChanged();
            }
        });
    }

    private void onDeleteOrder() {
        // On successful deletion the listener is notified before the dialog closes.
        TicketActionHelper.onDeleteOrder(mOrder, getChildFragmentManager(), new Callback<Void>() {
            @Override
            public void onSuccess(Void arg) {
                if (getListener() != null) {
                    getListener().onOrderChanged();
                }

                dismiss();
            }
        });
    }

    public void showActionButton(boolean show) {
        // Stored only; it takes effect the next time the header is built.
        mShowActionButton = show;
    }

    /**
     * Lets callers supply the dialog class used for receipts; it is called once for every receipt
     * dialog shown in a print pass.
     */
    public interface OrderReceiptDialogBuilder {
        OrderDetailsDialog createReceiptDialogFragment();
    }

    /**
     * Callbacks are made from this dialog's action flows, and every call site skips them when no
     * listener is set.
     */
    public interface EventListener {
        /**
         * Notify the listener about changes in the order
         */
        void onOrderChanged();

        /**
         * Notify the listener that refund for the order was requested
         *
         * @param order {@link DBOrder} instance
         */
        void onOrderRefundRequested(DBOrder order);
    }
}
