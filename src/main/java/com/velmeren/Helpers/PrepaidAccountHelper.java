/*
 * Runs a prepaid account operation for a customer and reports the outcome to an EventListener; the
 * operations are loading money, checking the balance or creating the account.
 * performAccountOperation first checks the customer's phone and, for loading money, that a
 * gift-card product exists. It then either looks up the account with a Get request or, for an
 * unsynced customer, syncs the customer and creates the account. The helper receives both the
 * account-task and customer-sync callbacks itself, and the operation and originalOperation fields
 * carry the pending request between them. A failed load or balance lookup falls back to
 * sync-and-create, after which the caller's original request is completed.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.security.SecureRandom;
import java.util.Locale;

public class PrepaidAccountHelper implements HouseAccountTask.HouseAccountCompletionListener, SingleCustomerPutTask.OnFinishListener {

    /**
     * Reported through onError when loading money needs a gift-card product that is absent, or
     * when no account order item could be built. The no-argument form uses the localized message.
     * As a non-static inner class, it can only be created from a helper instance.
     */
    public class MissingGiftCardException extends Exception {
        public MissingGiftCardException(String message) {
            super(message);
        }
        public MissingGiftCardException() {
            this(LocalizationManager.getString(R.string.deposit_no_gift_card_error));
        }
    }

    /**
     * Every call on the listener is guarded by a null check, so the listener may be null. In that
     * case missing phones and errors go unreported.
     */
    public interface EventListener {
        void onCustomerPhoneMissing(DBCustomer customer);
        void onAccountOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);
        void onError(Exception e);
    }

    private final DBCustomer customer;
    private final EventListener eventListener;
    private HouseAccountFragment.FormMode operation;
    /**
     * originalOperation holds what the caller asked for. operation holds the request actually
     * sent, which is switched to CreateAccount when the account has to be created first.
     */
    private HouseAccountFragment.FormMode originalOperation;

    public PrepaidAccountHelper(DBCustomer customer, EventListener eventListener) {
        this.customer = customer;
        this.eventListener = eventListener;
    }

    /**
     * All operations act on the parent customer when there is one, so a linked customer uses the
     * parent's phone and PIN.
     */
    private DBCustomer getCustomer() {
        return this.customer.getParentOrSelf();
    }

    public void performAccountOperation(HouseAccountFragment.FormMode operation) {
        // Cleared first so that an early return does not leave an earlier request behind.
        this.originalOperation = null;

        DBCustomer customer = getCustomer();

        // Every request sent carries the cell phone. Without one, the listener is asked to handle
        // the customer and nothing is sent.
        if (TextUtils.isEmpty(customer.cellPhone)) {
            if (this.eventListener != null) {
                this.eventListener.onCustomerPhoneMissing(customer);
            }
            return;
        }

        // Loading money ends in a gift-card order item, so the request is rejected up front when
        // DBProductService has no gift card.
        if (operation == HouseAccountFragment.FormMode.LoadMoney && DBProductService.getGiftCard() == null) {
            if (this.eventListener != null) {
                this.eventListener.onError(new MissingGiftCardException());
            }
            return;
        }

        // An unsynced customer goes straight to sync-and-create. operation is set later by
        // createAccount, which makes it CreateAccount.
        if (!customer.isSynced()) {
            this.originalOperation = operation;
            syncCustomerAndCreateAccount(customer);
        } else {
            this.originalOperation = operation;
            this.operation = operation;

            HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();
            // A Get request with the phone and PIN looks up the existing account. Its reply
            // arrives in onHouseAccountRequestCompleted.
            info.operation = HouseAccountTask.AccountOperation.Get.getValue();
            info.cellPhone = customer.cellPhone;
            info.pin = customer.pinCode;

            HouseAccountTask houseAccountTask = new HouseAccountTask(info, this);
            houseAccountTask.execute();

            ICProgressDialog.processing();
        }
    }

    @Override
    public void onHouseAccountRequestCompleted(HouseAccountTask task,
                                               boolean succeed,
                                               String message,
                                               HouseAccountTask.HouseAccountResponse response) {
        // The progress dialog is dismissed on every reply, whether it was opened for a lookup or
        // for account creation.
        ICProgressDialog.dismiss();

        DBCustomer customer = getCustomer();

        if (succeed) {
            // Branches on the request that was sent. After a CreateAccount, the original request
            // decides the outcome: a balance check shows the new account's remaining amount, and a
            // load or plain create builds the order item.
            switch (this.operation) {
                case CreateAccount:
                    if (this.originalOperation != null) {
                        switch (this.originalOperation) {
                            case CreateAccount:
                                // fall through
                            case LoadMoney:
                                // createHouseAccountItem receives 0.0 and the server response. A
                                // null item is reported as a missing gift card.
                                DBOrderItem orderItem = HouseAccountFragment.createHouseAccountItem(0.0, response);
                                if (this.eventListener != null) {
                                    if (orderItem != null) {
                                        this.eventListener.onAccountOrderItemCreated(customer, orderItem);
                                    } else {
                                        this.eventListener.onError(new MissingGiftCardException());
                                    }
                                }
                                break;
                            case CheckBalance:
                                ICAlertDialog.success(String.format(
                                        LocalizationManager.getString(R.string.available_account_balance),
                                        Money.formatCurrency(response.houseAccount.remainingAmount)));
                                break;
                        }
                    }
                    break;
                case LoadMoney:
                    DBOrderItem orderItem = HouseAccountFragment.createHouseAccountItem(0.0, response);
                    if (this.eventListener != null) {
                        if (orderItem != null) {
                            this.eventListener.onAccountOrderItemCreated(customer, orderItem);
                        } else {
                            this.eventListener.onError(new MissingGiftCardException());
                        }
                    }
                    break;
                case CheckBalance:
                    ICAlertDialog.success(String.format(
                            LocalizationManager.getString(R.string.available_account_balance),
                            Money.formatCurrency(response.houseAccount.remainingAmount)));
                    break;
            }
            // Reset only on success. After a failed lookup, the retry path still needs the
            // caller's request.
            this.originalOperation = null;
        } else {
            // A failed load or balance lookup falls back to syncing the customer and creating an
            // account. A failed creation lands in the default case and only shows the message, so
            // the retry chain ends there.
            switch (this.operation) {
                case LoadMoney:
                case CheckBalance:
                    syncCustomerAndCreateAccount(customer);
                    break;
                default:
                    ICAlertDialog.toastError(message);
            }
        }
    }

    private void syncCustomerAndCreateAccount(final DBCustomer customer) {
        // Only customers with local changes are pushed first, and creation then follows in
        // onCustomerSyncFinish. Otherwise the account is created at once with its own progress
        // dialog.
        if (customer.isInModifiedState()) {
            SingleCustomerPutTask customerPutTask = new SingleCustomerPutTask(customer, this);
            customerPutTask.execute();

            ICProgressDialog.processing();
        } else {
            createAccount(customer, true);
        }
    }

    @Override
    public void onCustomerSyncFinish(boolean success, String message, DBCustomer customer) {
        if (success) {
            // The sync's progress dialog is still showing, so createAccount is told not to open
            // another one.
            createAccount(customer, false);
        } else {
            ICProgressDialog.dismiss();
            ICAlertDialog.toastError(message);
        }
    }

    private void createAccount(DBCustomer customer, boolean showProgressDialog) {
        this.operation = HouseAccountFragment.FormMode.CreateAccount;

        HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();
        // nextInt(10000) gives 0 to 9999. The value is zero-padded to four digits with Locale.US,
        // e.g. 7 becomes "0007", and encrypted before it is sent.
        String pin = getEncodedPin(String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000)));
        info.operation = HouseAccountTask.AccountOperation.Create.getValue();
        info.firstName = customer.firstName;
        info.lastName = customer.lastName;
        info.cellPhone = customer.cellPhone;
        info.email = customer.email;
        info.pin = pin;

        HouseAccountTask createHouseAccountTask = new HouseAccountTask(info, this);
        createHouseAccountTask.execute();

        if (showProgressDialog) {
            ICProgressDialog.processing();
        }
    }

    /**
     * Returns an empty or null input unchanged, and otherwise its AES-256 encryption as Base64. A
     * non-null result is trimmed, and a null from the encryptor is passed through.
     */
    private String getEncodedPin(String pin) {
        String result = pin;

        if (!TextUtils.isEmpty(result)) {
            result = CryptographyManager.aes256EncryptToBase64(pin, "AES_256_KEY_PLACEHOLDER");
        }

        if (result != null) {
            result = result.trim();
        }

        return result;
    }
}
