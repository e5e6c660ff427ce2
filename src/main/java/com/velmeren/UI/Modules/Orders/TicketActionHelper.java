/*
 * Gives the tickets page and the order details popup one set of static order actions. Most actions
 * open a prompt, picker, confirmation or popup and change the order only from that dialog's
 * callback. The void and delete actions go through PincodeDialog first, and their next dialog
 * opens only from its success callback. Changes are saved in a fixed order: set the fields, mark
 * the record updated, then call saveWithRelations or saveWithoutRelations. Callers pass a
 * Runnable, Callback or Consumer so they can reload their views after a change.
 */
package com.velmeren.UI.Modules.Orders;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyBonusesPopup;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base.VoidReasonDialog;
import com.velmeren.UI.Modules.Restaurant.SplitBill.SplitBillPopup;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions on a completed (or held) order that the tickets page and the order details popup
 * share: receipts by e-mail or SMS, kitchen, void, delete, tip adjust, refund cancel, order
 * reference, split bill and shipping status.
 */
public class TicketActionHelper {
    /**
     * These are permission ids that PincodeDialog.runActionWithPermission checks for the current
     * user before voiding or deleting. For a void, the employee it returns is passed on to the
     * reason dialog.
     */
    private static final int VOID_PERMISSION = 208;
    private static final int DELETE_PERMISSION = 373;

    /**
     * The class holds only static methods and is never instantiated.
     */
    private TicketActionHelper() {
    }

    /**
     * Asks for an e-mail address (or a phone number) and queues the receipt for it.
     */
    public static void requestEmailOrPhone(Context context, final DBOrder order, final boolean isEmail) {
        // The prompt is prefilled with the customer's e-mail or cell phone only when
        // DBCustomer.isValidCustomer accepts the customer. Otherwise the field starts with no
        // default.
        DBCustomer customer = order.getCustomer();
        String defaultValue = null;
        if (DBCustomer.isValidCustomer(customer)) {
            defaultValue = isEmail ? customer.email : customer.cellPhone;
        }

        // The input type only picks the keyboard and checks nothing. That is why the e-mail branch
        // validates the value itself below.
        int inputType = isEmail
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE;
        String title = LocalizationManager.getString(isEmail ? R.string.register_receipt_email_prompt : R.string.register_receipt_phone_prompt);

        ICAlertDialog.prompt(title, defaultValue, inputType, (value, which) -> {
            // An empty or null entry closes the prompt without queuing anything or showing a
            // message.
            if (TextUtils.isEmpty(value)) {
                return;
            }
            if (isEmail) {
                if (!LocalizationManager.validateEmail(value.trim())) {
                    ICAlertDialog.toastError(R.string.email_format_incorrect);
                    return;
                }
                DBOrderEmailReceipt.sendReceipt(order, value.trim());
            } else {
                // For e-mail, DBOrderEmailReceipt.sendReceipt does the queuing. For SMS, the
                // record is built here, linked to the order by both its id and its mobileId, and
                // only that record is saved.
                DBOrderSmsReceipt smsReceipt = new DBOrderSmsReceipt();
                smsReceipt.phoneNumber = value.trim();
                smsReceipt.orderId = order.id;
                smsReceipt.orderMobileId = order.mobileId;
                smsReceipt.saveWithoutRelations();
            }
            // This toast appears after either branch and only says the receipt is queued.
            ICAlertDialog.toastMessage(R.string.register_receipt_queued);
        });
    }

