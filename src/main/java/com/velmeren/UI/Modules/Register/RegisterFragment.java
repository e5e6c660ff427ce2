/*
 * Drives the register screen: it hosts a cart container and a detail container of subpages, holds
 * the current DBOrder through the base class, and turns product picks, page-info maps, bookings,
 * tee-sheet check-ins, special orders, memberships and prepaid packages into order lines. Changing
 * the customer first strips the outgoing customer's benefits, then starts loads for the new one.
 * Charging runs validateOrder and then a callback chain whose steps return true when they start
 * asynchronous work, keeping the cart in Loading until the chain ends. Broadcast receivers keep
 * walk-in check-ins, customer data and the waiver queue in step with saves made elsewhere.
 */
package com.velmeren.UI.Modules.Register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;
import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompany.AstroConfiguration;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrder.OrderInvalidException;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderDiscount.AssignmentType;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSpecialOrder;
import com.velmeren.DB.Models.DBSpecialOrderItem;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Devices.KeyEventScanner;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.ActionCallback;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.UsbService;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.Syncronization.Specific.Astro.AstroHelper;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask.AstroItem;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask.AstroReward;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask.AstroRewardInfo;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask.AstroRewards;
import com.velmeren.Syncronization.Specific.Astro.ValidateAstroRewardsTask;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.Shipping.ValidateDeliveryTask;
import com.velmeren.Syncronization.Specific.TeeSheet.GetCheckInDetailsTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetGroupItem;
import com.velmeren.Syncronization.Specific.TeeSheet.UpdateCheckInTask;
import com.velmeren.Syncronization.Specific.TeeSheet.VoidCheckInTask;
import com.velmeren.Syncronization.Specific.WalkInCustomersPutTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.ProductGroupItemsPopup;
import com.velmeren.UI.Modules.Inventory.Detail.ProductAddPopupFragment;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.AstroOffersProcessing;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerPrepaidPackagesPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Discount.LoyaltyDiscountFragment;
import com.velmeren.UI.Modules.Register.Subpages.Discount.LoyaltyDiscountPopup;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.MatrixCombinationsPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Discovery.DiscoveryPrinterSettingsDialog;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.RegisterScannerDialog;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.RegisterScannerFragment;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

/**
 * Both containers report back through the listener interfaces implemented here, and the matrix and
 * prepaid-package popups call back into this class when a selection is made. Most order edits are
 * wrapped in performActionOnOrder, whose boolean result (see onCustomerSalesDownloaded) can be
 * false when changes to the order are not allowed.
 */
public class RegisterFragment extends BaseRegisterFragment implements RegisterMasterContainerFragment.EventListener, RegisterDetailContainerFragment.EventListener, MatrixCombinationsPopupFragment.EventListener, CustomerPrepaidPackagesPopupFragment.EventListener {
    /**
     * Returned by getShoppingCartFragment and used to add products, cancel per-order data loads
     * and start customer-data loads; it is only set in onCreateView, so helpers that may run
     * earlier check it for null.
     */
    private RegisterMasterContainerFragment mMasterFragment;
    /**
     * Hosts the register subpages (customer list and details, item details, shipping form,
     * waivers); it is created next to mMasterFragment and receives every new order through
     * setOrder.
     */
    private RegisterDetailContainerFragment mDetailFragment;
    /**
     * Overlay shown by mCustomerEditStateChangedReceiver while a customer edit is active; a tap on
     * it only broadcasts DISABLED_BACKGROUND_PRESSED.
     */
    private FrameLayout mDisabledBackground;
    private MatrixCombinationsPopupFragment mMatrixCombinationsPopupFragment;
    private CustomerPrepaidPackagesPopupFragment mCustomerPrepaidPackagesPopupFragment;
    /**
     * Non-null only while a delivery validation request is running;
     * validateOrderTypeOnServerIfNeeded treats a non-null value as work in progress and returns
     * true without calling its callback, and both completion paths reset it to null before
     * anything else.
     */
    private ValidateDeliveryTask mValidateDeliveryTask = null;

    /**
     * Set true just before the rewards request in checkAstroRewardsOnServer and back to false
     * first thing in its completion listener, before the view check, so a result arriving after
     * the view is gone does not leave the flag set.
     */
    private boolean mIsAstroRewardsSyncInProgress = false;
    /**
     * Holds the running reward validation task; together with the flag above it makes
     * performAstroRewardsProcessingIfNeeded report busy instead of starting a second request. It
     * is cleared in the task's completion listener after the view check passes.
     */
    private ValidateAstroRewardsTask mValidateAstroRewardsTask = null;

    /**
     * Both dialog fields are non-null while their dialog is showing and are reset by the dialog's
     * dismiss listener, which keeps repeated onResume calls from showing a second copy over one
     * already open.
     */
    private RegisterScannerDialog mRegisterScannerDialog;
    private DiscoveryPrinterSettingsDialog mDiscoveryPrinterSettingsDialog;
    /**
     * Lines still awaiting a signature after the user chose to sign waivers in validateOrder;
     * processNextPendingWaiver removes one line per call, and mCustomerDisplayWaiverInfoReceiver
     * calls it again after each cart-started waiver arrives.
     */
    private Queue<DBOrderItem> mPendingWaiverItems;

    /**
     * Adds productToBuy to the cart, but only when it needs neither attribute entry nor a matrix
     * choice, since neither dialog is offered on this path; otherwise it returns silently. Kits
     * are added component by component. Exceptions are printed and swallowed, so a failing
     * component leaves the components added before it in the cart.
     */
    @Override
    protected void productToBuyReceived(DBProductService productToBuy) {
        boolean shouldAddToCart = productToBuy.hasRequiredAttributes() == false
                && productToBuy.needsMatrixCombinationSelection() == false;

        if (!shouldAddToCart) return;

        try {
            List<DBProductService> itemsToBuy = new ArrayList<>();

            // A kit is all or nothing: if even one component requires attributes, itemsToBuy stays
            // empty and nothing is added, although the cart is still refreshed below. Example: a
            // kit of three where one component needs a size adds none of the three.
            if (productToBuy.isKit) {
                List<DBProductService> kitProducts = productToBuy.getKitProducts();
                List<DBProductService> kitProductsWithRequiredAttributes =
                        ListHelper.filter(kitProducts, new ListHelper.ItemDelegate<DBProductService, Boolean>() {
                            @Override
                            public Boolean getItem(DBProductService productService) {
                                return productService.hasRequiredAttributes();
                            }
                        });
                if (kitProductsWithRequiredAttributes.isEmpty()) {
                    itemsToBuy.addAll(kitProducts);
                }
            } else {
                itemsToBuy.add(productToBuy);
            }

            for (DBProductService itemToBuy : itemsToBuy) {
                // Each new line is checked against quantity on hand at once, and clearKitValues is
                // then called on the product that produced it, the same pairing used for kit
                // components in addProductService and addTeeSheetOrderItemToOrder.
                addProductService(itemToBuy).validateQuantityOnHand(true);
                itemToBuy.clearKitValues();
            }

            invalidateShoppingCart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BaseShoppingCartFragment getShoppingCartFragment() {
        return mMasterFragment;
    }

    @Override
    public void onChargeButtonPressed() {
        // An open item-detail edit is saved and closed before the base charge logic runs;
        // isItemDetailsOpened refuses validation while the attributes subpage is the current one.
        if (mDetailFragment != null) {
            mDetailFragment.saveAndCloseItemIfNeeded();
        }
        super.onChargeButtonPressed();
    }

    /**
     * The inflated view is kept in the base-class field view and returned as is on later calls, so
     * coming back to this fragment neither replaces the two child containers nor discards the
     * order in progress.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_register, container, false);

        mDetailContainer = view.findViewById(R.id.register_detail_container);

        mDisabledBackground = view.findViewById(R.id.disabled_background);
        // The overlay is looked up with a null check, so a layout without disabled_background
        // simply has no overlay and the edit-state receiver leaves it alone.
        if (mDisabledBackground != null) {
            mDisabledBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("DISABLED_BACKGROUND_PRESSED");
                    BroadcastManager.sendBroadcast(intent);
                }
            });
        }

        // Both containers get this fragment as their listener before being committed; the two
        // replace transactions are committed separately and are carried out by the fragment
        // manager after onCreateView returns.
        mDetailFragment = new RegisterDetailContainerFragment();
        mDetailFragment.setListener(this);

        mMasterFragment = new RegisterMasterContainerFragment();
        mMasterFragment.setListener(this);

        getFragmentManager().beginTransaction().replace(R.id.register_detail_container, mDetailFragment).commit();
        getFragmentManager().beginTransaction().replace(R.id.register_master_container, mMasterFragment).commit();

        // Because this sits after the cached-view return, a new empty order is installed only on
        // the first inflation; createEmptyOrder makes the current employee its salesperson.
        initWithOrder(createEmptyOrder());

        return view;
    }

    /**
     * On every resume the current employee becomes the order's salesperson. canOverwrite compares
     * references, so it is true whenever the stored salesperson is a different object from the one
     * getCurrentUser returns and false only when it is that very object. Both setup prompts are
     * then scheduled.
     */
    @Override
    public void onResume() {
        super.onResume();

        DBEmployee employee = DBEmployee.getCurrentUser();
        if (getOrder() != null) {
            boolean canOverwrite = getOrder().getSalesperson() != employee;
            getOrder().assignSalesPerson(employee, canOverwrite);
        }

        showRegisterScannerDialogIfNeeded();
        showPrinterDiscoverySettingsIfNeeded();
    }

    private void showRegisterScannerDialogIfNeeded() {
        if (!isRegisterScannerDialogNeeded()) return;

        // After the one-second delay the lambda shows the dialog only if none is open, a child
        // fragment manager exists and its state is not saved, since showing a DialogFragment after
        // state saving throws IllegalStateException.
        new Handler().postDelayed(() -> {
            FragmentManager fm = ActivityManagerBase.getChildFragmentManagerSafely(this);

            if (mRegisterScannerDialog == null && fm != null && !fm.isStateSaved()) {
                mRegisterScannerDialog = new RegisterScannerDialog();
                mRegisterScannerDialog.setListener(new RegisterScannerFragment.EventListener() {
                    @Override
                    public void onInputDeviceRegistered(InputDevice scannerInputDevice) {
                        // Registers the device the user picked as the scanner by passing its name
                        // and descriptor to KeyEventScanner.
                        String name = scannerInputDevice.getName();
                        String descriptor = scannerInputDevice.getDescriptor();
                        KeyEventScanner.registerInputDevice(name, descriptor);
                    }

                    // Left empty; this class reads the do-not-remind setting in
                    // isRegisterScannerDialogNeeded but does not write it.
                    @Override
                    public void doNotRemindButtonPressed() { }
                });

                // Clearing the field on dismiss lets a later onResume show the dialog again if it
                // is still needed.
                mRegisterScannerDialog.setDismissListener((dialogInterface) -> mRegisterScannerDialog = null);

                mRegisterScannerDialog.show(fm, "registerScannerDialog");
            }
        }, 1000);
    }

    /**
     * Build.VERSION_CODES.R is API level 30, so on older devices the prompt is never needed. On 30
     * and above it is needed only while no scanner descriptor is saved and the reminder has not
     * been turned off; for example an empty KES_DEVICE_DESCRIPTOR_KEY with
     * KES_DO_NOT_REMIND_TO_REGISTER_KEY false returns true.
     */
    private static boolean isRegisterScannerDialogNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }

        String deviceDescriptor = Settings.getString("KES_DEVICE_DESCRIPTOR_KEY");
        return TextUtils.isEmpty(deviceDescriptor)
                && !Settings.getBool("KES_DO_NOT_REMIND_TO_REGISTER_KEY");
    }

    /**
     * Skipped once Printer reports registered print types; otherwise the discovery dialog is
     * offered after the same one-second delay and fragment-state checks as the scanner prompt.
     */
    private void showPrinterDiscoverySettingsIfNeeded() {
        if (Printer.isRegisteredPrintTypes()) return;

        new Handler().postDelayed(() -> {
            FragmentManager fm = ActivityManagerBase.getChildFragmentManagerSafely(this);

            if (mDiscoveryPrinterSettingsDialog == null && fm != null && !fm.isStateSaved()) {
                mDiscoveryPrinterSettingsDialog = DiscoveryPrinterSettingsDialog.show(fm);
                // DiscoveryPrinterSettingsDialog.show can return null, in which case no dismiss
                // listener is attached and the field stays null, so the next resume tries again.
                if (mDiscoveryPrinterSettingsDialog == null) return;

                mDiscoveryPrinterSettingsDialog.setDismissListener((dialogInterface) -> {
                    mDiscoveryPrinterSettingsDialog = null;

                    // On dismiss, printers are refreshed through DeviceManager only when a USB
                    // service is currently running.
                    if (UsbService.getCurrentService() != null) {
                        DeviceManager.refreshPrinters();
                    }
                });
            }
        }, 1000);
    }

    @Override
    protected com.velmeren.Configuration.Module.Type getModuleType() {
        return com.velmeren.Configuration.Module.Type.REGISTER;
    }

    /**
     * Called with true to register and false to unregister, so each receiver is attached and
     * detached in matching pairs; the customer-change event name is taken from SyncableEntity for
     * DBCustomer, and both waiver-info actions share one receiver.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        Log.i("cash register", "Register fragment: observing broadcasts "+String.valueOf(observe));

        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCustomer.class), mCustomerDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(observe, "ORDER_DID_SAVE", mOrderDidSaveReceiver);
        BroadcastManager.observeBroadcast(observe, "ORDER_DELETED", mOrderDeletedReceiver);

        BroadcastManager.observeBroadcasts(observe, mCustomerEditStateChangedReceiver, "MODAL_BACKGROUND_STATE_CHANGE_REQUESTED");

        BroadcastManager.observeBroadcasts(observe, mCustomerDisplayWaiverInfoReceiver,
                "CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE", "POPUP_WAIVER_INFO_DID_ARRIVE");
    }


    /**
     * Short form used by processInfoForPage and processBuyAgainCustomer: it checks rewards on the
     * server and offers to add the customer's open appointments.
     */
    @Override
    protected void setOrderCustomer(DBCustomer customer, boolean showCustomerSubpage) {
        setOrderCustomer(customer, showCustomerSubpage,true,true);
    }

