/*
 * Shows an order's items in a list with a header and footer, and prints the order on each prepared
 * printer. setOrder stores the order and debounces a rebuild on the main looper. invalidateView
 * then refills the header and footer and sets a new adapter built from the shared mSettings and
 * mVisibilitySettings. A sync broadcast reloads the order by its mobile id through the same
 * setOrder path. printReceipts walks the printers and rewrites mSettings for each one. Depending
 * on the render mode, it prints text receipts, screenshots of freshly inflated label views, or an
 * async screenshot of the list itself, and posts dismiss at the end.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Devices.Printer.ReceiptPrinting;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.RegisterMasterContainerFragment;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICListView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class OrderDetailsFragment extends PrintableFormFragment {

    /**
     * This list is also the view that getPrintableView returns and that the async capture
     * screenshots.
     */
    protected ICListView mListView;

    private DBOrder mOrder;

    protected OrderDetailsHeader mHeaderView;
    protected OrderDetailsFooter mFooterView;

    /**
     * By default, company info is shown, every footer field bit is set, compact mode is off, and
     * itemResId is null, which lets getItemLayoutResId pick the layout from the compact flag.
     */
    public static class VisibilitySettings
    {
        public boolean showCompanyInfo;
        public boolean showInCompactMode;
        /**
         * This is a bit mask handed to the footer's setVisibleTotalFields. Integer.MAX_VALUE sets
         * every bit except the sign bit.
         */
        public int fieldsVisibility;
        public Integer itemResId;

        public VisibilitySettings(){
            this.showCompanyInfo = true;
            this.fieldsVisibility = Integer.MAX_VALUE;
        }
    }

    protected VisibilitySettings mVisibilitySettings = new VisibilitySettings();

    /**
     * The returned boolean becomes the checked state of the clicked row.
     */
    public interface OrderItemSelectListener {
        boolean onOrderItemSelected(DBOrderItem item);
    }

    private OrderItemSelectListener mItemSelectListener;

    /**
     * The handler is bound to the main looper, so the debounced invalidateView always runs on the
     * UI thread.
     */
    private Handler mInvalidateHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks in setOrder can cancel the rebuild
     * that is still pending.
     */
    private Runnable mInvalidateRunnable = this::invalidateView;

    public void setOrder(DBOrder order){
        LogManager.performanceLog("OrderDetailsFragment.setOrder (order=%s) — scheduling invalidateView in 500ms",
                order != null ? order.mobileId : "null");
        mOrder = order;

        // For example, calls at 0 ms and 300 ms produce a single rebuild at 800 ms using the later
        // order.
        mInvalidateHandler.removeCallbacks(mInvalidateRunnable);

        // Debounce consecutive invalidations by 500ms.
        mInvalidateHandler.postDelayed(mInvalidateRunnable, 500);
    }

    public DBOrder getOrder(){
        return mOrder;
    }

    public void setItemSelectListener(OrderItemSelectListener itemSelectListener) {
        this.mItemSelectListener = itemSelectListener;
    }

    public VisibilitySettings getVisibilitySettings() {
        return mVisibilitySettings;
    }

    /**
     * Header and footer layouts depend on compact mode, so they are rebuilt when a view exists.
     * Before the view is created, onCreateView and onViewCreated apply the new settings instead.
     */
    public void setVisibilitySettings(VisibilitySettings visibilitySettings){
        this.mVisibilitySettings = visibilitySettings;

        View currentView = this.getView();
        if (currentView != null){
            this.setUpHeaderAndFooter(LayoutInflater.from(currentView.getContext()));
            invalidateView();
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe, "SEARCHED_ORDER_DETAILS_DID_SYNC", mSearchedOrderDataDidSyncListener);
    }

    protected BroadcastReceiver mSearchedOrderDataDidSyncListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadCurrentOrder();
        }
    };

    /**
     * The cached order is removed before the lookup by mobile id. The result, which may be null,
     * goes through setOrder, so the view refreshes only after the 500 ms debounce.
     */
    private void reloadCurrentOrder(){
        if (mOrder == null)
            return;

        LogManager.performanceLog("OrderDetailsFragment.reloadCurrentOrder START (mobileId=%s)", mOrder.mobileId);
        mOrder.removeFromCacheWithRelations();
        DBOrder updatedOrder = SyncableEntity.findByMobileId(DBOrder.class, mOrder.mobileId);
        setOrder(updatedOrder);
        LogManager.performanceLog("OrderDetailsFragment.reloadCurrentOrder END");
    }

    @Override
    protected View getPrintableView() {
        return mListView;
    }

    @Override
    public void printReceipts() {
        List<Printer> printers = preparePrinters();

        // With no printers or no order, the fragment dismisses at once and nothing prints.
        if (printers == null || mOrder == null) {
            dismiss();
            return;
        }

        // The server id is used when present, otherwise the mobile id; for example, id null and
        // mobileId 77 give 77.
        Long orderReference = mOrder.id != null ? Long.valueOf(mOrder.id) : mOrder.mobileId;

        for (int i = 0; i < printers.size(); i++) {
            Printer printer = printers.get(i);

            // A fresh builder is made for each printer. This printer's printable item count goes
            // into the shared mSettings before any branch reads it, and handleQrPrint later
            // overwrites it with the QR item count.
            ReceiptBuilder builder = new ReceiptBuilder(mOrder, mSettings);
            final int currentPrinterItems = builder.getPrintableItemsCount(printer, true);

            mSettings.setPrintableItemsCount(currentPrinterItems);

            mSettings.setPrinter(printer);

            if(mSettings.getRenderMode() == ReceiptSettings.RenderMode.QR_PRINT){
                handleQrPrint(printer, builder, orderReference);
            } else if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.SUMMARY_PRINT) {
                // The summary label shows only items that match this printer's selected tags. When
                // none match, this printer gets nothing.
                OrderTagSummaryLabel summaryLabel = (OrderTagSummaryLabel) LayoutInflater.from(getActivity()).inflate(R.layout.view_order_summary_label, (ViewGroup) getView(), false);
                summaryLabel.setSummaryGroupingEnabled(printer.isSummaryGroupingEnabled());
                List<String> selectedTags = printer.getSelectedTags();
                List<DBOrderItem> items = ListHelper.filter(mOrder.getItems(), item -> item.isPrintableOnSummaryReceipt(selectedTags));
                if(!items.isEmpty()){
                    summaryLabel.setSettings(mSettings);
                    summaryLabel.fillWithModel(mOrder, items, selectedTags);

                    Bitmap screenshotBitmap = ReceiptPrinting.createScreenshot(summaryLabel, printer);
                    printer.printImage(orderReference, screenshotBitmap, false);
                }
            } else {
                // The print index is the printer's position in the list. A Default layout on a
                // line-mode printer prints a text receipt. A Default layout without line mode, or
                // any layout not handled below, falls through to the list screenshot.
                if(mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT){
                    mSettings.setPrintIndex(i);
                    Printer.KitchenReceiptLayoutOption kitchenReceiptLayoutOption = printer.getKitchenReceiptLayoutOption();
                    if(kitchenReceiptLayoutOption == Printer.KitchenReceiptLayoutOption.Default){
                        if(printer.isLineModeSupported()){
                            printer.printReceipt(builder);
                            continue;
                        }
                    }

                    if (kitchenReceiptLayoutOption == Printer.KitchenReceiptLayoutOption.SingleItemLabel) {
                        // The offset is the difference between the two counts; for example, counts
                        // of 5 and 3 set an offset of 2.
                        final int printerItemsQty = builder.getPrintableItemsCount(printer, false);

                        mSettings.setPrintIndexOffset(printerItemsQty - currentPrinterItems);

                        // Only non-deleted items that this printer may print are kept, in the
                        // builder's arranged order. An empty result skips the printer.
                        final List<DBOrderItem> items = ListHelper.filter(builder.getArrangedOrderItems(),
                                item -> !item.isDeleted
                                && builder.isItemPrintable(item, printer));

                        if (items.isEmpty()){
                            continue;
                        }

                        // A single label view is inflated per printer and reused for every item;
                        // printItem refills it before each screenshot.
                        OrderDetailsLabel orderDetailItemLabel = (OrderDetailsLabel) LayoutInflater.from(getActivity()).inflate(R.layout.view_order_detail_item_label, (ViewGroup) getView(), false);
                        for (int index = 0; index < items.size(); index++) {
                            final DBOrderItem item = items.get(index);

                            mSettings.setPrintIndex(index);

                            if(printer.isKitchenTextMode()){
                                // In text mode, each item gets its own builder made from the
                                // current settings, which carry this item's print index.
                                ReceiptBuilder itemBuilder = new ReceiptBuilder(mOrder, new ReceiptSettings(mSettings));
                                itemBuilder.setOrderItem(item);
                                printer.printReceipt(itemBuilder);
                            } else {
                                printItem(printer, orderDetailItemLabel, item, orderReference);
                            }
                        }
                        continue;
                    } else if (kitchenReceiptLayoutOption == Printer.KitchenReceiptLayoutOption.OrderBarcode) {
                        // A text-mode printer gets the builder's receipt. Otherwise an
                        // OrderBarcodeLabel is filled and screenshotted, and it shares mSettings,
                        // so its barcode state and font size follow them.
                        if(printer.isKitchenTextMode()){
                            printer.printReceipt(builder);
                            continue;
                        }

                        OrderBarcodeLabel orderBarcodeLabelView = (OrderBarcodeLabel) LayoutInflater.from(getActivity()).inflate(R.layout.view_order_barcode_label, (ViewGroup) getView(), false);
                        orderBarcodeLabelView.setReceiptSettings(mSettings);
                        orderBarcodeLabelView.fillWithModel(mOrder);

                        Bitmap orderBarcodeBitmap = ReceiptPrinting.createScreenshot(orderBarcodeLabelView, printer);
                        printer.printImage(orderReference, orderBarcodeBitmap, false);
                        continue;
                    }
                }

                // The capture finishes later, so the list is re-rendered with a copy of this
                // printer's settings just before it, both posted in turn; later printers' passes
                // can't change what this capture shows. dismiss() below is posted after them.
                final ReceiptSettings printerSettings = new ReceiptSettings(mSettings);
                mListView.post(() -> {
                    mSettings = printerSettings;
                    invalidateView();
                });

                // Unlike the other image paths, this print call passes no order reference.
                ReceiptPrinting.createScreenshotAsync(mListView, printer, bitmap -> {
                    printer.printImage(bitmap, false);
                });
            }
        }

        mListView.post(this::dismiss);
    }

    /**
     * Prints one QR label per item that has QR info, using a single label view with QR enabled.
     * The count is the number of those items, and the index runs from 0 for each item; with no
     * such items, the printer prints nothing.
     */
    private void handleQrPrint(Printer printer, ReceiptBuilder receiptBuilder, Long orderReference){
        final List<DBOrderItem> itemsToPrint = ListHelper.filter(receiptBuilder.getArrangedOrderItems(), item ->
                        item.getQrCodeInfoOrNull() != null);

        if(itemsToPrint.isEmpty()){
            return;
        }

        mSettings.setPrintableItemsCount(itemsToPrint.size());

        OrderDetailsLabel orderDetailsLabel = (OrderDetailsLabel) LayoutInflater.from(getActivity()).inflate(R.layout.view_order_detail_item_label, (ViewGroup) getView(), false);
        orderDetailsLabel.enableQRCode();

        for (int index = 0; index < itemsToPrint.size(); index++) {
            DBOrderItem item = itemsToPrint.get(index);

            mSettings.setPrintIndex(index);

            printItem(printer, orderDetailsLabel, item, orderReference);
        }

    }

    /**
     * Settings are applied before filling so the label uses the current print index. The
     * screenshot is taken synchronously, so reusing the same label for the next item is fine.
     */
    private void printItem(Printer printer, OrderDetailsLabel orderDetailItemLabel, DBOrderItem item, Long orderReference){
        orderDetailItemLabel.setReceiptSettings(mSettings);
        orderDetailItemLabel.fillWithModel(item, mOrder);

        Bitmap screenshotBitmap = ReceiptPrinting.createScreenshot(orderDetailItemLabel, printer);

        printer.printImage(orderReference, screenshotBitmap, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.performanceLog("OrderDetailsFragment.onCreateView START");
        View view = inflater.inflate(getLayoutResId(), container, false);

        mListView = view.findViewById(R.id.listView);
        // Positions include header rows, so the item is fetched through the list rather than the
        // adapter. Without a listener or an item, the click changes nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DBOrderItem item = (DBOrderItem) mListView.getItemAtPosition(position);
                if (mItemSelectListener != null && item != null) {
                    mListView.setItemChecked(position, mItemSelectListener.onOrderItemSelected(item));
                }
            }
        });

        setUpHeaderAndFooter(inflater);

        LogManager.performanceLog("OrderDetailsFragment.onCreateView END");
        return view;
    }

    /**
     * Old header and footer are removed before new ones are added, so repeated calls from
     * setVisibilitySettings do not stack them. mListView must already be assigned.
     */
    private void setUpHeaderAndFooter(LayoutInflater inflater){
        if(mHeaderView != null) {
            mListView.removeHeaderView(mHeaderView);
        }
        if(mFooterView != null) {
            mListView.removeFooterView(mFooterView);
        }

        mHeaderView = createHeader(inflater);
        mFooterView = createFooter();

        if(mHeaderView != null) {
            mListView.addHeaderView(mHeaderView);
        }

        if(mFooterView != null) {
            mListView.addFooterView(mFooterView);
        }
    }

    protected int getLayoutResId(){
        return R.layout.fragment_order_details;
    }

    /**
     * Compact mode picks the compact header layout. The header is inflated against the list for
     * layout params but not attached here.
     */
    protected OrderDetailsHeader createHeader(LayoutInflater inflater){
        return (OrderDetailsHeader) inflater.inflate(mVisibilitySettings.showInCompactMode
                ? R.layout.view_order_detail_header_compact
                : R.layout.view_order_detail_header, mListView, false);
    }

    protected OrderDetailsFooter createFooter(){
        return mVisibilitySettings.showInCompactMode
                ? new OrderDetailsFooter(getActivity(), R.layout.view_order_detail_footer_compact)
                : new OrderDetailsFooter(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is the first fill. If no order is set yet, invalidateView returns early and a later
        // setOrder fills the view after its delay.
        invalidateView();
    }

    private void invalidateHeader(){
        if(mHeaderView == null){
            return;
        }

        mHeaderView.setShowCompanyInfo(mVisibilitySettings.showCompanyInfo);
        mHeaderView.setReceiptSettings(mSettings);
        mHeaderView.fillWithOrder(mOrder);
    }

    private void invalidateFooter(){
        if(mFooterView == null){
            return;
        }

        mFooterView.setVisibleTotalFields(mVisibilitySettings.fieldsVisibility);
        // Only compact mode overrides the payment row layout; otherwise the footer keeps its own.
        if (mVisibilitySettings.showInCompactMode) {
            mFooterView.setPaymentInfoItemResId(R.layout.order_detail_text_view_form_item_compact);
        }

        mFooterView.setReceiptSettings(mSettings);
        mFooterView.fillWithOrderFooterInfo(createFooterInfo());
    }

    protected void invalidateView() {
        // With no view or no order, nothing happens, which makes it harmless for the debounced
        // runnable to fire after the view is gone.
        if (getView() == null || mOrder == null) {
            return;
        }

        LogManager.performanceLog("OrderDetailsFragment.invalidateView START (items=%d)",
                mOrder.getItems().size());

        this.invalidateHeader();
        this.invalidateFooter();
        LogManager.performanceLog("OrderDetailsFragment.invalidateView after header+footer, before setAdapter");

        // A new adapter is built on every rebuild, so the current order and mSettings are picked
        // up.
        mListView.setAdapter(createOrderItemsAdapter());

        LogManager.performanceLog("OrderDetailsFragment.invalidateView END");
    }

    protected OrderDetailsFooter.OrderFooterInfo createFooterInfo(){
        return OrderDetailsFooter.OrderFooterInfo.create(mOrder);
    }

    protected DetailsOrderItemsAdapter createOrderItemsAdapter(){
        return new DetailsOrderItemsAdapter(this, mOrder, mSettings);
    }

    /**
     * This adapter takes its item layout from the fragment and always shows the divider on
     * discount rows. It skips the render-mode font sizing in compact mode.
     */
    public class DetailsOrderItemsAdapter extends RegisterMasterContainerFragment.OrderItemsAdapter {

        protected DetailsOrderItemsAdapter(ICFragment parent, DBOrder order, ReceiptSettings settings) {
            super(parent, order, settings);
        }

        @Override
        protected int getItemLayoutResId() {
            return OrderDetailsFragment.this.getItemLayoutResId();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            logItemCount();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
            logItemCount();
        }

        @Override
        protected void bindAsDiscount(ViewHolder viewHolder, DBOrderItem item) {
            super.bindAsDiscount(viewHolder, item);

            viewHolder.dividerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void applyFontSizeForRenderMode(View view, ViewHolder viewHolder, ReceiptSettings.RenderMode renderMode) {
            if (!mVisibilitySettings.showInCompactMode) {
                super.applyFontSizeForRenderMode(view, viewHolder, renderMode);
            }
        }

        private void logItemCount() {
            LogManager.log("DetailsOrderItemsAdapter items count: %d", this.getCount());
        }
    }

    /**
     * An explicit itemResId wins; otherwise the compact flag chooses between the two item layouts.
     */
    private int getItemLayoutResId() {
        if (mVisibilitySettings.itemResId != null) {
            return mVisibilitySettings.itemResId;
        }

        return mVisibilitySettings.showInCompactMode
                ? R.layout.item_of_order_compact
                : R.layout.item_of_order;
    }
}