    /**
     * Prints the order's kitchen tickets on the kitchen devices.
     */
    public static void sendOrderToKitchen(DBOrder order, FragmentManager fragmentManager) {
        // Without a connected kitchen device nothing is printed and the user gets an error toast.
        if (!DeviceManager.hasConnectedKitchenDevices()) {
            ICAlertDialog.toastError(R.string.register_no_kitchen_devices);
            return;
        }
        // Reuses the print path of the order details dialog with the kitchen render mode.
        OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, fragmentManager);
    }

    /**
     * Adds the Synergy rewards the order earns (the popup asks for the rewards card).
     */
    public static void updateSynergyRewards(DBOrder order, FragmentManager fragmentManager, DialogInterface.OnDismissListener dismissListener) {
        // The order must be set before show. The caller's dismiss listener is passed through so it
        // can refresh once the popup closes.
        SynergyBonusesPopup popup = new SynergyBonusesPopup();
        popup.setOrder(order);
        popup.setDismissListener(dismissListener);
        popup.show(fragmentManager, SynergyBonusesPopup.class.getName());
    }

    /**
     * Voids a completed order: permission 208 (or a manager's PIN), then the void reason.
     */
    public static void onVoidOrderRequested(final DBOrder order, final FragmentManager fragmentManager, final Runnable onVoided) {
        // The reason dialog opens only from onSuccess, after the permission check passes, and it
        // stores the approving employee. onVoided runs only when that dialog reports the void.
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), VOID_PERMISSION,
                R.string.enter_pin_code_for_void_item, R.string.user_has_no_permissions_to_void,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedBy) {
                        VoidReasonDialog voidReasonDialog = new VoidReasonDialog();
                        voidReasonDialog.setOrder(order);
                        voidReasonDialog.setApprovedBy(approvedBy);
                        voidReasonDialog.setEventListener(new VoidReasonDialog.EventListener() {
                            @Override
                            public void onVoided() {
                                // A null onVoided is skipped.
                                if (onVoided != null) {
                                    onVoided.run();
                                }
                            }
                        });
                        voidReasonDialog.show(fragmentManager, VoidReasonDialog.class.getName());
                    }
                }, fragmentManager);
    }

    /**
     * Deletes an order that holds no payment: permission 373, then a confirmation.
     */
    public static void onDeleteOrder(final DBOrder order, final FragmentManager fragmentManager, final Callback<Void> callback) {
        // Only non-void payments count. An order whose payments are all voided can be deleted; an
        // order with any live payment gets an error and no PIN prompt.
        if (!getActivePayments(order).isEmpty()) {
            ICAlertDialog.error(R.string.register_delete_order_with_payments_error);
            return;
        }

        // The permission check comes first, then a confirmation. The approving employee is not
        // used after the check.
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), DELETE_PERMISSION,
                R.string.register_delete_order_pincode_prompt, R.string.register_delete_order_no_permission,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedBy) {
                        ICAlertDialog.confirm(R.string.app_general_delete, R.string.register_delete_order_confirmation,
                                R.string.app_general_delete, R.string.app_general_cancel,
                                (dialog, which) -> {
                                    // The order is marked deleted and saved with its relations
                                    // rather than removed. The callback runs only after that save,
                                    // and cancelling the confirmation changes nothing.
                                    order.markAsDeleted();
                                    order.saveWithRelations();
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                },
                                null);
                    }
                }, fragmentManager);
    }

    /**
     * Asks for the tip of a card payment taken without one, and spreads it over the order's
     * employees.
     */
    public static void showTipAdjustDialog(final DBOrder order, FragmentManager fragmentManager) {
        // Picks the first non-void payment that can still take a tip adjustment. Because
        // isTipAdjusted gets set on that payment, an order with two such payments needs the action
        // run twice, one payment each time.
        DBPayment tipAdjustable = null;
        for (DBPayment payment : getActivePayments(order)) {
            if (payment.isTipAdjustable() && !payment.isTipAdjusted) {
                tipAdjustable = payment;
                break;
            }
        }
        if (tipAdjustable == null) {
            ICAlertDialog.warning(R.string.register_no_tip_adjustable_payments);
            return;
        }

        final DBPayment payment = tipAdjustable;
        // The prompt is prefilled with the payment's current tip, formatted as a decimal.
        ICAlertDialog.prompt(LocalizationManager.getString(R.string.tips), Money.formatDecimal(payment.tipAmount),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                (value, which) -> {
                    double tip;
                    try {
                        // A null or non-numeric entry lands in the catch, shows an error toast and
                        // leaves the payment as it was.
                        tip = Money.roundToCents(Double.parseDouble(value.trim()));
                    } catch (NumberFormatException | NullPointerException e) {
                        ICAlertDialog.toastError(R.string.invalid_amount_requested);
                        return;
                    }
                    // Negative amounts are refused. Zero is accepted and recorded as an adjusted
                    // tip of nothing.
                    if (tip < 0) {
                        ICAlertDialog.toastError(R.string.invalid_amount_requested);
                        return;
                    }
                    adjustTip(order, payment, tip);
                });
    }

    /**
     * Package-private, and it does no validation, so callers must pass an already rounded,
     * non-negative tip. The payment is changed before the tips are distributed. The distributed
     * tips are copied into a new list, which replaces the order's tips before the order is saved
     * with its relations.
     */
    static void adjustTip(DBOrder order, DBPayment payment, double tip) {
        payment.tipAmount = tip;
        payment.isTipAdjusted = true;
        payment.markAsUpdated();

        List<DBTip> tips = new ArrayList<>(order.distributeTipsAmongEmployees(tip, payment));
        order.setTips(tips);
        order.markAsUpdated();
        order.saveWithRelations();

        // The terminal is told only after the local save, and only when a default payment device
        // exists and supports ADJUST_TIP. Otherwise the tip stays local and no message is shown.
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice != null && paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.ADJUST_TIP)) {
            paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.ADJUST_TIP, payment);
        }
    }

    /**
     * Voids a refund's card payments on the terminal.
     */
    public static void onCancelRefund(final DBOrder order) {
        // The device is checked before the confirmation, so the user is never asked to confirm
        // something the device cannot do.
        final PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice == null || !paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.VOID_RETURN)) {
            ICAlertDialog.error(R.string.register_no_payment_device);
            return;
        }

        ICAlertDialog.confirm(R.string.app_general_confirm, R.string.register_cancel_refund_confirmation,
                R.string.app_general_continue, R.string.app_general_cancel,
                (dialog, which) -> {
                    // The listener is set before performOperation so the result cannot be missed.
                    // It removes itself on the first result, so later operations on the shared
                    // default device don't show these toasts.
                    paymentDevice.setOperationListener((success, message, result) -> {
                        paymentDevice.setOperationListener(null);
                        if (success) {
                            ICAlertDialog.toastMessage(R.string.register_refund_cancelled);
                        } else {
                            ICAlertDialog.toastError(message);
                        }
                    });
                    paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.VOID_RETURN, order);
                },
                null);
    }

    /**
     * Asks for the order's reference (table or ticket number).
     */
    public static void showOrderReferencePrompt(final DBOrder order, final Callback<Void> callback) {
        // An existing reference is offered for editing; without one, the next default order number
        // is suggested.
        String defaultValue = order.getOrderReference() != null ? order.getOrderReference() : DBOrder.getNextDefaultOrderNumber();
        ICAlertDialog.prompt(LocalizationManager.getString(R.string.register_table_number_prompt), defaultValue,
                InputType.TYPE_CLASS_TEXT, (value, which) -> {
                    // The value is stored as given, without trimming. It is saved without
                    // relations because only this field changes.
                    order.setOrderReference(value);
                    order.saveWithoutRelations();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                });
    }

    /**
     * onChanged runs after each split and again when all bills are paid. The popup is dismissed
     * here only in the second case; after a split it stays open.
     */
    public static void showSplitBill(DBOrder order, FragmentManager fragmentManager, final Runnable onChanged) {
        final SplitBillPopup splitBillPopup = new SplitBillPopup();
        splitBillPopup.setOrder(order);
        splitBillPopup.setEventListener(new SplitBillPopup.EventListener() {
            @Override
            public void onBillSplit() {
                if (onChanged != null) {
                    onChanged.run();
                }
            }

            @Override
            public void onAllBillsPaid() {
                splitBillPopup.dismiss();
                if (onChanged != null) {
                    onChanged.run();
                }
            }
        });
        splitBillPopup.show(fragmentManager, SplitBillPopup.class.getName());
    }

    /**
     * Cancels an order's shipping after a confirmation.
     */
    public static void onShippingCancelRequested(Context context, final DBOrder order, final Callback<Void> callback) {
        // The status becomes Canceled only when the user continues. Cancelling the dialog leaves
        // both the order and the callback untouched.
        ICAlertDialog.confirm(R.string.app_general_confirm, R.string.register_cancel_shipping_confirmation,
                R.string.app_general_continue, R.string.app_general_cancel,
                (dialog, which) -> {
                    setShippingStatus(order, Shipping.Status.Canceled);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                },
                null);
    }

    /**
     * Lets the user pick the order's shipping status; the consumer gets true when nothing changed.
     */
    public static void showChangeStatusDialog(Context context, final DBOrder order, final Consumer<Boolean> onDone) {
        // Lists every Shipping.Status value in enum order, with toString as the title, so the
        // picked index maps straight back through statuses[which].
        final Shipping.Status[] statuses = Shipping.Status.values();
        CharSequence[] titles = new CharSequence[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            titles[i] = statuses[i].toString();
        }

        new CustomDialogBuilder(context)
                .setTitle(R.string.change_shipping_status)
                .setItems(titles, (dialog, which) -> {
                    // Picking the order's current status saves nothing and reports true, as does
                    // dismissing the dialog. Callers therefore reload only on false.
                    boolean unchanged = statuses[which] == order.getShippingStatus();
                    if (!unchanged) {
                        setShippingStatus(order, statuses[which]);
                    }
                    onDone.accept(unchanged);
                })
                .setOnCancelListener(dialog -> onDone.accept(true))
                .show();
    }

    /**
     * Package-private so the tickets page can step the status too; the order is marked updated
     * before it is saved with its relations.
     */
    static void setShippingStatus(DBOrder order, Shipping.Status status) {
        order.setShippingStatus(status);
        order.markAsUpdated();
        order.saveWithRelations();
    }

    /**
     * Builds a fresh list of the order's non-void payments on each call. Delete requires it to be
     * empty, and tip adjust searches it for a candidate.
     */
    private static List<DBPayment> getActivePayments(DBOrder order) {
        List<DBPayment> result = new ArrayList<>();
        for (DBPayment payment : order.getPayments()) {
            if (!payment.isVoid()) {
                result.add(payment);
            }
        }
        return result;
    }
}