    /**
     * The whole swap runs inside performActionOnOrder and is ignored for a null customer. The
     * order is given the parent record from getParentOrSelf, so picking a child customer attaches
     * the parent to the order.
     */
    @Override
    protected void setOrderCustomer(final DBCustomer customer, final boolean showCustomerSubpage,
                                    boolean checkRewardsOnServer, final boolean showAppointmentConfirmation) {
        if (customer == null) {
            return;
        }

        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder order = getOrder();
                DBCustomer parentCustomer = customer.getParentOrSelf();

                // Pending data loads for the order are cancelled before the customer changes,
                // since the loads started below are for the new customer.
                mMasterFragment.cancelAllPendingDataLoadingRequests(order);

                // removeCustomerMembershipBenefits uses the customer argument only to decide
                // whether anything is removed (it must be a synced customer), so it is given the
                // outgoing customer before setCustomer replaces it; reward progress is cleared at
                // the same point.
                removeCustomerMembershipBenefits(order, order.getCustomer());
                removeAstroProgress(order);

                order.setCustomer(parentCustomer);
                // Only lines without a salesperson get the customer's preferred provider; lines
                // already assigned keep theirs.
                assignPreferredServiceProvider(parentCustomer);

                // Prepaid packages are checked with errors shown; the rewards amount is then
                // fetched unless the caller passed false, as onEditAppointmentDone does.
                checkPrepaidPackages(parentCustomer, true);

                if (checkRewardsOnServer) {
                    checkRewardsAmount(parentCustomer);
                }

                // These loads start after setCustomer so each runs for the parent record now
                // attached; loadAstroRewardsIfNeeded receives the order rather than the customer.
                loadCustomerSalesIfNeeded(parentCustomer);
                loadCustomerMembershipsIfNeeded(parentCustomer);
                loadCustomerBonusesIfNeeded(parentCustomer);
                loadCustomerNotesIfNeeded(parentCustomer);
                loadAstroRewardsIfNeeded(order);

                // processBookingCheckOut, processSpecialOrderCheckOut, processOrderPackageItem and
                // onEditAppointmentDone pass false, so the appointment prompt is not raised while
                // they set the customer; for booking checkout this keeps the prompt from offering
                // the bookings just added.
                if (showAppointmentConfirmation) {
                    addAppointmentIfNeeded(parentCustomer);
                }

                invalidateShoppingCart();

                // On a tablet the customer subpage is opened or reset depending on
                // showCustomerSubpage; on a phone that flag is ignored and the detail pane is
                // hidden instead.
                if (ICDevice.isTablet()) {
                    if (showCustomerSubpage) {
                        onCustomerButtonPressed();
                    } else {
                        mDetailFragment.resetCustomersSubpage();
                    }
                }

                if (!ICDevice.isTablet()) {
                    hideDetailFragment();
                }
            }
        });
    }

    /**
     * The base stores the order in mOrder; both containers are then handed that same instance, so
     * cart and detail views work on the same order object as this fragment.
     */
    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        mMasterFragment.setOrder(mOrder);
        mDetailFragment.setOrder(mOrder);
    }

    /**
     * The current employee is assigned with overwrite enabled, so the new order starts with
     * whoever is logged in as its salesperson.
     */
    @Override
    protected DBOrder createEmptyOrder() {
        DBOrder order = DBOrder.createEmptyOrder();
        order.assignSalesPerson(DBEmployee.getCurrentUser(), true);
        return order;
    }

    /**
     * Builds a separate payment-only order for an outstanding balance instead of reopening the old
     * one: it is an additional payment, disabled (clearOrderCustomer and onPutHoldAllowed refuse
     * to change disabled orders), tax exempt, and linked back through previousOrderId and
     * previousOrderMobileId. If no carrier product is found or the line cannot be built, a warning
     * is shown and the current order is left in place.
     */
    @Override
    protected void resumeTicketWithBalance(final DBOrder outstandingOrder) {
        DBOrder order = DBOrder.createEmptyOrder();
        order.setIsAdditionalPayment(true);
        order.setIsDisabled(true);

        order.previousOrderId = outstandingOrder.id;
        order.previousOrderMobileId = outstandingOrder.mobileId;

        order.setTaxExempt(true);

        final DBCustomer customer = outstandingOrder.getCustomer();
        if (customer != null) {
            order.setCustomer(customer);
        }

        final double previousBalance = outstandingOrder.balance;

        // The balance line needs a product to sit on: SKU "000" is tried first, and otherwise the
        // first product whose SKU is not "001" is used; both values are matched literally.
        DBProductService productToBuy = DBProductService.findBySku("000", "");
        if (productToBuy == null) {
            String condition = String.format("sku <> '%s'", "001");
            List<DBProductService> products = DBProductService.find(condition);
            if (products.size() > 0) {
                productToBuy = products.get(0);
            }
        }

        if (productToBuy != null) {
            try {
                DBOrderItem item = order.addProductService(productToBuy, false, false);
                item.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
                // The line's price is the old order's balance; for example a balance of 42.50
                // gives one line at 42.50, named with the old order's id, or with its mobile id
                // when the id is null.
                item.setPrice(previousBalance);
                item.name = String.format(
                        LocalizationManager.getString(R.string.unpaid_balance_for_order_format),
                        (outstandingOrder.id != null) ? outstandingOrder.id : outstandingOrder.mobileId);

                // The line is built first and added with addItem only after itemSource, price and
                // name are set, so the order receives it complete.
                order.addItem(item);
            } catch (Exception e) {
                e.printStackTrace();
                ICAlertDialog.warning("Not enough information to resume ticket");
                return;
            }
        } else {
            ICAlertDialog.warning("Not enough information to resume ticket");
            return;
        }

        // The new order replaces the current one only once its line is in place; the rewards check
        // comes after so it runs against the newly installed order and its customer.
        initWithOrder(order);

        if (customer != null) {
            checkRewardsAmount(customer);
        }
    }

    @Override
    public void onRainCheckButtonPressed() {
        LogManager.log("Raincheck button pressed.");
        // The base flag is set before validating, so the payment dialog opened after validation
        // can see that a rain-check refund was requested.
        mRainCheckRefundRequested = true;
        validateOrderAndShowPaymentDialog();
    }

    /**
     * Runs the pre-charge checks as a callback chain built bottom-up: tax request, then
     * validateOrderTypeOnServerIfNeeded, validatePromotionsOnServerIfNeeded,
     * performPrepaidPackagesProcessingIfNeeded, performAstroRewardsProcessingIfNeeded,
     * performLoyaltyIfNeeded, performAstroOffersProcessingIfNeeded, and finally avalaraCallback,
     * which resets the cart and runs callback. A step that returns true has started asynchronous
     * work, and its caller puts the cart into Loading until the end of the chain resets it.
     */
    @Override
    protected void validateOrderAndRunIfValid(final Runnable callback) {
        // If validateOrder stops for a prompt, this runnable is what the prompt calls afterwards,
        // restarting the whole validation rather than resuming in the middle.
        Runnable validateCallback = new Runnable() {
            @Override
            public void run() {
                validateOrderAndRunIfValid(callback);
            }
        };

        if (!validateOrder(validateCallback)) {
            return;
        }

        // Last link of the chain: it returns the cart to Default and runs the caller's callback.
        final Callback<Void> avalaraCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                setShoppingCartState(BaseShoppingCartFragment.State.Default);
                if (callback != null) {
                    callback.run();
                }
            }
        };

        // Runs after the loyalty step and starts offer processing, whose completion continues to
        // avalaraCallback.
        final Callback<Void> validateLoyaltyCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (performAstroOffersProcessingIfNeeded(avalaraCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        // Runs after reward processing and hands on to the loyalty popup.
        final Callback<Void> astroRewardsCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (performLoyaltyIfNeeded(validateLoyaltyCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        // Passed to the prepaid-package step; when that step finishes, reward processing starts.
        final Callback<Void> validatePromotionCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (performAstroRewardsProcessingIfNeeded(astroRewardsCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        // Passed to server promotion validation; when that finishes, the prepaid-package step
        // runs.
        final Callback<Void> validatePrepaidPackagesCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (performPrepaidPackagesProcessingIfNeeded(validatePromotionCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        // Passed to the order-type validation; when that finishes, promotions are validated on the
        // server.
        final Callback<Void> validateDeliveryDateCallback = new Callback<Void>(){
            @Override
            public void onSuccess(Void data) {
                if (validatePromotionsOnServerIfNeeded(validatePrepaidPackagesCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        // Passed to the tax request that starts the chain; when tax is settled, order type and
        // delivery are validated on the server.
        Callback<Void> validateOrderTypeOnServerCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (validateOrderTypeOnServerIfNeeded(validateDeliveryDateCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        // Entry point of the chain; Loading is set only when the tax request reports that it went
        // asynchronous.
        if (requestAvalaraTaxIfNeeded(false, true, validateOrderTypeOnServerCallback)) {
            setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        }
    }

    /**
     * Returns true only when every local check passes; each failure shows something to the user
     * and returns false. Checks run in a fixed order: pending data loads, the clock-in rule, an
     * open item-details subpage, the reference prompt and finally order.validate(). Where a prompt
     * can be resolved, callback is handed on so resolving it re-runs validation.
     */
    @Override
    protected boolean validateOrder(Runnable callback) {
        hideKeyboard();

        if (!validatePendingDataLoading(callback)) {
            return false;
        }

        if (!validateClockInForSaleRequirement()) {
            return false;
        }

        if (isItemDetailsOpened()) {
            return false;
        }

        final DBOrder order = getOrder();

        // The reference prompt comes before order.validate(); its wrapper keeps a null callback
        // null, so a caller without a retry just gets the prompt.
        if (order.needsReferencePrompt()) {
            Runnable confirmationCallback = callback == null ? null : new Runnable() {
                @Override
                public void run() {
                    callback.run();
                }
            };
            showOrderReferencePrompt(confirmationCallback);
            return false;
        }

        try {
            // validate() reports a problem as an OrderInvalidException whose type selects the
            // reaction below and whose user data may carry the offending line or shipping type.
            order.validate();
        } catch (OrderInvalidException ex) {
            final OrderInvalidException.Type errorType = ex.getType();
            final Object errorData = ex.getUserData();

            // EBT restrictions can be skipped: the listener excludes
            // VALIDATE_PARAM_EBT_RESTRICTION from later validation of this order and re-runs the
            // callback, so the retry passes this check.
            if (errorType == OrderInvalidException.Type.EbtRestrictions) {
                ICAlertDialog.confirm(LocalizationManager.getString(R.string.ebt_restrictions), ex.getMessage(),
                        R.string.app_general_ok, R.string.app_general_skip, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                order.excludeFromValidationParam(DBOrder.VALIDATE_PARAM_EBT_RESTRICTION);
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        });
                return false;
            }

            // Unlike the EBT, age-verification and waiver cases, the customer, shipping, item and
            // restriction cases do not return early: they navigate to what needs attention and
            // then fall through to showValidationError at the end.
            if (errorType == OrderInvalidException.Type.CustomerMissing
                    || errorType == OrderInvalidException.Type.CustomerRequiredForSubscription) {
                onCustomerButtonPressed();
            }

            if (errorType == OrderInvalidException.Type.ShippingInfoMissing
                    || errorType == OrderInvalidException.Type.NoItemsForShippingMethod) {
                Shipping.Type shippingType = order.getShippingOption();
                // When the exception carries a Shipping.Type it overrides the order's own option,
                // so the form opens for the method that failed.
                if (errorData instanceof Shipping.Type) {
                    shippingType = (Shipping.Type)errorData;
                }
                showShippingForm(shippingType);
            }

            // Age verification returns before showValidationError, so only the verification dialog
            // appears.
            if (errorType == OrderInvalidException.Type.AgeVerificationRequired) {
                showAgeVerificationDialog();
                return false;
            }

            // For these three types errorData is cast to DBOrderItem without a check, so the
            // exception must carry the line that needs action.
            if (errorType == OrderInvalidException.Type.ItemsNeedAction
                    || errorType == OrderInvalidException.Type.ReturnDetailsRequired
                    || errorType == OrderInvalidException.Type.ConflictedShippingMethods) {
                mDetailFragment.showDetailsForOrderItem((DBOrderItem)errorData);
            }

            // RestrictionsApplied only refreshes the cart before falling through to the generic
            // error.
            if (errorType == OrderInvalidException.Type.RestrictionsApplied) {
                invalidateShoppingCart();
            }

            // Waiver errors offer to sign now or dismiss. Signing builds mPendingWaiverItems from
            // lines that require a waiver, skipping only those both completed and not declined,
            // and then processes the queue one line at a time; dismissing selects the line the
            // exception points at.
            if (errorType == OrderInvalidException.Type.WaiverRequired) {
                ICAlertDialog.alert(ex.getAlertTitle(), ex.getMessage(), null,
                        R.string.waiver_sign_now, R.string.app_general_dismiss,
                        null, (dialog, which) -> {
                            mPendingWaiverItems = new LinkedList<>();

                            for (DBOrderItem item : order.getItems()) {
                                if (!item.waiverRequired()) continue;
                                // Example: a required waiver that is completed and not declined is
                                // skipped; a declined one is queued whatever its completed state;
                                // one not completed is queued.
                                if (!item.getCustomAttributes().waiverDeclined && item.waiverCompleted()) continue;
                                mPendingWaiverItems.add(item);
                            }
                            processNextPendingWaiver();
                        }, (dialog, which) -> selectOrderItemWithError(ex));
                return false;
            }

            // Every type not handled with an early return ends here, including those that opened a
            // subpage above.
            showValidationError(ex);
            return false;
        }

        return true;
    }

    /**
     * Compares exact classes, so only a ProductAttributesContainerFragment itself counts as open
     * item details, not a subclass. When it is current, the ItemDetailsOpened error is shown and
     * validation is refused.
     */
    @Override
    protected boolean isItemDetailsOpened() {
        if (mDetailFragment.getCurrentSubPage().getClass() != ProductAttributesContainerFragment.class) {
            return false;
        }

        showValidationError(new OrderInvalidException(OrderInvalidException.Type.ItemDetailsOpened));

        return true;
    }

    /**
     * Shows the next waiver in the queue, or the detail home page once the queue is empty or was
     * never filled; each queued line is passed to requestSignWaiver with true.
     */
    private void processNextPendingWaiver() {
        if (mPendingWaiverItems == null || mPendingWaiverItems.isEmpty()) {
            mDetailFragment.selectHomePage();
            return;
        }

        DBOrderItem nextItem = mPendingWaiverItems.poll();
        if (nextItem == null) return;

        mDetailFragment.requestSignWaiver(nextItem, true);
    }

    /**
     * A valid customer opens that customer's details; a missing or invalid one opens the customer
     * list to pick from.
     */
    @Override
    public void onCustomerButtonPressed() {
        DBOrder order = getOrder();
        if (order == null) return;

        DBCustomer customer = order.getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            mDetailFragment.onCustomerDetailsRequested(customer);
        } else {
            mDetailFragment.selectSubPageType(RegisterCustomersListContainerFragment.class);
        }
    }

    /**
     * Does nothing unless both the order and the requested subpage exist and the order's customer
     * is valid.
     */
    @Override
    public void onPosAlertPressed(CustomerDetailFragment.Subpage subpageToSelect) {
        DBOrder order = getOrder();
        if (order == null || subpageToSelect == null) return;

        DBCustomer customer = order.getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            mDetailFragment.onCustomerDetailsRequested(customer, subpageToSelect);
        }
    }

    /**
     * The popup reports back through onPrepaidPackageItemSelected, which reuses
     * processOrderPackageItem; nothing opens when the order has no valid customer.
     */
    @Override
    public void onCustomerPackagesButtonPressed() {
        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        if (DBCustomer.isValidCustomer(customer)) {
            mCustomerPrepaidPackagesPopupFragment = new CustomerPrepaidPackagesPopupFragment();
            mCustomerPrepaidPackagesPopupFragment.setCustomer(customer);
            mCustomerPrepaidPackagesPopupFragment.setListener(this);

            PopupFragment.show(getFragmentManager(), mCustomerPrepaidPackagesPopupFragment);
        }
    }

    /**
     * Clearing goes through performActionOnOrder like other order edits, so it does not run when
     * changes to the order are not allowed.
     */
    @Override
    public void onCustomerClearButtonPressed() {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                clearOrderCustomer();
            }
        });
    }

    /**
     * Disabled orders, such as the additional-payment orders built in resumeTicketWithBalance,
     * keep their customer. Otherwise the outgoing customer's membership discounts and reward
     * progress are removed while it is still attached, the customer info is cleared, pending loads
     * are cancelled and the guest customer, when one exists, is set in its place.
     */
    @Override
    protected void clearOrderCustomer() {
        DBOrder order = getOrder();
        if (order != null && !order.isDisabled()) {
            removeCustomerMembershipBenefits(order, order.getCustomer());
            removeAstroProgress(order);
            order.setCustomerInfo(null);

            mMasterFragment.cancelAllPendingDataLoadingRequests(order);

            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            if (guestCustomer != null) {
                order.setCustomer(guestCustomer);
            }
            invalidateShoppingCart();
            mDetailFragment.resetCustomersSubpage();
        }
    }

    private void showShippingForm(Shipping.Type shippingType) {
        // addRegisterSubPage returns the position of the shipping subpage in the detail container,
        // or -1 when it was not added, in which case no order type is set.
        int index = addRegisterSubPage(OrderTypeContainerFragment.class);
        if (index == -1) return;

        OrderTypeContainerFragment orderTypeContainerFragment =
                (OrderTypeContainerFragment) mDetailFragment.getSubPages().get(index);

        orderTypeContainerFragment.setOrderType(DBOrderType.fromShippingType(shippingType));
    }

    /**
     * Returns false after calling callback at once when loyalty does not apply to the order;
     * otherwise shows LoyaltyDiscountPopup and returns true, and the chain continues only when the
     * popup runs its completion runnable.
     */
    public boolean performLoyaltyIfNeeded(final Callback<Void> callback) {
        final DBOrder order = getOrder();

        if (!LoyaltyDiscountFragment.isAvailable(order)) {
            callback.onSuccess(null);
            return false;
        }

        LoyaltyDiscountPopup.show(getChildFragmentManager(), getOrder(), new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(null);
            }
        });

        return true;
    }

    /**
     * Offers unused prepaid packages that match cart lines; once the order's requested flag is
     * set, later runs skip it. Every path returns false, even when the dialog is shown, so the
     * caller does not set Loading while the question is open; both answers continue the chain.
     */
    private boolean performPrepaidPackagesProcessingIfNeeded(final Callback<Void> callback) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.enableKitPrepaidPackage) {
            callback.onSuccess(null);
            return false;
        }

        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        // Full refunds, system orders, customers that are not valid synced records and orders
        // already asked are passed straight through.
        if (order.isFullRefund() || order.isSystem()
                || !DBCustomer.isValidSyncedCustomer(customer)
                || order.isPrepaidPackagesRequested()) {
            callback.onSuccess(null);
            return false;
        }

        final List<DBOrderPackageItem> applicablePackages = getApplicablePrepaidPackages(order, customer);
        // The flag is set before the emptiness check, so a lookup that finds nothing also counts
        // as asked and later validation runs of this order skip the lookup.
        order.setPrepaidPackagesRequested(true);

        if (applicablePackages.isEmpty()) {
            callback.onSuccess(null);
            return false;
        }

        ICAlertDialog.confirm(R.string.prepaid_packages_available, Integer.valueOf(R.string.prepaid_packages_apply_prompt),
                R.string.app_general_yes, R.string.app_general_no,
                (dialog, which) -> {
                    // Accepting applies every listed package in turn through
                    // processOrderPackageItem, which may change line quantities and the order's
                    // customer before the chain continues.
                    for (DBOrderPackageItem orderPackageItem : applicablePackages) {
                        processOrderPackageItem(orderPackageItem, customer);
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                },
                (dialog, which) -> {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                });

        return false;
    }

    /**
     * Returns true without calling callback while a reward sync or validation is already running,
     * since that work holds its own callback. With the integration off the chain continues at
     * once.
     */
    private boolean performAstroRewardsProcessingIfNeeded(final Callback<Void> callback) {
        if (mIsAstroRewardsSyncInProgress || mValidateAstroRewardsTask != null) {
            return true;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.enableAstroIntegration) {
            callback.onSuccess(null);
            return false;
        }

        DBOrder order = getOrder();
        final List<DBOrderItem> items = order.getItems();

        // Refunds, system orders and orders whose rewards were already requested are not offered
        // new rewards; instead, if non-refund reward lines are present they are revalidated on the
        // server, and otherwise the chain continues.
        if (order.isFullRefund() || order.isSystem() || order.isAstroRewardsRequested()) {
            final List<DBOrderItem> itemWithAstroRewardsList =
                    ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem orderItem) {
                            return orderItem.isAstroReward() && !orderItem.isRefund();
                        }
                    });
            boolean hasAstroRewards = !itemWithAstroRewardsList.isEmpty();

            if (hasAstroRewards) {
                return validateAstroRewardsOnServer(callback);
            } else {
                callback.onSuccess(null);
                return false;
            }
        }

        final AstroConfiguration astroConfiguration = company.getAstroConfiguration();

        // Any other order fetches the customer's rewards; checkAstroRewardsOnServer returns false
        // even while its request is pending and sets the Loading state itself.
        return checkAstroRewardsOnServer(astroConfiguration, callback);
    }

    /**
     * Groups the order's non-refund reward lines by reward id into an AstroRewards request, each
     * line contributing its matched SKU and quantity, and asks the server which rewards are still
     * valid; returns true while the request runs. When the order or company is missing, or the
     * customer is not a valid synced record, it returns false without calling callback, so the
     * chain stops at this step.
     */
    private boolean validateAstroRewardsOnServer(final Callback<Void> callback) {
        DBOrder order = getOrder();
        final DBCompany company = DBCompany.currentCompany();

        if (order == null || company == null) {
            return false;
        }

        List<DBOrderItem> items = order.getItems();
        final List<DBOrderItem> astroRewardItems = ListHelper.filter(items,
                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return item.isAstroReward();
                    }
                });

        AstroRewards astroRewards = new AstroRewards();

        for (final DBOrderItem item : astroRewardItems) {
            if (item.isRefund()) continue;

            final DBProductService productService = item.getProductService();
            if (productService == null) continue;

            // Lines sharing a reward id are collected under one AstroReward; the first line with a
            // given id creates the entry that later lines find here.
            AstroReward reward = ListHelper.firstOrDefault(astroRewards.rewards,
                    new ListHelper.ItemDelegate<AstroReward, Boolean>() {
                        @Override
                        public Boolean getItem(AstroReward reward) {
                            return reward.rewardId.equals(item.getAstroRewardId());
                        }
                    });

            if (reward == null) {
                reward = new AstroReward();
                reward.rewardId = item.getAstroRewardId();
                astroRewards.rewards.add(reward);
            }

            AstroItem astroItem = new AstroItem();
            // Vendor quantity converts the line's quantity into purchasing units: for example 12
            // units with a purchasing quantity of 6 gives 2. A purchasing quantity of zero or less
            // yields 0 instead of dividing.
            double vendorQuantity = item.getPurchasingQuantity() > 0 ?
                    Money.divide(item.quantity, item.getPurchasingQuantity()) : 0;

            astroItem.sku = company.getAstroConfiguration().getMatchingFieldValue(productService);
            // The SKU sent is whatever field the company's configuration matches products on, and
            // the quantity is the vendor figure only for lines that use vendor units.
            astroItem.quantity = item.useVendor() ? vendorQuantity : item.quantity;
            reward.eligibleProducts.add(astroItem);
        }

        DBCustomer customer = order.getCustomer();
        if (customer == null || !DBCustomer.isValidSyncedCustomer(customer)) {
            // removing Astro products from the Order if the customer is not valid
            removeInvalidAstroRewards(astroRewards.rewards);
            return false;
        }

        astroRewards.customerId = customer.id;
        mValidateAstroRewardsTask = new ValidateAstroRewardsTask(astroRewards,
                new TaskWithResultCompletionListener<List<AstroReward>>() {
                    @Override
                    public void onCompleted(ICJsonTask task, boolean success, String message,
                                            List<AstroReward> invalidAstroRewards) {
                        // A result arriving after the view is gone is ignored.
                        if (getView() == null) return;

                        setShoppingCartState(BaseShoppingCartFragment.State.Default);
                        mValidateAstroRewardsTask = null;

                        // Only a successful, non-empty answer can let the chain continue, and only
                        // when none of the returned rewards is marked invalid; invalid ones are
                        // removed and the chain stops. A failed call or an empty or null list is
                        // treated as all rewards invalid and removes every reward line collected
                        // above.
                        if (success && invalidAstroRewards != null && !invalidAstroRewards.isEmpty()) {
                            List<AstroReward> invalidAstroRewardItems =
                                    ListHelper.filter(invalidAstroRewards, new ListHelper.ItemDelegate<AstroReward, Boolean>() {
                                        @Override
                                        public Boolean getItem(AstroReward item) {
                                            return !item.isValid;
                                        }
                                    });
                            if (invalidAstroRewardItems.isEmpty()) {
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            } else {
                                removeInvalidAstroRewards(invalidAstroRewardItems);
                            }
                        } else {
                            removeInvalidAstroRewards(astroRewards.rewards);
                        }
                    }
                });
        // Loading is set just before execute, and the completion listener puts the cart back to
        // Default.
        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mValidateAstroRewardsTask.execute();

        return true;
    }

    /**
     * Shows the validation error first, then removes every line whose reward id equals one of the
     * given rewards' ids; the lines are removed with the flag false, and onOrderChanged and the
     * cart refresh run once after all removals.
     */
    private void removeInvalidAstroRewards(List<AstroReward> invalidAstroRewards) {
        final DBOrder order = getOrder();
        final List<DBOrderItem> items = order.getItems();

        ICAlertDialog.error(R.string.astro_validation_error);

        for (AstroReward invalidReward : invalidAstroRewards) {
            final AstroReward reward = invalidReward;
            List<DBOrderItem> invalidRewardItems = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return Objects.equals(reward.rewardId, item.getAstroRewardId());
                }
            });
            for (DBOrderItem invalidItem : invalidRewardItems) {
                order.removeItem(invalidItem, false);
            }
        }

        order.onOrderChanged();
        invalidateShoppingCart();
    }

    /**
     * Fetches the customer's available rewards and, if any apply to lines in the cart, asks
     * whether to use them. Every path returns false; Loading is set here and reset in the
     * listener, and every listener path except the destroyed-view one ends by calling callback,
     * directly or through processAstroRewards.
     */
    private boolean checkAstroRewardsOnServer(final AstroConfiguration astroConfiguration, final Callback<Void> callback) {
        final DBOrder order = getOrder();
        final DBCustomer customer = order.getCustomer();

        if (! DBCustomer.isValidCustomer(customer)) {
            callback.onSuccess(null);
            return false;
        }

        mIsAstroRewardsSyncInProgress = true;
        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        AstroRewardsSyncManager.requestAstroRewards(customer, new TaskWithResultCompletionListener<List<AstroReward>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, List<AstroReward> astroRewards) {
                // Cleared before the view check so a result arriving after the view is gone does
                // not leave later validations blocked on the flag.
                mIsAstroRewardsSyncInProgress = false;

                if (getView() == null) return;

                // Customer data is reloaded and the order marked as requested before the result is
                // examined, so a failed or empty answer also stops
                // performAstroRewardsProcessingIfNeeded from fetching again for this order; later
                // runs only revalidate existing reward lines.
                order.reloadCustomerData();
                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                order.setAstroRewardsRequested(true);

                if (success && astroRewards != null && !astroRewards.isEmpty()) {
                    // filterAstroRewards narrows the list for this order; each remaining reward is
                    // then matched to a free item among the cart lines, and rewards with no
                    // applicable item are dropped. If nothing is left the chain continues without
                    // a prompt.
                    List<AstroReward> filteredAstroRewards = filterAstroRewards(order, astroRewards);

                    if (filteredAstroRewards.isEmpty()) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                        return;
                    }

                    List<DBOrderItem> orderItems = order.getItems();
                    final List<AstroRewardInfo> astroRewardInfoList = new ArrayList<>();
                    for (AstroReward reward : filteredAstroRewards) {
                        AstroRewardInfo info = reward.getApplicableFreeItem(astroConfiguration, orderItems);
                        if (info != null) {
                            astroRewardInfoList.add(info);
                        }
                    }

                    if (astroRewardInfoList.isEmpty()) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                        return;
                    }

                    ICAlertDialog.confirm(R.string.astro_rewards_available, Integer.valueOf(R.string.astro_rewards_available_confirmation),
                            R.string.app_general_yes, R.string.app_general_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    for (AstroRewardInfo info : astroRewardInfoList) {
                                        // Every reward must pass validateCustomer for this
                                        // customer; a single failure continues the chain with none
                                        // of the rewards applied.
                                        if (! info.astroReward.validateCustomer(customer)) {
                                            if (callback != null) {
                                                callback.onSuccess(null);
                                            }
                                            return;
                                        }
                                    }

                                    // With createItems false a reward is applied only when the
                                    // cart already holds at least the free quantity of the
                                    // matching product; otherwise that reward is skipped.
                                    processAstroRewards(astroRewardInfoList, false, callback);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                }
                            });
                } else {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });

        return false;
    }

    /**
     * Redeems offers for the order through AstroOffersProcessing when the integration is on and
     * the order has offers, returning true while that runs. Success may first show the
     * applied-offers message; failure offers to dismiss or to continue anyway.
     */
    private boolean performAstroOffersProcessingIfNeeded(final Callback<Void> callback) {
        final DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();

        if (order == null || company == null || (! company.enableAstroIntegration)) {
            callback.onSuccess(null);
            return false;
        }

        if (! hasAstroOffer(order)) {
            callback.onSuccess(null);
            return false;
        }

        Callback<Object> astroOffersCallback = new Callback<Object>() {
            // onProgress resets the cart to Default, ending the Loading state set by the caller
            // before success or error arrives.
            @Override
            public void onProgress(Object object) {
                setShoppingCartState(BaseShoppingCartFragment.State.Default);
            }

            @Override
            public void onSuccess(Object object) {
                if((object instanceof AstroHelper.Response)) {
                    AstroHelper.Response response = (AstroHelper.Response) object;
                    if (response.data != null) {
                        String appliedOffersMessage =
                                AstroHelper.getAppliedOffersMessage(response.data.processedItems, order);

                        // With no message to show the order is finalized at once; otherwise
                        // finalization runs from the dialog's dismiss listener rather than the OK
                        // handler, so it happens however the non-cancelable dialog closes.
                        if (TextUtils.isEmpty(appliedOffersMessage)) {
                            finalizeAstroOffersProcessing(order, response, callback);
                        } else {
                            new CustomDialogBuilder(getContext())
                                    .setTitle(LocalizationManager.getString(R.string.applied_offers))
                                    .setMessage(appliedOffersMessage)
                                    .setCancelable(false)
                                    .setPositiveButton(Integer.valueOf(R.string.app_general_ok), (dialog, which) -> {})
                                    .setOnDismissListener(dialog -> finalizeAstroOffersProcessing(order, response, callback))
                                    .show();
                        }
                    } else {
                        // A response without data, or a success object of another type, still
                        // finalizes the order, just without creating a payment.
                        finalizeAstroOffersProcessing(order, null, callback);
                    }
                } else {
                    finalizeAstroOffersProcessing(order, null, callback);
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the cart is reset and refreshed and the error shown with the
                // processor's message. The dismiss listener stops the chain and, in offline mode,
                // opens the order discounts popup; continue anyway logs the current user with the
                // message and resumes the chain.
                setShoppingCartState(BaseShoppingCartFragment.State.Default);
                invalidateShoppingCart();
                String message = new StringBuilder(LocalizationManager.getString(R.string.redeeming_astro_offers_is_failed))
                        .append("\n\n")
                        .append(e != null ? e.getMessage() : "")
                        .toString();

                ICAlertDialog.confirm(LocalizationManager.getString(R.string.app_general_error), message,
                        R.string.app_general_dismiss, R.string.continue_anyway,
                        (dialog, which) -> {
                            if (!AstroConfiguration.isOnlineMode()) {
                                getShoppingCartFragment().showOrderDiscountsPopup(null);
                            }
                        },
                        (dialog, which) -> {
                            LogManager.log("Current user: %s continued charge with error: %s", DBEmployee.getCurrentUser(), message);
                            callback.onSuccess(null);
                        });
            }
        };

        AstroOffersProcessing astroOffersProcessing = new AstroOffersProcessing(order, astroOffersCallback);
        // Processing starts only when there are redemptions or online mode is on; otherwise the
        // chain continues immediately.
        if (astroOffersProcessing.hasRedemptions() || astroOffersProcessing.isOnlineMode()) {
            astroOffersProcessing.onInit();
            return true;
        }

        callback.onSuccess(null);
        return false;
    }

    /**
     * When a response is given, createAstroPaymentIfNeeded may add a payment for it; the order is
     * saved with its relations in either case before the chain continues.
     */
    private void finalizeAstroOffersProcessing(final DBOrder order, AstroHelper.Response response, Callback<Void> callback) {
        if (response != null) {
            order.createAstroPaymentIfNeeded(response);
        }
        order.saveWithRelations();

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * In online mode, for a synced customer on an order that is not a full refund, offers are
     * pending exactly when the order has no processed offer items yet. Otherwise offers exist when
     * any line has an active automatically assigned discount whose source is DiscountSource.Astro;
     * the nested firstOrDefault calls stop at the first such line.
     */
    private boolean hasAstroOffer(DBOrder order) {
        if (AstroConfiguration.isOnlineMode() && DBCustomer.isValidSyncedCustomer(order.getCustomer()) && !order.isFullRefund()) {
            return order.getAstroProcessedItems().isEmpty();
        }
        return ListHelper.firstOrDefault(order.getItems(), item -> ListHelper.firstOrDefault(
                item.getActiveOrderDiscounts(AssignmentType.AssignedAutomatically), orderDiscount -> {
                    DBDiscount discount = orderDiscount.getDiscount();
                    return discount != null && discount.getDiscountSource() == DBDiscount.DiscountSource.Astro;
                }) != null) != null;
    }

    /**
     * A validation already in flight returns true without calling callback. Orders that are not
     * preparable, or that skip remote validation, pass straight through. Otherwise the result
     * tells whether a request actually started: a missing shipping date opens the shipping form
     * instead, and false is returned without calling callback, stopping the chain.
     */
    private boolean validateOrderTypeOnServerIfNeeded(Callback<Void> callback) {
        if (mValidateDeliveryTask != null) return true;

        DBOrder order = getOrder();
        if (!order.isPreparable() || order.isSkipRemoteOrderValidation()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return false;
        }

        validateOrderTypeOnServer(callback);

        return mValidateDeliveryTask != null;
    }

    /**
     * Asks the server to confirm the delivery slot and fee. The task is stored in
     * mValidateDeliveryTask before execute, which is what validateOrderTypeOnServerIfNeeded checks
     * right after this returns.
     */
    private void validateOrderTypeOnServer(final Callback<Void> callback) {
        final DBOrder order = getOrder();

        if (order.shippingDate == null) {
            resetShippingDateAndShowShippingForm();
            return;
        }

        mValidateDeliveryTask = new ValidateDeliveryTask(order, new Callback<ValidateDeliveryTask.ValidateDeliveryResult>() {
            @Override
            public void onSuccess(ValidateDeliveryTask.ValidateDeliveryResult result) {
                // Both completions clear the task field before the view check so a later charge
                // attempt is not blocked by it.
                mValidateDeliveryTask = null;
                if (getView() == null) return;

                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                // A missing result or time means the slot was not confirmed: the dates are
                // cleared, the shipping form is shown and the chain does not continue.
                if (result == null || result.time == null) {
                    resetShippingDateAndShowShippingForm();
                    return;
                }

                // Detects a changed fee: originalFeeAmount is the existing delivery-fee line's
                // price (0 without one) and feeAmount the server's amount (0 when no fee is
                // returned). Example: a line at 5.00 and a null result.fee compare 5.00 with 0, so
                // the change toast appears. The comparison is exact.
                double feeAmount = 0., originalFeeAmount = 0.;

                DBOrderItem deliveryFeeItem = order.getDeliveryFeeItem();
                if (deliveryFeeItem != null) {
                    originalFeeAmount = deliveryFeeItem.getPrice();
                }

                try {
                    // applyDeliveryFee receives result.fee even when it is null; if it throws, the
                    // error is logged and the user is sent back to the shipping form.
                    order.applyDeliveryFee(result.fee);
                } catch (Exception e) {
                    LogManager.log(e);
                    resetShippingDateAndShowShippingForm();
                    return;
                }

                if (result.fee != null) {
                    feeAmount = result.fee.amount;
                }

                if (originalFeeAmount != feeAmount) {
                    ICAlertDialog.toastMessage(R.string.delivery_fee_amount_changed);
                }

                // The cart refresh is posted to the UI thread, while callback runs directly on the
                // thread delivering this result.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidateShoppingCart();
                    }
                });

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(Exception e) {
                mValidateDeliveryTask = null;
                if (getView() == null) return;

                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                resetShippingDateAndShowShippingForm();
            }
        });

        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mValidateDeliveryTask.execute();
    }

    /**
     * The shipping option is read before setShippingDates clears the dates so the form reopens
     * with the same method; the form is shown through runOnUiThread so this helper works from the
     * task callbacks above.
     */
    private void resetShippingDateAndShowShippingForm() {
        DBOrder order = getOrder();
        final Shipping.Type shippingType = order.getShippingOption();
        order.setShippingDates(null, null, null);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShippingForm(shippingType);
            }
        });
    }

    /**
     * Parks the current order and installs a new one. An order with no lines is simply replaced
     * and nothing is saved. Otherwise it is validated with VALIDATE_PARAM_ON_HOLD and saved as on
     * hold; a validation failure shows the error and keeps the order current. Returns whether the
     * order was replaced.
     */
    private boolean putOnHoldAndClearCurrentOrder() {
        DBOrder currentOrder = getOrder();
        if (currentOrder == null) return false;

        List<DBOrderItem> items = currentOrder.getItems();
        if (items.isEmpty()) {
            initWithNewOrder();
            return true;
        }

        currentOrder.setValidationParam(DBOrder.VALIDATE_PARAM_ON_HOLD);
        try {
            currentOrder.validate();

            currentOrder.saveAsOnHoldAndNotify();

            initWithNewOrder();
            return true;
        } catch (OrderInvalidException e) {
            showValidationError(e);
            return false;
        }
    }

    /**
     * Processes every recognized key in the map, in this fixed order, so one map can both load
     * bookings and set a customer. The package key needs its customer key too; the reward key
     * passes astroItem and product as they are, and processAstroReward ignores the call if either
     * is missing or of the wrong type.
     */
    @Override
    public void processInfoForPage(Map<String, Object> info) {
        super.processInfoForPage(info);

        if (info.containsKey("bookingMobileIds")) {
            processBookingData(info.get("bookingMobileIds"));
        }

        if (info.containsKey("teeSheetOrderId")) {
            processTeeSheetOrder(info.get("teeSheetOrderId"));
        }

        if (info.containsKey("orderPackageItem") &&
                info.containsKey("orderPackageItemCustomer")) {
            processOrderPackageItem(info.get("orderPackageItem"),
                    info.get("orderPackageItemCustomer"));
        }

        if (info.containsKey("customer")) {
            // The customer value is cast without a type check, unlike the other keys, so it must
            // be a DBCustomer.
            DBCustomer customer = (DBCustomer)info.get("customer");
            setOrderCustomer(customer, false);
        }

        if (info.containsKey("astroReward")) {
            processAstroReward(info.get("astroReward"),
                    info.get("astroItem"),
                    info.get("product"));
        }

        if (info.containsKey("specialOrder")) {
            processSpecialOrderCheckOut(info.get("specialOrder"));
        }

        if (info.containsKey("membershipInfo")) {
            onMembershipCharge(info.get("membershipInfo"));
        }
    }

    /**
     * Adds one unit with no employee or customer and with item discounts applied, through the
     * five-argument overload.
     */
    @Override
    protected void onBuyAgain(final DBProductService productService) {
        addProductService(productService, null, null, false, false);
    }

    /**
     * Builds a negative line that refunds a membership, on a return order for the membership's
     * customer. The carrier product must have SKU "002"; when it is missing the problem is logged
     * and toasted. Nothing happens when the membership lacks a customer or product id, the
     * customer is invalid or the product is not found.
     */
    @Override
    protected void onMembershipRefund(DBMembershipInfo membershipInfo, Double amountForRefund) {
        DBProductService productToBuy = DBProductService.findBySku("002", null);
        if (productToBuy == null) {
            String errorMessage =
                    LocalizationManager.getString(R.string.product_with_sku_not_found_format,
                            "002");
            LogManager.log(errorMessage);
            ICAlertDialog.toastError(errorMessage);
            return;
        }

        if (membershipInfo.customerId != null && membershipInfo.productId != null) {
            DBCustomer customer = SyncableEntity.findById(DBCustomer.class, membershipInfo.customerId);
            DBProductService parentProductService
                    = DBProductService.findById(DBProductService.class, membershipInfo.productId);
            if (!DBCustomer.isValidCustomer(customer) || parentProductService == null) return;

            // A non-null amountForRefund means a balance refund of exactly that amount; otherwise
            // the refundable amount is computed from the membership, and zero or less refuses the
            // refund. Example: amountForRefund 30 gives one line priced 30 with quantity -1 and
            // taxes disabled.
            final boolean isBalanceRefund = (amountForRefund != null);
            double refundPrice = isBalanceRefund ?
                    amountForRefund : DBMembershipInfo.getAmountForRefund(membershipInfo);
            if (refundPrice <= 0) {
                ICAlertDialog.toastError(LocalizationManager.getString(R.string.unable_membership_refund));
                return;
            }

            DBOrder order = getOrder();
            // With no current order a new one is installed first so the refund line has somewhere
            // to go.
            if (order == null) {
                initWithNewOrder();
                order = getOrder();
            }

            // The order gets the parent record and is marked as a return, while the line itself
            // keeps the membership's own customer, which may be a child.
            order.setCustomer(customer.getParentOrSelf());
            order.isReturn = true;

            try {
                final DBOrderItem item = order.addProductService(productToBuy, false);
                item.name = isBalanceRefund ?
                        LocalizationManager.getString(R.string.membership_balance_refund) :
                        LocalizationManager.getString(R.string.membership_refund);
                item.setCustomer(customer);
                item.setNotes(String.format("%s: %s", LocalizationManager.getString(R.string.membership_id), membershipInfo.membershipId));
                item.setPrice(refundPrice);
                // The refund line takes the membership product's tax category rather than the
                // carrier product's; only balance refunds disable taxes.
                item.taxCategoryId = parentProductService.taxCategoryId;
                item.quantity = -1;
                item.setMembershipRefund(true);

                if (isBalanceRefund) {
                    item.setDisableTaxes(true);
                }

                order.addItem(item, true);
            } catch (Exception e) {
                ICAlertDialog.reportException(e);
            }
        }
    }

    /**
     * Sets the customer from a buy-again request only when the order has no valid customer yet; an
     * existing valid customer is never replaced.
     */
    @Override
    protected void processBuyAgainCustomer(Object data) {
        if (! (data instanceof DBCustomer)) {
            return;
        }

        DBOrder order = getOrder();
        if (order != null) {
            DBCustomer currentCustomer = order.getCustomer();
            if (! DBCustomer.isValidCustomer(currentCustomer)) {
                final DBCustomer customer = (DBCustomer)data;
                setOrderCustomer(customer, false);
            }
        }
    }

    /**
     * Loads a tee-sheet check-in by id and builds a new order from it; non-Integer or zero values
     * are ignored. The progress dialog is dismissed before the result is examined, and on success
     * the check-in's id is overwritten with the requested id before use.
     */
    private void processTeeSheetOrder(Object value) {
        if (!(value instanceof Integer)) {
            return;
        }

        final Integer orderId = (Integer)value;
        if (orderId == 0) {
            return;
        }

        ICProgressDialog.loading(R.string.tee_sheet_loading_order);

        GetCheckInDetailsTask.CheckInDetailsRequest request = new GetCheckInDetailsTask.CheckInDetailsRequest();
        request.checkinId = orderId;

        GetCheckInDetailsTask fetchTask = new GetCheckInDetailsTask(request, new GetCheckInDetailsTask.GetCheckInDetailsCompletionListener() {
            @Override
            public void onGetCheckInDetailsCompleted(boolean success, String error, TeeSheetCheckIn teeSheetCheckIn) {
                ICProgressDialog.dismiss();

                if (success) {
                    teeSheetCheckIn.id = orderId;
                    createOrderFromTeeSheetCheckIn(teeSheetCheckIn);
                } else {
                    ICAlertDialog.toastError(error);
                }
            }
        });

        fetchTask.execute();
    }

    private void processOrderPackageItem(Object orderPackageItemObject, Object customerObject) {
        if (!(orderPackageItemObject instanceof DBOrderPackageItem)
                || !(customerObject instanceof DBCustomer)) {
            return;
        }

        final DBOrderPackageItem orderPackageItem = (DBOrderPackageItem)orderPackageItemObject;
        final DBCustomer applicableCustomer = (DBCustomer)customerObject;

        processOrderPackageItem(orderPackageItem, applicableCustomer);
    }

    /**
     * A package item can be redeemed only when it is not deleted, still holds a positive quantity
     * and its SKU resolves to a product that is not deleted; otherwise null.
     */
    private DBProductService getRedeemableProductService(DBOrderPackageItem orderPackageItem) {
        if (orderPackageItem.isDeleted || orderPackageItem.quantity <= 0) {
            return null;
        }

        // The package item may still refer to a product that has since been deleted
        DBProductService productService = DBProductService.findBySku(orderPackageItem.sku, null);
        if (productService == null || productService.isDeleted) {
            return null;
        }

        return productService;
    }

    /**
     * Quantity still redeemable in this order: the package's quantity minus what the order already
     * redeems against this package id. Example: a package of 5 with 2 already redeemed leaves 3;
     * zero or less means nothing is offered.
     */
    private double getAvailableRedemptionQuantity(DBOrder order, DBOrderPackageItem orderPackageItem) {
        double redeemedQuantity = order.getOrderPackageItemsQuantity(orderPackageItem.id, null);
        return Money.subtract(orderPackageItem.quantity, redeemedQuantity);
    }

    /**
     * Finds cart lines a package can pay for: lines with a product id that either matches the
     * package's product or whose SKU is among the products of the package's automated discount
     * code. Lines already marked prepaid and lines with zero or negative quantity, such as
     * returns, are excluded.
     */
    private List<DBOrderItem> getPossibleItemsToApply(final List<DBOrderItem> orderItems,
                                                       final DBOrderPackageItem orderPackageItem) {
        final Integer productId = orderPackageItem.productId;
        List<String> discountSkuList = new ArrayList<>();

        if (!TextUtils.isEmpty(orderPackageItem.discountCode)) {
            DBDiscount discount = DBDiscount.findByCouponCode(orderPackageItem.discountCode,
                    DBDiscount.Role.AutomatedDiscount);

            if (discount != null) {
                List<DBDiscountAppliedToProductService> discountProductList
                        = new ArrayList<>(discount.getAppliedProducts().values());
                discountSkuList = ListHelper.map(discountProductList,
                        productService -> productService.productSku);
            }
        }

        final List<String> finalDiscountSkuList = discountSkuList;

        return ListHelper.filter(orderItems, orderItem ->
                (orderItem.productId != null)
                        && (orderItem.productId.equals(productId) || finalDiscountSkuList.contains(orderItem.sku))
                        && !orderItem.isPrepaidPackage()
                        && orderItem.quantity > 0);
    }

    /**
     * Returns only package items usable now: the customer query string selects candidates (none
     * when it is empty), and each must resolve to a redeemable product, have quantity left after
     * this order's redemptions and match at least one cart line.
     */
    private List<DBOrderPackageItem> getApplicablePrepaidPackages(DBOrder order, DBCustomer applicableCustomer) {
        List<DBOrderPackageItem> result = new ArrayList<>();

        String conditionString = DBOrderPackageItem.getCustomerPackagesQuery(applicableCustomer);
        if (TextUtils.isEmpty(conditionString)) return result;

        List<DBOrderPackageItem> orderPackageItems = new Select().from(DBOrderPackageItem.class)
                .where(conditionString).execute();
        List<DBOrderItem> orderItems = order.getItems();

        for (DBOrderPackageItem orderPackageItem : orderPackageItems) {
            DBProductService productService = getRedeemableProductService(orderPackageItem);
            if (productService == null) continue;

            double availableQuantity = getAvailableRedemptionQuantity(order, orderPackageItem);
            if (availableQuantity <= 0) continue;

            List<DBOrderItem> possibleItemsToApply = getPossibleItemsToApply(orderItems, orderPackageItem);
            if (possibleItemsToApply.isEmpty()) continue;

            result.add(orderPackageItem);
        }

        return result;
    }

    /**
     * Redeems a package against the cart. It is ignored when the order already has a valid synced
     * customer who is neither the package holder nor related to them. Matching lines are consumed
     * in list order: a line no larger than what remains is converted whole; a larger line is
     * split, its copy taking the remainder. With no matching line, the package's product is added
     * as a prepaid line. The holder becomes the order's customer unless the current one is related
     * to them.
     */
    private void processOrderPackageItem(final DBOrderPackageItem orderPackageItem,
                                          final DBCustomer applicableCustomer) {
        DBOrder order = getOrder();
        if (order == null) return;

        DBProductService productService = getRedeemableProductService(orderPackageItem);
        if (productService == null) return;

        DBCustomer orderCustomer = order.getCustomer();
        if (DBCustomer.isValidSyncedCustomer(orderCustomer)) {
            if (!orderCustomer.id.equals(applicableCustomer.id)
                    && !orderCustomer.isRelativeOf(applicableCustomer)) {
                return;
            }
        }

        List<DBOrderItem> orderItems = order.getItems();
        double availableQuantity = getAvailableRedemptionQuantity(order, orderPackageItem);

        if (availableQuantity > 0) {
            List<DBOrderItem> possibleItemsToApply = getPossibleItemsToApply(orderItems, orderPackageItem);

            if (possibleItemsToApply.size() > 0) {
                for (DBOrderItem existingOrderItem : possibleItemsToApply) {
                    // Example with 3 available and matching lines of 2 and 4: the first line is
                    // converted whole, leaving 1; the second is reduced to 3, and a clone with
                    // quantity 1 is converted and inserted at position 0.
                    if (existingOrderItem.quantity <= availableQuantity) {
                        applyRedemptionQuantity(order, existingOrderItem, orderPackageItem.id, existingOrderItem.quantity);
                        availableQuantity = Money.subtract(availableQuantity, existingOrderItem.quantity);
                    } else {
                        existingOrderItem.quantity = Money.subtract(existingOrderItem.quantity, availableQuantity);
                        existingOrderItem.onItemChanged();

                        DBOrderItem orderItemData = existingOrderItem.clone(true);
                        if (orderItemData != null) {
                            applyRedemptionQuantity(order, orderItemData, orderPackageItem.id, availableQuantity);
                            availableQuantity = 0;

                            try {
                                // If inserting the clone fails, the error is toasted and the
                                // method returns before the customer and cart updates below.
                                order.addItem(orderItemData, 0, false);
                            } catch (Exception e) {
                                ICAlertDialog.toastError(e.getMessage());
                                LogManager.log(e);
                                return;
                            }
                        }
                    }

                    if (availableQuantity <= 0) break;
                }
            } else {
                // No cart line matches, so the package's product is added as a new prepaid line;
                // redemption quantity 1 is then applied to the first entry of the line list read
                // earlier.
                onProductServiceSelected(productService, null, null, true, false, true);
                if (!orderItems.isEmpty()) {
                    applyRedemptionQuantity(order, orderItems.get(0), orderPackageItem.id, 1.0d);
                }
            }

            // The holder is set without the appointment prompt but with the rewards check;
            // setOrderCustomer does its own work inside performActionOnOrder.
            if (orderCustomer == null || !orderCustomer.isRelativeOf(applicableCustomer)) {
                setOrderCustomer(applicableCustomer, false, true, false);
            }

            order.onOrderChanged();
            invalidateShoppingCart();
        }
    }

    /**
     * Turns a line into a prepaid redemption: links it to the package, switches off automated and
     * item-level discounts, sets both redemption quantity and quantity to the redeemed amount, and
     * attaches a 100 percent item discount. The package's discount code supplies that discount
     * when it resolves, otherwise an ad hoc 100 percent discount with the prepaid-package reason
     * is used; either way the saved order discount is forced to 100 percent.
     */
    private void applyRedemptionQuantity(final DBOrder order, final DBOrderItem orderItem,
                                         final Integer packageItemId, final Double redemptionQuantity) {
        orderItem.setPrepaidPackage(true);
        orderItem.orderPackageItemId = packageItemId;

        orderItem.setDisableAutomatedDiscounts(true);
        orderItem.setAutomatedOrderDiscount(null);
        orderItem.setItemLevelDiscountsToApply(new ArrayList<DBDiscount>());
        orderItem.reloadOrderDiscounts();

        orderItem.redemptionQuantity = redemptionQuantity;
        orderItem.quantity = redemptionQuantity;
        orderItem.onItemChanged();

        DBDiscount discount = null;

        final DBOrderPackageItem orderPackageItem = orderItem.getOrderPackageItem();
        if (orderPackageItem != null && !TextUtils.isEmpty(orderPackageItem.discountCode)) {
            discount = DBDiscount.findByCouponCode(orderPackageItem.discountCode,
                    DBDiscount.Role.AutomatedDiscount);
        }

        if (discount == null) {
            discount = new DBDiscount(100, DBDiscount.AmountType.Percentage);
            discount.setApplyingReason(LocalizationManager.getString(R.string.prepaid_package));
        }

        DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, orderItem, order);
        orderDiscount.amount = 100.0;
        orderDiscount.amountType = DBDiscount.AmountType.Percentage.getValue();
        orderDiscount.setAssignmentType(AssignmentType.AssignedToItem);
        orderDiscount.saveWithoutRelations();
    }

    /**
     * Handles a single reward picked elsewhere and passed in the page info; all three values must
     * have the expected types or nothing happens. createItems is true, so the reward is applied
     * even when the cart lacks enough of the product, and there is no chain to continue.
     */
    private void processAstroReward(Object astroRewardObject, Object astroItemObject, Object productObject) {
        if (!(astroRewardObject instanceof AstroReward)
            || !(astroItemObject instanceof AstroItem)
                || !(productObject instanceof DBProductService.SearchItem)) {
            return;
        }

        DBOrder order = getOrder();
        if (order == null) return;

        AstroRewardInfo astrAtroRewardInfo = new AstroRewardInfo();

        astrAtroRewardInfo.astroReward = (AstroReward) astroRewardObject;
        astrAtroRewardInfo.astroItem = (AstroItem) astroItemObject;
        astrAtroRewardInfo.localItem = (DBProductService.SearchItem) productObject;

        processAstroRewards(Collections.singletonList(astrAtroRewardInfo), true, null);
    }

    /**
     * Applies each reward to the cart. Matching lines are non-reward lines with the product's SKU
     * and positive quantity. Unless createItems is set, a reward is applied only when those lines
     * hold at least the free quantity, and skipped otherwise. Afterwards the order is marked as
     * having requested rewards and recalculated, and callback runs even after an exception, so a
     * failure here does not stall the charge.
     */
    private void processAstroRewards(final List<AstroRewardInfo> astroRewardInfos, boolean createItems,
                                     final Callback<Void> callback) {
        final DBOrder order = getOrder();
        if (order == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        try {
            for (AstroRewardInfo astroRewardInfo : astroRewardInfos) {
                DBProductService.SearchItem product = astroRewardInfo.localItem;
                final DBProductService matchedProduct = DBProductService.createFromSearchItem(product);

                List<DBOrderItem> items = order.getItems();
                final List<DBOrderItem> existingItems = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return matchedProduct.sku != null
                                && matchedProduct.sku.equals(item.sku)
                                && !item.isAstroReward()
                                && item.quantity > 0;
                    }
                });

                if (!existingItems.isEmpty() || createItems) {
                    final boolean useVendor = matchedProduct.useVendor();
                    // Free quantity is in selling units; for vendor products it is converted with
                    // the purchasing quantity. Example: 1 free unit with a purchasing quantity of
                    // 6 gives 6.
                    double remainingQuantity = astroRewardInfo.astroReward.freeQuantity;
                    double vendorQuantity = Money.multiply(remainingQuantity, matchedProduct.getPurchasingQuantity());
                    if (useVendor) {
                        remainingQuantity = vendorQuantity;
                    }

                    double existingItemsQuantity = ListHelper.sumDouble(existingItems, item -> item.quantity);

                    if (createItems || existingItemsQuantity >= remainingQuantity) {
                        for (DBOrderItem item : existingItems) {
                            // Vendor products: existing lines are only reduced or removed by the
                            // vendor quantity and are not converted; since remainingQuantity is
                            // not lowered in this branch, a separate reward line for the full
                            // vendor quantity is created below whenever that quantity is positive.
                            // Example: a line of 10 with a vendor quantity of 6 leaves 4 and adds
                            // a reward line of 6.
                            if (useVendor) {
                                if (item.quantity > vendorQuantity) {
                                    item.quantity = Money.subtract(item.quantity, vendorQuantity);
                                    item.onItemChanged();
                                    break;
                                } else {
                                    vendorQuantity = Money.subtract(vendorQuantity, item.quantity);
                                    order.removeItem(item);
                                    if (vendorQuantity == 0) {
                                        break;
                                    }
                                }
                            } else {
                                // Other products: a line larger than what remains is reduced and a
                                // new reward line gets the remainder; a line not larger is
                                // converted whole. Example: free quantity 3 with lines of 2 and 5
                                // converts the 2, then splits the 5 into 4 plus a reward line of
                                // 1.
                                if (item.quantity > remainingQuantity) {
                                    item.quantity = Money.subtract(item.quantity, remainingQuantity);
                                    item.onItemChanged();
                                    createAstroRewardOrderItem(matchedProduct, astroRewardInfo, remainingQuantity);
                                    remainingQuantity = 0;
                                    break;
                                }

                                makeItemAstroReward(item, astroRewardInfo, item.quantity);
                                remainingQuantity = Money.subtract(remainingQuantity, item.quantity);
                                if (remainingQuantity == 0) {
                                    break;
                                }
                            }
                        }

                        // Anything not covered by existing lines becomes a new reward line; with
                        // createItems and no matching lines the whole free quantity does.
                        if (remainingQuantity > 0) {
                            createAstroRewardOrderItem(matchedProduct, astroRewardInfo, remainingQuantity);
                        }
                    }
                }
            }

            order.setAstroRewardsRequested(true);
            order.onOrderChanged();
            invalidateShoppingCart();

            if (callback != null) {
                callback.onSuccess(null);
            }
        } catch (Exception ex) {
            ICAlertDialog.reportException(ex);

            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Grouping is turned off on the product before it is added; the new line is then checked
     * against stock and converted into a reward line with the given quantity.
     */
    private void createAstroRewardOrderItem(DBProductService product, AstroRewardInfo astroRewardInfo, double quantity)
            throws Exception {
        product.enableGrouping(false);
        DBOrderItem orderItem = addProductService(product);
        orderItem.validateQuantityOnHand(true);
        makeItemAstroReward(orderItem, astroRewardInfo, quantity);
    }

    /**
     * Sets the quantity and reward identifiers, drops any discounts the line already had, and then
     * makes it free one of two ways: in discount-redemption mode with a 100 percent item discount
     * named after the reward program, otherwise by letting the order adjust its redemption
     * payment.
     */
    private void makeItemAstroReward(final DBOrderItem item, AstroRewardInfo astroRewardInfo, double quantity) {
        item.quantity = quantity;
        item.setAstroRewardId(astroRewardInfo.astroReward.rewardId);
        item.setAstroItemId(astroRewardInfo.astroItem.id);
        item.setAstroFreeItem(true);

        if (item.getDiscountAmount() > 0) {
            // clearing the existing order discounts
            item.clearOrderDiscounts(null);
        }

        if (AstroConfiguration.isDiscountRedemptionType()) {
            item.setItemLevelDiscountsToApply(
                    Collections.singletonList(new DBDiscount(100, DBDiscount.AmountType.Percentage,
                            astroRewardInfo.astroReward.programName,
                            DBDiscount.getSystemDiscountCode(DBDiscount.SystemDiscountType.AstroDiscount))));
        } else {
            DBOrder order = getOrder();
            if (order != null) {
                order.adjustAstroRedemptionPaymentIfNeeded();
            }
        }

        item.onItemChanged();
    }

    /**
     * Builds a new order from a tee-sheet check-in: each customer's green and cart fees are
     * grouped into lines, and the order replaces the current one only if every line was built; any
     * exception, such as a missing product, is reported and the current order stays.
     */
    private void createOrderFromTeeSheetCheckIn(TeeSheetCheckIn teeSheetCheckIn) {
        try {
            DBOrder order = createEmptyOrder();
            order.getCustomAttributes().teeSheetCheckinInfo = teeSheetCheckIn;
            // More than 8 customers groups lines by SKU and price, so everyone paying the same fee
            // shares one line; up to 8 customers groups by SKU and tee time. Example: 10 players
            // all at 40 on the same green product give a single line whose quantity is multiplied
            // by 10.
            boolean shouldGroupProducts = teeSheetCheckIn.customers.size() > 8;
            Map<String, TeeSheetGroupItem> groupedProductInfo = new HashMap<>();

            for (TeeSheetCustomer checkIn : teeSheetCheckIn.customers) {
                // Add green fee
                if (checkIn.greenFee != null) {
                    DBProductService productService = getTeeSheetProduct(checkIn.greenSku, "green_bundle", "green_fee");
                    addTeeSheetProductToGroup(shouldGroupProducts, groupedProductInfo, productService, checkIn, checkIn.greenFee);
                }

                // Add cart
                if (checkIn.cartFee != null) {
                    DBProductService productService = getTeeSheetProduct(checkIn.cartSku, "cart_bundle", "cart_fee");
                    addTeeSheetProductToGroup(shouldGroupProducts, groupedProductInfo, productService, checkIn, checkIn.cartFee);
                }
            }

            for (TeeSheetGroupItem productInfo : groupedProductInfo.values()) {
                addTeeSheetOrderItemToOrder(order,  productInfo.service, productInfo.customers, productInfo.price);
            }

            order.onOrderChanged();
            initWithOrder(order);
        } catch (Exception e) {
            ICAlertDialog.reportException(e);
        }
    }

    private void addTeeSheetProductToGroup(boolean shouldGroupProducts, Map<String, TeeSheetGroupItem> groupedProductInfo,
                                           DBProductService productService, TeeSheetCustomer checkIn, double price) {

        // The key joins the SKU with either the price or the tee-time id; the first customer to
        // hit a key fixes that group's product and price.
        String productGroupInfoKey = shouldGroupProducts ?
                String.format("%s%s", productService.sku, price)
                : String.format("%s%s", productService.sku, checkIn.teeTimeId);

        TeeSheetGroupItem productGroupInfo = groupedProductInfo.get(productGroupInfoKey);
        if (productGroupInfo == null) {
            productGroupInfo = new TeeSheetGroupItem(productService, price);
            groupedProductInfo.put(productGroupInfoKey, productGroupInfo);
        }

        productGroupInfo.add(checkIn);
    }

    /**
     * Tries the given SKUs in order, skipping empty ones, and returns the first that resolves.
     * Example: an empty greenSku falls through to "green_bundle" and then "green_fee". Throws when
     * none resolves, which aborts the whole tee-sheet order.
     */
    private DBProductService getTeeSheetProduct(String... skuVariants) throws Exception {
        DBProductService productService = null;
        for (String sku : skuVariants) {
            if (!TextUtils.isEmpty(sku)) {
                productService = DBProductService.findBySku(sku, "");
                if (productService != null) break;
            }
        }

        if (productService == null) {
            throw new Exception("Tee Sheet product not found");
        }

        return productService;
    }

    /**
     * Groups without a price add nothing. A kit product expands into its components, obtained from
     * getKitProducts with the amount passed twice, each getting the group's customers; a plain
     * product gets one line priced at the amount.
     */
    private void addTeeSheetOrderItemToOrder(DBOrder order, DBProductService productService, List<TeeSheetCustomer> customers, Double amount) throws Exception {
        if (amount == null) {
            return;
        }

        if (productService.isKit) {
            List<DBProductService> products = productService.getKitProducts(amount, amount);
            for (DBProductService kitItem : products) {
                createTeeSheetOrderItem(order, kitItem, customers);
                kitItem.clearKitValues();
            }
        } else {
            DBOrderItem cartFeeOrderItem = createTeeSheetOrderItem(order, productService, customers);
            cartFeeOrderItem.setPrice(amount.doubleValue());
        }
    }

    /**
     * The line records the customers it covers, which updateTeeSheetOrderIfNeeded later uses to
     * split its total, and its quantity is multiplied by the number of customers. Example:
     * quantity 1 for 4 customers becomes 4.
     */
    private DBOrderItem createTeeSheetOrderItem(DBOrder order, DBProductService productService, List<TeeSheetCustomer> customers) throws Exception {
        DBOrderItem orderItem = order.addProductService(productService, true);
        orderItem.getCustomAttributes().teeSheetCustomersInfo = customers;
        orderItem.quantity = Money.multiply(orderItem.quantity, customers.size(), 0);
        orderItem.onItemChanged();
        return orderItem;
    }

    /**
     * Releases what an unfinished order had claimed: the tee-sheet check-in, walk-in check-ins and
     * linked appointments. The steps are independent, and failures of the last two are only logged
     * so one failing does not stop the others.
     */
    private void cleanUpRelatedOrderData(DBOrder order) {
        if (order.isComplete()) return;

        cancelRelatedTeeSheetForOrder(order);

        try {
            DBWalkInCustomer.removeCheckInFromOrder(order);
        } catch (Exception e) {
            LogManager.log("Failed to remove check-in from order.");
        }

        try {
            order.clearAssociatedAppointments();
        } catch (Exception e) {
            LogManager.log("Failed to remove booking from order.");
        }
    }

    /**
     * Replaces the current order with the given one. Pending data loads for the outgoing order are
     * cancelled and cached sales cleared first; an outgoing order that is neither on hold nor
     * complete has its tee-sheet, check-in and appointment data released, while held orders keep
     * theirs. The detail pane is reset after the base installs the new order.
     */
    @Override
    protected void initWithOrder(final DBOrder order) {
        LogManager.performanceLog("RegisterFragment.initWithOrder START");

        final DBOrder currentOrder = getOrder();

        if (mMasterFragment != null) {
            mMasterFragment.cancelAllPendingDataLoadingRequests(currentOrder);
        }

        LogManager.performanceLog("RegisterFragment.initWithOrder after cancelAllPendingDataLoadingRequests");

        DBDiscount.clearCachedSales();

        if (currentOrder != null && !currentOrder.isOnHold() && !currentOrder.isComplete()) {
            cleanUpRelatedOrderData(currentOrder);
            LogManager.performanceLog("RegisterFragment.initWithOrder after cleanUpRelatedOrderData");
        }

        LogManager.performanceLog("RegisterFragment.initWithOrder before super.initWithOrder");
        super.initWithOrder(order);
        LogManager.performanceLog("RegisterFragment.initWithOrder after super.initWithOrder");

        if (mDetailFragment != null) {
            LogManager.performanceLog("RegisterFragment.initWithOrder before mDetailFragment.resetToInitialState");
            mDetailFragment.resetToInitialState();
            LogManager.performanceLog("RegisterFragment.initWithOrder after mDetailFragment.resetToInitialState");
        }

        LogManager.performanceLog("RegisterFragment.initWithOrder END");
    }

    /**
     * Only a non-empty List is accepted; its elements are taken to be Long mobile ids, since the
     * cast is unchecked.
     */
    private void processBookingData(Object value) {
        if (!(value instanceof List) || ((List) value).isEmpty()) return;

        @SuppressWarnings("unchecked")
        List<Long> mobileIds = (List<Long>) value;
        processBookingCheckOut(mobileIds);
    }

    private void processBookingCheckOut(final List<Long> mobileIdList) {
        processBookingCheckOut(mobileIdList, false);
    }

    /**
     * Checks out bookings into the order. The work is handed to onHoldButtonPressed as its success
     * action and reads getOrder() only when it runs. For each eligible booking it builds a line
     * plus add-on and late-fee lines, links add-ons, booking parts and walk-in check-ins, and adds
     * a companion product; all built lines are then added together and the last booking customer
     * found, or else the guest, becomes the order's customer.
     */
    private void processBookingCheckOut(final List<Long> mobileIdList, boolean removeDuplication) {
        onHoldButtonPressed(() -> {
            DBOrder order = getOrder();
            if (order == null) return;

            List<DBOrderItem> orderItems = new ArrayList<>();
            DBCustomer customer = DBCustomer.getGuestCustomer();
            DBCompany company = DBCompany.currentCompany();
            boolean groupBoardingAddons = company != null && company.shouldGroupOrderItems();

            for (Long mobileId : mobileIdList) {
                DBBooking booking = SyncableEntity.findByMobileId(DBBooking.class, mobileId);
                if (booking == null) continue;

                if (!booking.isEligibleForCheckOut()) {
                    LogManager.log("Attempt to checkout a booking that is not eligible for check out: %s", booking);
                    continue;
                }

                DBProductService productService = booking.getProductService();
                if (productService == null) continue;

                try {
                    DBEmployee bookingEmployee = booking.getEmployee();
                    DBCustomer bookingCustomer = booking.getCustomer();
                    DBProductService companionProductService = productService.getCompanionProduct();

                    // Lines are collected in orderItems and passed to addItems together at the
                    // end; the add-on grouping below searches that local list.
                    DBOrderItem orderItem = order.addProductService(productService, false, false);
                    // A booking without a price gives a zero-priced line; setPrice gets true as
                    // its second argument here, unlike the add-on lines.
                    orderItem.setPrice(booking.price == null ? 0 : booking.price, true);
                    orderItem.quantity = booking.getServiceQuantity();
                    orderItem.setSalesPerson(bookingEmployee);
                    orderItem.setCustomer(bookingCustomer);
                    orderItem.setBooking(booking);

                    orderItems.add(orderItem);

                    // Add-ons are merged only for boarding bookings when the company groups order
                    // lines: an add-on whose product already has a line in this batch raises that
                    // line's quantity by 1 instead of adding a line, and is linked to it.
                    boolean groupAddons = groupBoardingAddons && booking.isBoardingType();

                    for (DBBookingAddon bookingAddon : booking.getAddons()) {
                        DBProductService addonProductService =
                                SyncableEntity.findById(DBProductService.class, bookingAddon.productId);
                        if (addonProductService == null) continue;

                        if (groupAddons) {
                            DBOrderItem foundGroupedItem = ListHelper.firstOrDefault(orderItems,
                                    new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                        @Override
                                        public Boolean getItem(DBOrderItem dbOrderItem) {
                                            return Objects.equals(dbOrderItem.productId, addonProductService.id);
                                        }
                                    });
                            if (foundGroupedItem != null) {
                                foundGroupedItem.quantity += 1.0;
                                bookingAddon.setOrder(order);
                                bookingAddon.setOrderItem(foundGroupedItem);
                                bookingAddon.saveWithoutRelations();
                                continue;
                            }
                        }

                        DBOrderItem addonOrderItem = order.addProductService(addonProductService, false, false);
                        // Add-on price priority: the add-on's own price, else for services the
                        // booking employee's price for that product when one exists, else the
                        // product price, else 0.
                        double addonPrice = addonProductService.price == null ? 0 : addonProductService.price;

                        if (bookingAddon.price != null) {
                            addonPrice = bookingAddon.price;
                        } else if (addonProductService.isService) {
                            DBEmployeeService employeeService =
                                    booking.getEmployeeService(booking.employeeId, bookingAddon.productId);
                            if (employeeService != null) addonPrice = employeeService.getPrice();
                        }

                        addonOrderItem.setPrice(addonPrice);
                        // The add-on's own provider takes precedence over the booking employee.
                        addonOrderItem.setSalesPerson(bookingAddon.providerId == null ? bookingEmployee :
                                SyncableEntity.findById(DBEmployee.class, bookingAddon.providerId));
                        addonOrderItem.setCustomer(bookingCustomer);
                        addonOrderItem.setBooking(booking);
                        orderItems.add(addonOrderItem);

                        bookingAddon.setOrder(order);
                        bookingAddon.setOrderItem(addonOrderItem);
                        bookingAddon.saveWithoutRelations();
                    }

                    addLateCheckoutFeeIfNeeded(order, booking, bookingEmployee, bookingCustomer, orderItems);

                    // Each booking with a customer overwrites customer, so with several bookings
                    // the last one's customer is set on the order.
                    if (bookingCustomer != null) {
                        customer = bookingCustomer;
                    }

                    // Every part of a multi-part booking points at the main line, not at its
                    // add-on lines.
                    for (DBBooking partBooking : booking.getAllParts()) {
                        partBooking.setOrder(order);
                        partBooking.setOrderItem(orderItem);
                        partBooking.saveWithoutRelations();
                    }

                    // Companion products go through onProductServiceSelected, so they are not part
                    // of the orderItems batch.
                    if (companionProductService != null) {
                        onProductServiceSelected(companionProductService, bookingEmployee, bookingCustomer, false, false, true);
                    }

                    // A walk-in check-in tied to this booking is linked to the main line and
                    // marked Done, then saved with change notification.
                    DBWalkInCustomer checkIn = DBWalkInCustomer.findWithAppointment(booking);
                    if (checkIn != null) {
                        checkIn.setOrder(order);
                        checkIn.setOrderItem(orderItem);
                        checkIn.status = DBWalkInCustomer.CheckInStatus.Done.getStatusId();
                        checkIn.markAsUpdated();
                        checkIn.saveAndNotifyChanges();
                    }
                } catch (Exception e) {
                    ICAlertDialog.reportException(e);
                }
            }

            // The pending checkout list is cleared once every id has been processed, including ids
            // that were skipped.
            DBBooking.getCheckOutBookings().clear();

            // With removeDuplication, every line already in the order sharing a SKU with a new
            // line is removed before the new lines go in, so adding appointments the cart already
            // holds replaces them instead of doubling them; only addAppointmentIfNeeded asks for
            // this.
            if (removeDuplication) {
                for (DBOrderItem orderItem : orderItems) {
                    List<DBOrderItem> existingOrderItems = ListHelper.filter(order.getItems(),
                            new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderItem dbOrderItem) {
                                    return Objects.equals(dbOrderItem.sku, orderItem.sku);
                                }
                            });

                    for (DBOrderItem existingOrderItem : existingOrderItems) {
                        order.removeItem(existingOrderItem, false);
                    }
                }
            }

            try {
                order.addItems(null, orderItems, false);
                // The customer is set without the appointment prompt, since the bookings have just
                // been checked out; setupAllowedCustomers then refreshes the detail pane.
                setOrderCustomer(customer, false, true, false);

                if (mDetailFragment != null) {
                    mDetailFragment.setupAllowedCustomers();
                }
            } catch (Exception e) {
                ICAlertDialog.reportException(e);
            }

            // Booking changes made above, such as order and line links, are uploaded whenever ids
            // were given.
            if (!mobileIdList.isEmpty()) {
                WalkInAndBookingSyncManager.uploadBookingChanges();
            }
        });
    }

    /**
     * Adds the late-checkout fee line built by the order to the batch, only for late checkouts and
     * only when buildLateCheckoutFeeItem returns a line.
     */
    private void addLateCheckoutFeeIfNeeded(DBOrder order, DBBooking booking, DBEmployee bookingEmployee,
                                            DBCustomer bookingCustomer, List<DBOrderItem> orderItems) throws Exception {
        if (!booking.isLateCheckout()) return;

        DBOrderItem lateCheckoutFeeOI =
                order.buildLateCheckoutFeeItem(booking, bookingEmployee, bookingCustomer);

        if (lateCheckoutFeeOI == null) return;

        orderItems.add(lateCheckoutFeeOI);
    }

    /**
     * Same hold-then-build pattern as booking checkout, for a special order: each item becomes a
     * line at its stored price and quantity sold by the current user, the special order is linked
     * to the order and saved, and its customer, or the guest, is set. An exception while building
     * stops the remaining lines, but lines built so far are still added.
     */
    private void processSpecialOrderCheckOut(Object value) {
        if (!(value instanceof DBSpecialOrder)) return;

        DBSpecialOrder specialOrder = (DBSpecialOrder)value;

        onHoldButtonPressed(() -> {
            DBOrder order = getOrder();
            if (order == null) return;

            List<DBOrderItem> orderItems = new ArrayList<>();
            DBCustomer customer = DBCustomer.getGuestCustomer();

            try {
                DBCustomer specialOrderCustomer = specialOrder.getCustomer();

                for (DBSpecialOrderItem specialOrderItem : specialOrder.getItems()) {
                    DBProductService productService =
                            SyncableEntity.findById(DBProductService.class, specialOrderItem.productId);
                    if (productService == null) continue;

                    DBOrderItem orderItem = order.addProductService(productService, false, false);
                    orderItem.setPrice(specialOrderItem.getPrice());
                    orderItem.quantity = specialOrderItem.getQuantity();
                    orderItem.setSalesPerson(DBEmployee.getCurrentUser());
                    orderItem.setCustomer(specialOrderCustomer);

                    orderItems.add(orderItem);
                }

                specialOrder.setOrder(order);
                specialOrder.saveWithoutRelations();

                if (specialOrderCustomer != null) {
                    customer = specialOrderCustomer;
                }
            } catch (Exception e) {
                ICAlertDialog.reportException(e);
            }

            try {
                order.addItems(null, orderItems, false);
                setOrderCustomer(customer, false, true, false);

                if (mDetailFragment != null) {
                    mDetailFragment.setupAllowedCustomers();
                }
            } catch (Exception e) {
                ICAlertDialog.reportException(e);
            }
        });
    }

    /**
     * Starts a new order that charges a membership. A missing product id, product or valid
     * customer leaves the current order untouched, discarding the order created before the
     * customer check. The line is priced from the membership info and, when it has an activation
     * record, copies creation date, card token, customer, term and, for memberships, the
     * membership id. Failures building the line are only logged, and the new order is installed
     * either way.
     */
    private void onMembershipCharge(Object value) {
        if (!(value instanceof DBMembershipInfo)) return;

        DBMembershipInfo membershipInfo = (DBMembershipInfo)value;

        if (membershipInfo.productId == null) return;

        DBProductService productService = membershipInfo.getProductService();
        if (productService == null) return;

        DBOrder order = createEmptyOrder();

        DBCustomer customer = membershipInfo.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) return;
        order.setCustomer(customer.getParentOrSelf());

        try {
            DBOrderItem item = order.addProductService(productService, false);
            item.setSalesPerson(DBEmployee.getCurrentUser());
            item.setPrice(membershipInfo.price);

            DBMembershipActivation activation = item.getMembershipActivation();
            if (activation != null) {
                activation.creationDate = membershipInfo.createdDate;
                activation.creditCardTokenId = membershipInfo.creditCardTokenId;
                activation.customerId = customer.id;
                activation.customerMobileId = customer.mobileId;
                activation.term = membershipInfo.getTerm();

                item.getCustomAttributes().membershipTerm = membershipInfo.getTerm();

                // Unless the product is set to charge in full, the line's quantity is set to 1.
                if (!productService.rmptChargeInFull) {
                    item.quantity = 1.0d;
                }

                if (activation.isMembership) {
                    activation.membershipId = membershipInfo.membershipId;
                    item.getCustomAttributes().membershipId = activation.membershipId;
                }
            }

            order.addItem(item, 0, true);
        } catch (Exception e) {
            LogManager.log(e);
        }

        initWithOrder(order);
    }

    /**
     * Unchecked cast: callers must pass a RegisterSubPageFragment subclass. The result is the
     * subpage's position, or -1 when it was not added, as showShippingForm expects.
     */
    @Override
    @SuppressWarnings("unchecked")
    public int addRegisterSubPage(Class<? extends ICFragment> subPageFragmentClass) {
        return mDetailFragment.addRegisterSubPage((Class<? extends RegisterSubPageFragment>) subPageFragmentClass);
    }

    /**
     * Base hook for adding a product: the cart container creates the line, customer sales are
     * loaded for the order's customer, and when recalculate is true membership benefits are
     * reapplied so they cover the new line.
     */
    @Override
    protected DBOrderItem addProductService(DBProductService productService, boolean recalculate) throws Exception {
        DBOrderItem item = mMasterFragment.addProductService(productService, recalculate);

        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        loadCustomerSalesIfNeeded(customer);

        if (recalculate) {
            applyMembershipBenefitsIfNeeded();
        }

        return item;
    }

    /**
     * Puts the order aside. Disabled orders cannot be held. A non-empty, non-refund order that
     * needs a reference asks for it and then starts the hold again. In kitchen-print setups the
     * order is sent to the kitchen, which also parks it, and onSuccessAction runs after that call;
     * otherwise it is parked directly and onSuccessAction runs only if parking succeeded.
     */
    @Override
    protected void onPutHoldAllowed(final Runnable onSuccessAction) {
        final DBOrder order = getOrder();

        if (order != null && order.isDisabled()) {
            ICAlertDialog.warning(LocalizationManager.getString(R.string.you_can_not_put_on_hold));
            return;
        }

        mMasterFragment.cancelAllPendingDataLoadingRequests(order);

        if (order != null && !order.getItems().isEmpty() && !order.isFullRefund() && order.needsReferencePrompt()) {
            showOrderReferencePrompt(new Runnable() {
                @Override
                public void run() {
                    onHoldButtonPressed(onSuccessAction);
                }
            });
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        // && binds tighter than ||, so this reads: check printing enabled, or a legacy food
        // business with the sendOnHold setting on.
        boolean shouldSendOrderToKitchen = company != null && (company.isCheckPrintEnabled()
                || company.getBusinessType().isLegacyFoodBusiness() && Settings.getBool("sendOnHold", false));
        if (shouldSendOrderToKitchen) {
            onPrintOptionSelected(ReceiptSettings.RenderMode.KITCHEN_PRINT);
            if (onSuccessAction != null) {
                onSuccessAction.run();
            }
            return;
        }

        if (putOnHoldAndClearCurrentOrder() && onSuccessAction != null) {
            onSuccessAction.run();
        }
    }

    /**
     * Parks the order and then prints it. The order is captured before
     * putOnHoldAndClearCurrentOrder replaces it; when it has an id, the stored copy is reloaded
     * for printing. Check printing sends a kitchen ticket and then the check, after a reference
     * prompt when one is needed, saving the order first so the reference is kept.
     */
    @Override
    public void onPrintOptionSelected(ReceiptSettings.RenderMode renderMode) {
        DBOrder currentOrder = getOrder();

        if (!putOnHoldAndClearCurrentOrder()) {
            return;
        }

        if (currentOrder.getId() != null) {
            currentOrder = SyncableEntity.load(DBOrder.class, currentOrder.getId());
        }

        final DBOrder order = currentOrder;

        final FragmentManager fm = getParentFragmentManager();

        if (order == null) {
            ICAlertDialog.error("Order could not be found.");
            return;
        }

        if (renderMode != ReceiptSettings.RenderMode.CHECK_PRINT) {
            OrderDetailsDialog.printReceiptForOrder(order, renderMode, fm);
            return;
        }

        if (!order.needsReferencePrompt()) {
            OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, fm);
            OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.CHECK_PRINT, fm);
        } else {
            showOrderReferencePrompt(new Runnable() {
                @Override
                public void run() {
                    order.saveWithoutRelations();
                    OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, fm);
                    OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.CHECK_PRINT, fm);
                }
            });
        }
    }

    @Override
    public void onShippingButtonPressed() {
        onOrderOptionSelected(SubpageType.Shipping);
    }

    /**
     * Only for golf-enabled companies: voids the order's tee-sheet check-in, then marks any
     * tee-time check-ins on its lines as Voided, where a failure is only logged.
     */
    private void cancelRelatedTeeSheetForOrder(final DBOrder order) {
        final DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !currentCompany.isGolfEnabled()) return;

        try {
            if (order.getCustomAttributes().teeSheetCheckinInfo != null) {
                cancelTeeSheetOrder(order, R.string.tee_sheet_voiding_order);
            }
        } catch (Exception e) {
            LogManager.log("Failed to cancel tee sheet check-in.");
        }

        List<DBOrderItem> orderItems = order.getItemsWithEztProCheckIns();
        if (!orderItems.isEmpty()) {
            EZLinksSyncManager.changeEztProCheckInStateForItems(
                    EZLinksSyncManager.EZTeeProCheckIn.State.Voided,
                    orderItems,
                    new Callback<Object>() {
                        @Override
                        public void onError(Exception e) {
                            String errorMessage = String.format("%s: %s",
                                    LocalizationManager.getString(R.string.etn_voiding_checkin_failed),
                                    e != null ? e.getMessage() : "Unknown error");
                            LogManager.log(errorMessage);
                        }
                    });
        }
    }

    /**
     * Voids a check-in remotely when its id is positive; success broadcasts that the tee-sheet
     * order changed and failure toasts the error. messageId chooses the progress text.
     */
    private void cancelTeeSheetOrder(DBOrder order, int messageId) {
        int checkInId = order.getCustomAttributes().teeSheetCheckinInfo.id;
        if (checkInId > 0) {
            ICProgressDialog.loading(messageId);

            VoidCheckInTask.VoidCheckInRequest request = new VoidCheckInTask.VoidCheckInRequest();
            request.checkinId = checkInId;

            VoidCheckInTask voidTask = new VoidCheckInTask(request, new VoidCheckInTask.VoidCheckInCompletionListener() {
                @Override
                public void onVoidCheckInCompleted(boolean success, String error) {
                    ICProgressDialog.dismiss();
                    if (!success) {
                        ICAlertDialog.toastError(error);
                    } else {
                        IntentBuilder.Specific.teeSheetOrderChanged().broadcast();
                    }
                }
            });

            voidTask.execute();
        }
    }

    /**
     * A customer must be chosen first for a membership in the pet industry, and for a kit any of
     * whose components carries a waiver; both cases apply only when the order has no valid
     * customer.
     */
    private boolean isCustomerRequired(DBOrder order, DBProductService productService) {
        if (DBCompany.isPetIndustry() &&
                productService.isMembership() &&
                !DBCustomer.isValidCustomer(order.getCustomer())) {
            return true;
        }

        if (productService.isKit && !DBCustomer.isValidCustomer(order.getCustomer())) {
            List<DBProductService> products = productService.getKitProducts();
            for (DBProductService product : products) {
                if (product.waiverId != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Every pick goes through performActionOnOrder and adds one unit.
     */
    @Override
    public void onProductServiceSelected(final DBProductService productService,
                                         final DBEmployee employee, final DBCustomer customer,
                                         final boolean isPrepaidPackage,
                                         final boolean showDetailsForOrderItem, final boolean applyItemDiscounts) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                addProductService(productService, Integer.valueOf(1), employee, customer, isPrepaidPackage, showDetailsForOrderItem, applyItemDiscounts);
            }
        });
    }

    @Override
    public void onProductServiceSelected(DBProductService productService, boolean showDetailsForOrderItem) {
        onProductServiceSelected(productService, null, null, false, showDetailsForOrderItem, true);
    }

    private void addProductService(final DBProductService productService, final DBEmployee employee,
                                   final DBCustomer customer, final boolean isPrepaidPackage,
                                   final boolean showDetailsForOrderItem) {
        addProductService(productService, Integer.valueOf(1), employee, customer, isPrepaidPackage, showDetailsForOrderItem, true);
    }

    /**
     * Main path for adding a product. In order: blocked adding shows a message; a product group
     * opens a chooser whose pick re-enters here; an intercepting age check returns and later
     * re-enters through onProductServiceSelected; a required customer opens the customer picker; a
     * kit adds its components one by one. Otherwise the product goes through the attributes path,
     * the matrix popup, or is added directly.
     */
    private void addProductService(final DBProductService productService, final Integer quantity,
                                   final DBEmployee employee, final DBCustomer customer,
                                   final boolean isPrepaidPackage, final boolean showDetailsForOrderItem,
                                   final boolean applyItemDiscounts) {
        LogManager.performanceLog("addProductService START (product=%s, qty=%d)",
                productService != null ? productService.name : "null", quantity);

        if (isAddingProductsBlocked()) {
            showAddingOrderItemBlockedMessage();
            return;
        }

        final DBOrder order = getOrder();
        if (order == null || productService == null) return;

        boolean isKit = productService.isKit;
        boolean isProductGroup = productService.isProductGroup();

        if (isProductGroup) {
            ProductGroupItemsPopup.show(getChildFragmentManager(), productService.getKitProducts(),
                    new ProductGroupItemsPopup.EventListener() {
                        @Override public void onProductGroupItemSelected(ItemSelectionInfo selectionInfo, boolean showDetailsForItem) {
                            addProductService(selectionInfo.getProductService(), quantity, employee, customer,
                                    isPrepaidPackage, showDetailsForOrderItem, applyItemDiscounts);
                        }
                    });
            return;
        }

        // When the age check needs confirmation it returns true and later calls
        // onProductServiceSelected, which restarts with quantity 1 and item discounts on, whatever
        // this call passed.
        if (checkAgeRestrictionForProduct(productService, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                onProductServiceSelected(productService, employee, customer, isPrepaidPackage, showDetailsForOrderItem, true);
            }
        })) return;

        if (isCustomerRequired(order, productService)) {
            ICAlertDialog.warning(productService.isMembership() ? R.string.select_customer_for_membership
                    : R.string.select_customer_for_item_requires_waiver);
            onCustomerButtonPressed();
            return;
        }

        // Components are added in order, each taking the kit's prepaid flag; applyItemDiscounts is
        // true only for the last, so discounts are applied once all are in. Example: three
        // components get false, false, true.
        if (isKit) {
            List<DBProductService> kitProducts = productService.getKitProducts();
            for (int i = 0; i < kitProducts.size(); i++) {
                DBProductService kitProduct = kitProducts.get(i);
                onProductServiceSelected(kitProduct, employee, customer, productService.isPrepaidPackage, showDetailsForOrderItem, i == kitProducts.size() - 1);
                kitProduct.clearKitValues();
            }
            return;
        }

        DBEmployee salesperson = order.getDefaultSalesperson();

        DBProductService companionProduct = productService.getCompanionProduct();

        // The order's default salesperson is dropped when they lack the role for this kind of
        // line, service salesperson for services and product salesperson otherwise, so the line
        // then has no salesperson unless one was passed.
        if (salesperson != null) {
            DBEmployee.EmployeeRole role = productService.isService ? DBEmployee.EmployeeRole.ServiceSalesPerson : DBEmployee.EmployeeRole.ProductSalesPerson;
            if (!salesperson.hasRole(role.getBitMask())) {
                salesperson = null;
            }
        }


        // Attributes path: the line is opened in the detail pane, and onOrderItemAttributesChanged
        // adds it to the order if it is not there yet. The requested quantity is not used here,
        // and addProduct is false for measurable, miscellaneous and gift-card products.
        if (productService.hasRequiredAttributes()) {
            try {
                boolean addProduct = applyItemDiscounts
                        && !(productService.isMeasurable()
                            || productService.isMiscellaneous()
                            || productService.isGiftCard);
                DBOrderItem item = order.addProductService(productService, addProduct);
                item.setPrepaidPackage(isPrepaidPackage);

                item.setSalesPerson(employee == null ? salesperson : employee);
                item.setCustomer(customer);
                setupPriceIfNeeded(item, productService);

                LogManager.performanceLog("addProductService before onOrderItemSelected (required-attributes path)");
                onOrderItemSelected(item);
                LogManager.performanceLog("addProductService after onOrderItemSelected (required-attributes path)");

                if (companionProduct != null) {
                    onProductServiceSelected(companionProduct, employee, customer, false, showDetailsForOrderItem,
                            applyItemDiscounts);
                }
            } catch (Exception e) {
                ICAlertDialog.reportException(e);
            }
            LogManager.performanceLog("addProductService END (required-attributes path)");
        } else {
            // Products with matrix combinations open the combinations popup instead; its choices
            // return through onMatrixCombinationsSelected.
            if (productService.needsMatrixCombinationSelection()) {
                mMatrixCombinationsPopupFragment = new MatrixCombinationsPopupFragment();
                mMatrixCombinationsPopupFragment.setProductService(productService);
                mMatrixCombinationsPopupFragment.setEmployee(employee);
                mMatrixCombinationsPopupFragment.setCustomer(customer);
                mMatrixCombinationsPopupFragment.setListener(this);
                PopupFragment.show(getFragmentManager(), mMatrixCombinationsPopupFragment);
            } else {
                try {
                    DBOrderItem item = addProductService(productService, applyItemDiscounts);
                    // Extra units are added to whatever quantity the new line came back with.
                    // Example: quantity 3 on a new line of 1 gives 3.
                    if (quantity > 1) {
                        item.quantity += quantity - 1;
                        item.onItemChanged();
                        order.onOrderChanged();
                    }
                    item.validateQuantityOnHand(true);
                    item.setPrepaidPackage(isPrepaidPackage);
                    item.setSalesPerson(employee == null ? salesperson : employee);
                    item.setCustomer(customer);
                    setupPriceIfNeeded(item, productService);

                    invalidateShoppingCart();

                    DBCompany currentCompany = DBCompany.currentCompany();
                    // Details also open when the line's shipping method must be chosen at
                    // checkout, which needs the company default and the line's option both to be
                    // RequireAtCheckout and the line to be processable.
                    final boolean needSelectShippingOption = item.canBeProcessed() && currentCompany != null &&
                            currentCompany.getDefaultShippingMethod() == Shipping.Type.RequireAtCheckout &&
                            item.getShippingOption() == Shipping.Type.RequireAtCheckout;

                    if (productService.hasOptions() || needSelectShippingOption || showDetailsForOrderItem) {
                        onOrderItemSelected(item);
                    }

                    if (!ICDevice.isTablet()) {
                        ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.item_was_added_to_cart, item.name), Gravity.TOP);
                    }

                    // Companion products follow their main product with the same employee,
                    // customer and detail flag.
                    if (companionProduct != null) {
                        onProductServiceSelected(companionProduct, employee, customer, false, showDetailsForOrderItem, applyItemDiscounts);
                    }
                } catch (Exception e) {
                    ICAlertDialog.reportException(e);
                }
            }
            LogManager.performanceLog("addProductService END (happy path)");
        }
    }

    /**
     * Uses the salesperson's own price for this product when an employee-service record exists;
     * bundle and prepaid lines keep their price.
     */
    private void setupPriceIfNeeded(DBOrderItem item, DBProductService productService) {
        if (item.isBundleItem() || item.isPrepaidPackage()) return;

        DBOrder order = getOrder();

        DBEmployee employee = item.getSalesPerson();

        if (employee != null) {
            DBEmployeeService employeeService = DBEmployeeService.findBy(productService, employee);
            if (employeeService != null) {
                item.setPrice(employeeService.price);
                item.onItemChanged();
                order.onOrderChanged();
            }
        }
    }

    /**
     * Each chosen combination is added with its selected quantity and without opening details; the
     * order is recalculated and the cart refreshed once at the end.
     */
    @Override
    public void onMatrixCombinationsSelected(final List<DBProductService.SearchItem> selectedCombinations,
                                             final DBEmployee employee, final DBCustomer customer) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                for (DBProductService.SearchItem searchItem : selectedCombinations) {
                    DBProductService productService = DBProductService.createFromSearchItem(searchItem);
                    addProductService(productService, searchItem.selectedQuantity, employee, customer, false, false, true);
                }

                getOrder().onOrderChanged();
                invalidateShoppingCart();
            }
        });
    }

    /**
     * Redeems a package chosen in the packages popup for the order's own customer, which must be
     * valid.
     */
    @Override
    public void onPrepaidPackageItemSelected(DBOrderPackageItem orderPackageItem) {
        DBCustomer customer = getOrder().getCustomer();

        if (orderPackageItem != null && DBCustomer.isValidCustomer(customer)) {
            processOrderPackageItem(orderPackageItem, customer);
        }
    }

    @Override
    public void onCustomerDeselected() {
        onCustomerClearButtonPressed();
    }

    private void assignPreferredServiceProvider(DBCustomer customer) {
        if (customer == null) return;

        DBEmployee employee = customer.getPreferredServiceProvider();
        if (employee == null) return;

        DBOrder order = getOrder();
        List<DBOrderItem> items = order.getItems();
        for (DBOrderItem item : items) {
            if (item.getSalesPerson() == null) {
                item.setSalesPerson(employee);
            }
        }
    }

    /**
     * These wrappers tolerate a null mMasterFragment, which is its value before onCreateView.
     */
    private void checkPrepaidPackages(DBCustomer customer, boolean showErrors) {
        if (mMasterFragment != null) {
            mMasterFragment.checkPrepaidPackages(customer, showErrors);
        }
    }

    private void loadCustomerSalesIfNeeded(DBCustomer customer) {
        if (mMasterFragment != null) {
            mMasterFragment.loadCustomerSalesIfNeeded(customer);
        }
    }

    private void loadCustomerMembershipsIfNeeded(DBCustomer customer) {
        if (mMasterFragment != null) {
            mMasterFragment.loadCustomerMembershipsIfNeeded(customer);
        }
    }

    /**
     * Offers to check out the customer's family appointments that are in a checkout status. When
     * the listener runs, each is added to the shared checkout list, and every id in that list,
     * including ones queued earlier, is checked out with duplicate removal.
     */
    private void addAppointmentIfNeeded(DBCustomer customer) {
        List<DBBooking> bookings = DBBooking.getFamilyAppointments(
                new DBBooking.FamilyAppointmentsParams(customer, DBBooking.getBookingStatusesForCheckOut()));

        if (bookings.isEmpty()) {
            return;
        }

        ICAlertDialog.confirm(LocalizationManager.getString(R.string.app_general_please_confirm),
                LocalizationManager.getString(R.string.customer_has_appt),
                R.string.app_general_no, R.string.app_general_yes,
                null,
                (dialog, which) -> {
                    for (DBBooking booking : bookings) {
                        booking.addToCheckOut();
                    }

                    List<Long> mobileIdList = new ArrayList<>(DBBooking.getCheckOutBookingMIds());
                    if (mobileIdList.isEmpty()) return;

                    processBookingCheckOut(mobileIdList, true);
                });
    }

    /**
     * After the base completes the sale, the tee sheet is updated with the fees actually charged
     * and, from its callback, a refunded tee-sheet order is voided; initWithNewOrder runs right
     * after these calls return, and the register locks when the company requires it after every
     * sale.
     */
    @Override
    public void onOrderComplete(final DBOrder order) {
        super.onOrderComplete(order);

        updateTeeSheetOrderIfNeeded(order, new ActionCallback() {
            @Override
            public void execute() {
                cancelRefundedTeeSheetOrderIfNeeded(order);
            }
        });
        initWithNewOrder();

        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldLockOutAfterEverySale()) {
            lockOut();
        }
    }

    /**
     * Only a return whose original order carries a tee-sheet check-in voids that original
     * check-in.
     */
    private void cancelRefundedTeeSheetOrderIfNeeded(DBOrder order) {
        if (order == null || !order.isReturn) {
            return;
        }

        DBOrder returnedOrder = order.getReturnedOrder();
        if (returnedOrder == null) {
            return;
        }

        if (returnedOrder.getCustomAttributes().teeSheetCheckinInfo != null) {
            cancelTeeSheetOrder(returnedOrder, R.string.tee_sheet_voiding_returned_order);
        }
    }

    /**
     * Sends changed per-player fees to the tee sheet. For each player, green-fee lines are lines
     * whose SKU starts with "green_" and whose customer list holds that player's tee time;
     * cart-fee lines use "cart_". A player's fee is the sum, over those lines, of line total
     * divided by the line's customer count. Nothing runs for companies without golf, and the
     * callback is skipped then too.
     */
    private void updateTeeSheetOrderIfNeeded(DBOrder order, final ActionCallback callback) {
        final DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !currentCompany.isGolfEnabled()) {
            return;
        }

        if (order == null || !order.isComplete() || order.getCustomAttributes().teeSheetCheckinInfo == null) {
            if (callback != null) {
                callback.execute();
            }
            return;
        }

        final List<DBOrderItem> items = order.getItems();
        final TeeSheetCheckIn teeSheetCheckin = order.getCustomAttributes().teeSheetCheckinInfo;

        final ArrayList<UpdateCheckInTask.UpdateCheckInEntry> customersToUpdate = new ArrayList<>();

        for (final TeeSheetCustomer customer : teeSheetCheckin.customers) {
            UpdateCheckInTask.UpdateCheckInEntry customerToUpdate = new UpdateCheckInTask.UpdateCheckInEntry();
            List<DBOrderItem> greenFeeItems = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem dbOrderItem) {
                    List<TeeSheetCustomer> teeSheetCustomersInfo = dbOrderItem.getCustomAttributes().teeSheetCustomersInfo;
                    if (teeSheetCustomersInfo == null || !dbOrderItem.sku.startsWith("green_")) {
                        return false;
                    }
                    TeeSheetCustomer customerCheckInInfo = ListHelper.firstOrDefault(
                            dbOrderItem.getCustomAttributes().teeSheetCustomersInfo,
                            new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                                @Override
                                public Boolean getItem(TeeSheetCustomer customerCheckInInfo) {
                                    // Tee times are compared with ==, so lines match a player by
                                    // tee-time id.
                                    return customerCheckInInfo.teeTimeId == customer.teeTimeId;
                                }
                            });
                    return customerCheckInInfo != null;
                }
            });

            List<DBOrderItem> cartFeeItems = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem dbOrderItem) {
                    List<TeeSheetCustomer> teeSheetCustomersInfo = dbOrderItem.getCustomAttributes().teeSheetCustomersInfo;
                    if (teeSheetCustomersInfo == null || !dbOrderItem.sku.startsWith("cart_")) {
                        return false;
                    }

                    TeeSheetCustomer customerCheckInInfo = ListHelper.firstOrDefault(
                            dbOrderItem.getCustomAttributes().teeSheetCustomersInfo,
                            new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                                @Override
                                public Boolean getItem(TeeSheetCustomer customerCheckInInfo) {
                                    return customerCheckInInfo.teeTimeId == customer.teeTimeId;
                                }
                            });
                    return customerCheckInInfo != null;
                }
            });

            if (greenFeeItems.size() > 0) {
                Double fee = ListHelper.sumDouble(greenFeeItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem dbOrderItem) {
                        // Example: a green line totalling 120 shared by 3 players contributes 40
                        // to each of them.
                        return Money.divide(dbOrderItem.total, dbOrderItem.getCustomAttributes().teeSheetCustomersInfo.size());
                    }
                });

                customerToUpdate.greenFee = fee;

                // teeTimeId is set only when a fee differs from the check-in's value, compared
                // exactly with Double.equals; the entry carries both fees whenever lines exist but
                // is queued only when teeTimeId is above zero.
                if (!fee.equals(customer.greenFee)) {
                    customerToUpdate.teeTimeId = customer.teeTimeId;
                }
            }

            if (cartFeeItems.size() > 0) {
                Double fee = ListHelper.sumDouble(cartFeeItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem dbOrderItem) {
                        return Money.divide(dbOrderItem.total, dbOrderItem.getCustomAttributes().teeSheetCustomersInfo.size());
                    }
                });

                customerToUpdate.cartFee = fee;

                if (!fee.equals(customer.cartFee)) {
                    customerToUpdate.teeTimeId = customer.teeTimeId;
                }
            }

            if (customerToUpdate.teeTimeId > 0) {
                customersToUpdate.add(customerToUpdate);
            }
        }

        // With changes, the callback runs after the update answers, success or not; without
        // changes it runs at once.
        if (customersToUpdate.size() > 0) {
            ICProgressDialog.loading(R.string.tee_sheet_updating_order);
            UpdateCheckInTask.UpdateCheckInRequest request = new UpdateCheckInTask.UpdateCheckInRequest();
            request.customers = customersToUpdate;

            UpdateCheckInTask updateTask = new UpdateCheckInTask(request, new UpdateCheckInTask.UpdateCheckInCompletionListener() {
                @Override
                public void onUpdateCheckInCompleted(boolean success, String error) {
                    ICProgressDialog.dismiss();

                    if (!success) {
                        ICAlertDialog.toastError(error);
                    } else {
                        IntentBuilder.Specific.teeSheetOrderChanged().broadcast();
                    }

                    if (callback != null) {
                        callback.execute();
                    }
                }
            });

            updateTask.execute();
        } else if (callback != null) {
            callback.execute();
        }
    }

    /**
     * Opening a line's details goes through performActionOnOrder like other order edits.
     */
    @Override
    public void onOrderItemSelected(final DBOrderItem item) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                mDetailFragment.showDetailsForOrderItem(item);
            }
        });
    }

    /**
     * A line not yet in the order, such as one created on the attributes path of
     * addProductService, is added now along with customer sales and membership benefits; a line
     * already present only triggers recalculation. A failed add is reported and the cart is not
     * refreshed.
     */
    @Override
    public void onOrderItemAttributesChanged(DBOrderItem item) {
        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        if (!order.getItems().contains(item)) {
            try {
                order.addItem(item);
                loadCustomerSalesIfNeeded(customer);
                applyMembershipBenefitsIfNeeded();
            } catch (Exception e) {
                ICAlertDialog.reportException(e);
                return;
            }
        } else {
            order.onOrderChanged();
        }

        LogManager.log("Item changed: %s", item);
        invalidateShoppingCart();
    }

    /**
     * Deleting a booking line asks to remove the whole appointment. Lines with tee-time check-ins
     * are first marked Removed remotely and deleted only when that succeeds; a failure shows the
     * error and keeps the line. Other lines are removed directly.
     */
    @Override
    public void onOrderItemDeleteRequest(DBOrderItem item) {
        DBBooking booking = (item != null) ? item.getBooking() : null;
        if (booking != null) {
            removeAppointment(booking);
            return;
        }

        boolean itemHasEZTPROCheckIn = item.hasEztProCheckIns();
        if (!itemHasEZTPROCheckIn) {
            removeItem(item);
            return;
        }

        ICProgressDialog.loading(R.string.etn_removing_checkin);
        List<DBOrderItem> itemsToRemove = Collections.singletonList(item);

        EZLinksSyncManager.changeEztProCheckInStateForItems(EZLinksSyncManager.EZTeeProCheckIn.State.Removed,
                itemsToRemove,
                new Callback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        ICProgressDialog.dismiss();
                        removeItem(item);
                    }

                    @Override
                    public void onError(Exception e) {
                        ICProgressDialog.dismiss();

                        String errorMessage = String.format("%s: %s",
                                LocalizationManager.getString(R.string.etn_removing_checkin_failed),
                                e != null ? e.getMessage() : "Unknown error");
                        ICAlertDialog.error(errorMessage);
                    }
                });
    }

    /**
     * On phones the detail pane is hidden after removal only while other lines remain.
     */
    private void removeItem(final DBOrderItem item) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder order = getOrder();
                order.removeItem(item);
                mDetailFragment.resetToInitialState();
                invalidateShoppingCart();

                if (!ICDevice.isTablet() && !order.getItems().isEmpty()) {
                    hideDetailFragment();
                }
            }
        });
    }

    /**
     * After confirmation, all lines tied to the booking's mobile id are collected first and then
     * removed one by one, and the booking is unlinked from the order and saved.
     */
    private void removeAppointment(DBBooking booking) {
        ICAlertDialog.confirm(LocalizationManager.getString(R.string.app_general_please_confirm),
                LocalizationManager.getString(R.string.delete_appointment_from_cart),
                R.string.app_general_no, R.string.app_general_yes,
                null,
                (dialog, which) -> {
                    DBOrder order = getOrder();

                    if (booking == null || order == null) return;

                    List<DBOrderItem> itemsToRemove = new ArrayList<>();

                    List<DBOrderItem> orderItems = order.getItems();
                    for (DBOrderItem orderItem : orderItems) {
                        if (Objects.equals(orderItem.bookingMId, booking.mobileId)) {
                            itemsToRemove.add(orderItem);
                        }
                    }

                    for (DBOrderItem itemToRemove : itemsToRemove) {
                        removeItem(itemToRemove);
                    }

                    booking.setOrder(null);
                    booking.setOrderItem(null);
                    booking.saveWithoutRelations();
                });
    }

    /**
     * Downloaded sales are applied by recalculating the order, but only when performActionOnOrder
     * allows changes; otherwise the response is dropped and logged.
     */
    @Override
    public void onCustomerSalesDownloaded() {
        boolean handledResponse = performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                final DBOrder order = getOrder();
                order.onOrderChanged();
                invalidateShoppingCart();
            }
        });

        if (!handledResponse) {
            LogManager.log("Customer sales downloaded but no changes to order are allowed! Response is ignored!");
        }
    }

    @Override
    public void onCustomerMembershipsDownloaded() {
        applyMembershipBenefitsIfNeeded();
    }

    /**
     * Member pricing follows whether the customer has an active membership, and the order's
     * membership discount codes are added and applied from a copy of the code set; nothing happens
     * without an order or customer.
     */
    private void applyMembershipBenefitsIfNeeded() {
        DBOrder order = getOrder();
        if (order == null) return;

        final DBCustomer customer = order.getCustomer();
        if (customer == null) return;

        boolean isActiveMember = customer.hasActiveMembership();
        order.setIsMemberPriceEligible(isActiveMember);

        order.addAndApplyDiscounts(new ArrayList<>(order.getMembershipDiscountCodes()), false);

        invalidateShoppingCart();
    }

    /**
     * Strips membership discounts when a synced customer leaves the order: for each membership
     * code that resolves to a discount, applied discounts with that id are dropped, and the
     * remaining list is applied. Example: applied A, M and B, with a code resolving to M, leaves A
     * and B.
     */
    private void removeCustomerMembershipBenefits(final DBOrder order, final DBCustomer customer) {
        if (order == null || !DBCustomer.isValidSyncedCustomer(customer)) return;

        Set<String> membershipCodes = order.getMembershipDiscountCodes();
        if (membershipCodes.isEmpty()) return;

        List<DBDiscount> appliedDiscounts = order.getAppliedDiscounts();

        for (final String membershipCode : membershipCodes) {
            DBDiscount discount = DBDiscount.findByCouponCode(membershipCode);
            if (discount == null) continue;

            List<DBDiscount> discountsToRemove = ListHelper.filter(appliedDiscounts,
                    new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount appliedDiscount) {
                    return Objects.equals(appliedDiscount.id, discount.id);
                }
            });
            if (discountsToRemove.isEmpty()) continue;

            appliedDiscounts.removeAll(discountsToRemove);
        }

        order.applyDiscounts(appliedDiscounts);

        invalidateShoppingCart();
    }

    /**
     * Clears reward progress from every line; both customer-change paths call it before the
     * customer is replaced.
     */
    private void removeAstroProgress(DBOrder order) {
        if (order == null) return;

        List<DBOrderItem> items = order.getItems();
        for (DBOrderItem item : items) {
            item.setAstroProgramProgress(null);
        }
    }

    /**
     * Receipt preview opens a dialog for the current order; print check goes through
     * onPrintOptionSelected, which parks the order first; split check runs the full validation
     * before showing the split bill.
     */
    private void showReceiptPreview(SubpageType subpageType) {
        DBOrder order = getOrder();

        if (subpageType == SubpageType.PreviewReceipt) {
            OrderDetailsDialog dialog = new OrderDetailsDialog();
            dialog.setOrder(order);
            dialog.setReceiptSettings(new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PREVIEW));
            dialog.show(getParentFragmentManager(), "orderDetailsPreviewReceipt");
        } else if (subpageType == SubpageType.PrintCheck) {
            onPrintOptionSelected(ReceiptSettings.RenderMode.CHECK_PRINT);
        } else if (subpageType == SubpageType.SplitCheck) {
            validateOrderAndRunIfValid(new Runnable() {
                @Override
                public void run() {
                    showSplitBill();
                }
            });
        }
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        selectItemForCustomer(orderItem, customer);
    }

    /**
     * After an appointment edit the customer is set again without rewards check or appointment
     * prompt, and the detail pane is reset.
     */
    @Override
    public void onEditAppointmentDone(DBCustomer customer) {
        setOrderCustomer(customer, false, false, false);
        mDetailFragment.resetToInitialState();
    }

    /**
     * On phones the detail pane is shown when a subpage opens and hidden again when it closes.
     */
    @Override
    public void onSubPageSelected(RegisterSubPageFragment subpage) {
        if (!ICDevice.isTablet()) {
            showDetailFragment();
        }
    }

    @Override
    public void onSubPageClosed() {
        if (!ICDevice.isTablet()) {
            hideDetailFragment();
        }
    }

    /**
     * Extends the base option list for the current order and returns null without an order, a
     * company or a base list. Tips appear only when tips are enabled, check printing is off, the
     * order is unlocked and no payment carries a tip yet; receipt options depend on check printing
     * and on the cart having lines; product editing needs an unlocked order. The list passes
     * through restoreDisplayOrder before it is returned.
     */
    @Override
    protected List<SubpageType> createOrderOptions() {
        DBOrder order = getOrder();
        if (order == null) {
            return null;
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            return null;
        }

        List<SubpageType> subpageTypes = super.createOrderOptions();
        if (subpageTypes == null) {
            return null;
        }

        if (order.isInstallmentsAllowed()) {
            subpageTypes.add(SubpageType.Installments);
        }

        boolean orderIsLocked = isOrderLocked();

        if (DBTipSettings.currentTipSettings().tipsEnabled && !currentCompany.isCheckPrintEnabled()) {
            if (!orderIsLocked && order.getPaymentsWithTips().isEmpty()) {
                subpageTypes.add(SubpageType.Tips);
            }
        }

        if (!order.getItems().isEmpty()) {
            if (currentCompany.isCheckPrintEnabled()) {
                subpageTypes.add(SubpageType.PrintCheck);
                subpageTypes.add(SubpageType.SplitCheck);
            } else {
                subpageTypes.add(SubpageType.PreviewReceipt);
            }
        }

        if (currentCompany.getGiftCardProvider() == DBCompany.GiftCardProvider.Valutec) {
            subpageTypes.add(SubpageType.Valutec);
        }

        // Search inventory is offered only when the current user holds the permission with code
        // 408.
        if (DBEmployee.hasPermissionForCurrentUser(408)) {
            subpageTypes.add(SubpageType.SearchInventory);
        }

        if (!orderIsLocked) {
            subpageTypes.add(SubpageType.ProductEdit);
        }

        restoreDisplayOrder(subpageTypes);

        return subpageTypes;
    }

    /**
     * Options the base handles stop here. Receipt options wait for the tax request before showing;
     * product editing asks for permission first; any option with a subpage class opens that
     * subpage. Every option not handled by the base reports true.
     */
    @Override
    protected boolean onOrderOptionSelected(final SubpageType subpageType) {
        if (super.onOrderOptionSelected(subpageType)) {
            return true;
        }

        if (subpageType == SubpageType.PreviewReceipt ||
                subpageType == SubpageType.PrintCheck ||
                subpageType == SubpageType.SplitCheck) {
            final Callback<Void> callback = new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    showReceiptPreview(subpageType);
                }
            };

            requestAvalaraTaxIfNeeded(false, false, callback);
        }

        if (subpageType == SubpageType.ProductEdit) {
            showProductAddEditDialog();
        }

        if (subpageType.subpageClass != null) {
            onOrderSubPageSelected(subpageType.subpageClass);
        }

        return true;
    }

    /**
     * Runs through PincodeDialog with permission code 1049; the add-product popup opens only after
     * approval.
     */
    private void showProductAddEditDialog() {
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                1049,
                R.string.enter_managers_pincode_to_add_products,
                Integer.valueOf(R.string.user_has_no_permissions_to_add_products),
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedBy) {
                        ProductAddPopupFragment popup = new ProductAddPopupFragment();
                        popup.show(getParentFragmentManager(), ProductAddPopupFragment.class.getSimpleName());
                    }
                },
                getFragmentManager());
    }

    /**
     * The detail container is told it appeared only once the view exists.
     */
    @Override
    public void onActivated() {
        super.onActivated();

        if (getView() != null) {
            mDetailFragment.didAppear();
        }
    }

    /**
     * The extra is unboxed directly, so senders must include CUSTOMER_EDIT_FRAGMENT_ACTIVE.
     */
    private final BroadcastReceiver mCustomerEditStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean editing = (Boolean) intent.getSerializableExtra("CUSTOMER_EDIT_FRAGMENT_ACTIVE");
            if (mDisabledBackground != null) {
                mDisabledBackground.setVisibility(editing ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Waivers started from the cart advance the pending queue half a second after their info
     * arrives; other waiver info and a missing extra are ignored.
     */
    protected BroadcastReceiver mCustomerDisplayWaiverInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String CUSTOMER_DISPLAY_WAIVER_INFO_KEY = "CUSTOMER_DISPLAY_WAIVER_INFO_KEY";
            final WaiverInfo waiverInfo = (WaiverInfo) intent.getSerializableExtra(CUSTOMER_DISPLAY_WAIVER_INFO_KEY);

            if (waiverInfo == null) return;

            if (waiverInfo.isInitializedFromCart()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processNextPendingWaiver();
                    }
                }, 500);
            }
        }
    };

    /**
     * Reloads the order's customer data when a customer change may concern it: when the order has
     * no customer, when the broadcast's mobile id matches, or, for a synced customer, when the
     * changed id list contains its id. Guest customers are skipped, and a missing mobileId extra
     * reads as 0.
     */
    private BroadcastReceiver mCustomerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final DBOrder order = getOrder();
            if (order == null) return;
            final DBCustomer customer = order.getCustomer();

            if (customer != null && customer.isGuest) return;
            final long mobileId = intent.getLongExtra("mobileId", 0);
            final ArrayList<Integer> entitiesIds = intent.getIntegerArrayListExtra("ENTITIES_IDS");

            if (customer == null || Objects.equals(customer.mobileId, mobileId) ||
                    (customer.isSynced() && entitiesIds != null && entitiesIds.contains(customer.id))) {
                order.reloadCustomerData();
            }
        }
    };


    /**
     * Updates check-in status to ON HOLD if the order is on hold, DONE otherwise
     **/
    private BroadcastReceiver mOrderDidSaveReceiver = new BroadcastReceiver() {

        // Check-ins are looked up by the saved order's mobile id, skipping deleted and already
        // checked-out ones. A completed order stamps the checkout time, otherwise it is cleared;
        // status becomes OnHold for held orders and Done otherwise. Completed check-ins with a
        // server id are uploaded in the background.
        @Override
        public void onReceive(final Context context, Intent intent) {
            List<DBWalkInCustomer> checkInsToSend = new ArrayList<>();
            DBOrder order = (DBOrder) intent.getSerializableExtra("ORDER_KEY");

            List<DBWalkInCustomer> affectedCheckIns = new Select().from(DBWalkInCustomer.class)
                    .where("orderMId = ?", order.mobileId)
                    .where("isDeleted = 0")
                    .and("checkedOutDateTime is null")
                    .execute();

            boolean orderIsComplete = order.isComplete();
            boolean orderIsOnHold = order.isOnHold();

            for (DBWalkInCustomer checkIn : affectedCheckIns) {
                checkIn.checkedOutDateTime = orderIsComplete ? DateUtil.sqlNow() : null;
                checkIn.status = orderIsOnHold ? DBWalkInCustomer.CheckInStatus.OnHold.getStatusId() : DBWalkInCustomer.CheckInStatus.Done.getStatusId();
                checkIn.markAsUpdated();
                checkIn.saveAndNotifyChanges();

                if (orderIsComplete && checkIn.id != null){
                    checkInsToSend.add(checkIn);
                }
            }

            if(checkInsToSend.size() > 0) {
                WalkInCustomersPutTask.runInBackground(checkInsToSend);
            }
        }
    };

    /**
     * Whether the deleted order is the current one is decided by id before cleanup;
     * cleanUpRelatedOrderData skips completed orders, and a matching current order is replaced
     * with a new one.
     */
    private BroadcastReceiver mOrderDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder orderForCleanUp = (DBOrder) intent.getSerializableExtra("ORDER_KEY");

            DBOrder currentOrder = getOrder();
            boolean cleanUpCurrentOrder = currentOrder != null && currentOrder.getId() != null && currentOrder.getId().equals(orderForCleanUp.getId());
            cleanUpRelatedOrderData(orderForCleanUp);

            if (cleanUpCurrentOrder) {
                initWithNewOrder();
            }
        }
    };
}
