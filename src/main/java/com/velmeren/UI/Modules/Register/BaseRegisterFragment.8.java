package com.velmeren.UI.Modules.Register;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.core.util.Predicate;
import androidx.core.util.Supplier;
import androidx.recyclerview.widget.RecyclerView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhBalanceTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhManager;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.Syncronization.Specific.Thanx.ThanxManager;
import com.velmeren.Syncronization.Specific.Thanx.ThanxUserTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry.DrawerEntryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.GiftCard.GiftCardBalanceContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Installments.InstallmentsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderNotes.OrderNotesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.SearchInventory.SearchInventoryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Valutec.ValutecRegisterSubpage;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for register fragments
 */
public abstract class BaseRegisterFragment extends ModuleDetailFragment implements PaymentsFragmentDialog.EventListener,
        InventoryPopupFragment.EventListener,
        TipsPopupFragment.EventListener,
        WaitingTipsPopupFragment.EventListener {

    /**
     * Strategy for loading a customer's reward balance from one loyalty backend. isValid is
     * checked before createTask. The created task's callback must end by running
     * invalidateCallback, which stores the customer info on the order and refreshes the cart.
     */
    public interface LoyaltyBonusFetcher {
        boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo);
        WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback);
    }

    public static class PunchhBonusFetcher implements LoyaltyBonusFetcher {
        @Override
        public boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo) {
            // The order's customer info is accepted as well as the stored customer.
            // getBonusAmountTask copies missing phone and email from the customer, so createTask
            // can read them from customerInfo alone.
            return !TextUtils.isEmpty(customer.cellPhone) ||
                    !TextUtils.isEmpty(customerInfo.cellPhone) ||
                    !TextUtils.isEmpty(customer.email) ||
                    !TextUtils.isEmpty(customerInfo.email);
        }

        @Override
        public WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback) {
            TaskWithResultCompletionListener<PunchhManager.BalanceResponse> punchhCallback = (task, success, error, data) -> {
                if (success && data != null && data.loyaltyInfo != null) {
                    customerInfo.setLoyaltyInfo(data.loyaltyInfo);
                } else {
                    // A failed lookup is marked with the invalid amount rather than left at a
                    // previous value, so a stale balance is not shown as current.
                    customerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                    LogManager.log(new Exception(error));
                }
                BaseShoppingCartFragment shoppingCartFragment = fragment.getShoppingCartFragment();
                if (shoppingCartFragment != null) {
                    // Tells the cart this request has ended, whether it succeeded or failed.
                    shoppingCartFragment.finishDataLoadingRequest(task);
                }
                invalidateCallback.run();
            };
            return new PunchhBalanceTask(null, customer.id_2, customerInfo.cellPhone, customerInfo.email, punchhCallback);
        }
    }

    public static class ThanxBonusFetcher implements LoyaltyBonusFetcher {
        @Override
        public boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo) {
            return !TextUtils.isEmpty(customer.cellPhone) ||
                    !TextUtils.isEmpty(customerInfo.cellPhone) ||
                    !TextUtils.isEmpty(customer.email) ||
                    !TextUtils.isEmpty(customerInfo.email);
        }

        @Override
        public WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback) {
            TaskWithResultCompletionListener<ThanxManager.UserResponse> thanxCallback = (task, success, error, data) -> {
                if (success && data != null) {
                    if (data.loyaltyInfo != null) {
                        customerInfo.setLoyaltyInfo(data.loyaltyInfo);
                    }
                    customerInfo.thanxUserId = data.user.id;
                    if (data.selectedReward != null) {
                        customerInfo.thanxRewardId = data.selectedReward.id;
                    }
                } else {
                    customerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                    LogManager.log(new Exception(error));
                }
                BaseShoppingCartFragment shoppingCartFragment = fragment.getShoppingCartFragment();
                if (shoppingCartFragment != null) {
                    shoppingCartFragment.finishDataLoadingRequest(task);
                }
                invalidateCallback.run();
            };
            ThanxManager.UserRequest request = new ThanxManager.UserRequest();
            request.setCustomerId(customer.id_2);
            request.setCellphone(customerInfo.cellPhone);
            request.setEmail(customerInfo.email);
            return new ThanxUserTask(request, thanxCallback);
        }
    }

    public static class SynergyBonusFetcher implements LoyaltyBonusFetcher {
        @Override
        public boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo) {
            // Synergy looks customers up only by cell phone, so an email alone is not enough here.
            return !TextUtils.isEmpty(customer.cellPhone) || !TextUtils.isEmpty(customerInfo.cellPhone);
        }

        @Override
        public WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback) {
            Callback<CustomerInfo.LoyaltyInfo> synergyCallback = new Callback<CustomerInfo.LoyaltyInfo>() {
                @Override
                public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                    if (loyaltyInfo != null) {
                        customerInfo.setLoyaltyInfo(loyaltyInfo);
                    }
                    invalidateCallback.run();
                }

                @Override
                public void onError(Exception error) {
                    LogManager.log(error);
                    customerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                    invalidateCallback.run();
                }
            };
            return SynergyOperationTask.createAmountRequest(customerInfo.cellPhone, synergyCallback);
        }
    }

    public static class BuiltInBonusFetcher implements LoyaltyBonusFetcher {
        private final DBCustomer.BonusType bonusType;

        /**
         * The factory uses this constructor, so built-in loyalty programs query the Loyalty bonus
         * type.
         */
        public BuiltInBonusFetcher() {
            this.bonusType = DBCustomer.BonusType.Loyalty;
        }

        public BuiltInBonusFetcher(DBCustomer.BonusType bonusType) {
            this.bonusType = bonusType;
        }

        @Override
        public boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo) {
            // The built-in lookup is keyed by customer id_2, so it needs a customer that has been
            // synced.
            return DBCustomer.isValidSyncedCustomer(customer);
        }

        @Override
        public WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback) {
            TaskWithResultCompletionListener<GetBonusAmountTask.Response> listener = (task, success, error, data) -> {
                if (success) {
                    // The built-in program uses the customer's id_2 as the loyalty number.
                    String loyaltyNumber = String.valueOf(customer.id_2);
                    CustomerInfo.LoyaltyInfo loyaltyInfo = new CustomerInfo.LoyaltyInfo(loyaltyNumber, data.rewards, data.storeCredit, bonusType);
                    customerInfo.setLoyaltyInfo(loyaltyInfo);
                } else {
                    LogManager.log(new Exception(error));
                    customerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                }
                invalidateCallback.run();
            };
            return new GetBonusAmountTask(customer.id_2, bonusType, listener);
        }
    }

    public static class LoyaltyBonusFetcherFactory {
        /**
         * Keys are distinct method-reference objects and a HashMap does not fix iteration order.
         * If a program satisfies more than one predicate, which fetcher is returned is not
         * defined, so the predicates should stay mutually exclusive.
         */
        private static final Map<Predicate<DBLoyaltyProgram>, Supplier<LoyaltyBonusFetcher>> registry = new HashMap<>();

        static {
            registry.put(DBLoyaltyProgram::isThanx, ThanxBonusFetcher::new);
            registry.put(DBLoyaltyProgram::isPunchh, PunchhBonusFetcher::new);
            registry.put(DBLoyaltyProgram::isSynergy, SynergyBonusFetcher::new);
            registry.put(DBLoyaltyProgram::isBuiltIn, BuiltInBonusFetcher::new);
        }

        public static LoyaltyBonusFetcher getBonusFetcherForProgram(DBLoyaltyProgram program) {
            for (Map.Entry<Predicate<DBLoyaltyProgram>, Supplier<LoyaltyBonusFetcher>> entry : registry.entrySet()) {
                if (entry.getKey().test(program)) {
                    return entry.getValue().get();
                }
            }
            // No predicate matched the program. getBonusAmountTask then returns no task at all
            // rather than falling back to the built-in fetcher.
            return null;
        }

        public static WebTask getBonusAmountTask(DBCustomer customer, DBOrder order, BaseRegisterFragment fragment) {
            // No bonus lookup runs while a customer display client is connected, or when there is
            // no order.
            if (order == null || CustomerDisplayServer.getInstance().hasConnectedClients()) {
                return null;
            }

            // An existing customer info is mutated in place. A new one only reaches the order when
            // invalidateCallback runs, so a failed isValid leaves the order untouched.
            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo == null) {
                customerInfo = new DBOrder.OrderCustomerInfo();
            }

            // Only empty fields are filled from the customer, so values already typed into the
            // order take precedence over the stored customer record.
            if (TextUtils.isEmpty(customerInfo.firstName)) {
                customerInfo.firstName = customer.firstName;
            }

            if (TextUtils.isEmpty(customerInfo.lastName)) {
                customerInfo.lastName = customer.lastName;
            }

            if (TextUtils.isEmpty(customerInfo.cellPhone)) {
                customerInfo.cellPhone = customer.cellPhone;
            }

            if (TextUtils.isEmpty(customerInfo.email)) {
                customerInfo.email = customer.email;
            }

            DBCompany currentCompany = DBCompany.currentCompany();
            boolean loyaltyRewardsSupported = currentCompany != null && currentCompany.isLoyaltyProgramEnabled();
            LoyaltyBonusFetcher bonusFetcher;

            // External loyalty programs are used only when the company enables loyalty and the
            // bonus type is loyalty. Otherwise the built-in fetcher always queries store credit.
            if (loyaltyRewardsSupported && DBCustomer.BonusType.isLoyalty()) {
                bonusFetcher = LoyaltyBonusFetcherFactory.getBonusFetcherForProgram(DBLoyaltyProgram.currentProgram());
            } else {
                bonusFetcher = new BuiltInBonusFetcher(DBCustomer.BonusType.StoreCredit);
            }

            if (bonusFetcher != null && bonusFetcher.isValid(customer, order, customerInfo)) {
                // The lambda needs an effectively final copy because customerInfo may have been
                // reassigned above.
                DBOrder.OrderCustomerInfo finalCustomerInfo = customerInfo;
                // Every fetcher runs this on both success and failure, so the order always
                // receives the customer info and the cart redraws either way.
                Runnable invalidateCallback = () -> {
                    order.setCustomerInfo(finalCustomerInfo);
                    fragment.invalidateShoppingCart();
                };
                return bonusFetcher.createTask(customer, order, customerInfo, fragment, invalidateCallback);
            }

            return null;
        }
    }

    enum CustomerDisplayActivityStatus {
        None,
        DataEntering,
        DataLoading
    }

    public enum SubpageType {
        OrderNotes(R.string.register_order_notes, OrderNotesContainerFragment.class),
        AgeVerification(R.string.age_verification, null),
        Tips(R.string.tips, TipsContainerFragment.class),
        DrawerEntry(R.string.register_subpage_drawer_entry, DrawerEntryContainerFragment.class),
        DrawerOpen(R.string.drawer_open, null),
        DrawerClose(R.string.drawer_close, null),
        ReprintZReport(R.string.reprint_z_report, null),
        PreviewReceipt(R.string.order_preview, null),
        PrintCheck(R.string.order_print_check, null),
        SplitCheck(R.string.order_split_check, null),
        SearchInventory(R.string.register_subpage_search_inventory, SearchInventoryContainerFragment.class),
        Valutec(R.string.register_subpage_valutec, ValutecRegisterSubpage.class),
        Shipping(R.string.register_subpage_shipping, OrderTypeContainerFragment.class),
        PinPadCloseBatch(R.string.pinpad_settings_close_batch, null),
        PinPadForceAuth(R.string.pinpad_settings_force_auth, null),
        Installments(R.string.installments, InstallmentsContainerFragment.class),
        GiftCardBalance(R.string.register_subpage_gift_card, GiftCardBalanceContainerFragment.class),
        CheckRewards(R.string.check_rewards, null),
        OrderType(R.string.restaurant_order_type, R.string.change_order_type_details, OrderTypeContainerFragment.class),
        ShiftReport(R.string.shift_report, null),
        XReport(R.string.x_report, null),
        ProductEdit(R.string.product_edit, null),
        VoidOrder(R.string.void_order, null),
        OrderReference(R.string.edit_order_reference, null),
        AstroRewards(R.string.astro_rewards, null),
        AstroProfile(R.string.astro_profile, null);

        public final int titleId;
        public final int menuOptionResId;
        /**
         * Null for options that run an action directly instead of opening a subpage.
         */
        public Class<? extends RegisterSubPageFragment> subpageClass;

        /**
         * Mutable, with a default of 1 for every type.
         */
        public int displayOrder = 1;

        /**
         * menuOptionResId may differ from titleId, so the menu entry can have different text from
         * the subpage title.
         */
        SubpageType(int titleId, int menuOptionResId, Class<? extends RegisterSubPageFragment> subPageClass) {
            this.titleId = titleId;
            this.menuOptionResId = menuOptionResId;
            this.subpageClass = subPageClass;
        }

        /**
         * Most types use the same string for the title and the menu entry.
         */
        SubpageType(int titleId, Class<? extends RegisterSubPageFragment> subPageClass) {
            this(titleId, titleId, subPageClass);
        }

        public String getMenuOptionTitle(DBOrder order) {
            switch (this) {
                case OrderType:
                    // With an order type set, the menu shows it, e.g. "Change order type (Dine
                    // In)" if the format string reads that way. Without one it falls back to the
                    // generic menu string.
                    DBOrderType orderType = order != null ? order.getOrderType() : null;
                    if (orderType != null) {
                        return String.format(LocalizationManager.getString(R.string.change_order_type_details_format), orderType.orderTypeName);
                    }
                    break;
            }
            return LocalizationManager.getString(menuOptionResId);
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleId);
        }
    }

    public static class OrderOptionsAdapter extends RecyclerView.Adapter<OrderOptionsAdapter.ViewHolder> {

        private List<SubpageType> mSubPageTypes;

        AdapterView.OnItemClickListener mListener;

        public OrderOptionsAdapter(List<SubpageType> subPageTypes, AdapterView.OnItemClickListener listener) {
            mSubPageTypes = subPageTypes;
            mListener = listener;
        }

        public List<SubpageType> getItems() {
            return mSubPageTypes;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_options_menu, parent, false);
            return new ViewHolder(view);
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            SubpageType subPageType = mSubPageTypes.get(position);
            holder.mTextView.setText(subPageType.toString());
            holder.itemView.setTag(subPageType);
            // The listener receives the position from bind time, a null parent and id 0. The
            // clicked SubpageType is also stored as the view tag.
            holder.itemView.setOnClickListener(view -> mListener.onItemClick(null, view, position, 0));

        }

        @Override
        public int getItemCount() {
            return mSubPageTypes.size();
        }

        /**
         * Shifts the item by successive adjacent swaps so the items between keep their relative
         * order. For example, moving 0 to 3 on [A,B,C,D] gives [B,C,D,A]. The list passed to the
         * constructor is modified directly.
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mSubPageTypes, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mSubPageTypes, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder  {

            public TextView mTextView;

            public ViewHolder(View itemView) {
                super(itemView);
                // item_options_menu must contain a TextView with the id android.R.id.text1.
                mTextView = itemView.findViewById(android.R.id.text1);
            }

        }
    }


    /**
     * Adds a cash-out line plus its matching refund so money leaves the gift card. It does nothing
     * unless the gift card provider supports refunds.
     */
    public void onGiftCardCashOut(String cardCode, double amount) {
        DBCompany currentCompany = DBCompany.currentCompany();
        boolean canRefundMoneyToGiftCard = currentCompany != null && currentCompany.getGiftCardProvider().isRefundSupported();
        if (!canRefundMoneyToGiftCard) {
            return;
        }

        // The cash-out product is looked up by this SKU. If no product has it, the method silently
        // does nothing.
        final String CASH_OUT_SKU = "001";
        DBProductService productService = DBProductService.findBySku(CASH_OUT_SKU, null);
        DBOrder order = getOrder();
        if (order == null || productService == null) {
            return;
        }

        try {
            DBOrderItem cashOutItem = order.addProductService(productService, false);
            cashOutItem.quantity = 1.0;
            cashOutItem.setPrice(amount);
            cashOutItem.setTotal(amount);

            DBGiftCard giftCard = cashOutItem.getGiftCard();
            if (giftCard != null) {
                giftCard.giftCardCode = cardCode;
                // Amount and remaining amount both equal the cash-out value. For example, 25.00
                // gives a card with amount 25.00 and remaining 25.00.
                giftCard.amount = amount;
                giftCard.remainingAmount = amount;
                cashOutItem.setGiftCard(giftCard);
            }

            DBOrderItem refundItem = cashOutItem.createRefundOrderItem(order);
            giftCard = refundItem.getGiftCard();
            if (giftCard != null) {
                // The refund line's card carries the negated value, e.g. -25.00 for a 25.00
                // cash-out.
                giftCard.amount = -amount;
                refundItem.onItemChanged();
            }

            order.addItem(refundItem);
            order.onOrderChanged();
            invalidateShoppingCart();
        } catch (Exception e) {
            // Any failure while building the items is shown to the user instead of being thrown.
            ICAlertDialog.reportException(e);
        }
    }

    @Override
    public void onProductServiceSelected(DBProductService productService, boolean showDetailsForOrderItem) {}

    protected abstract DBOrderItem addProductService(DBProductService productService, boolean showDetails) throws Exception;

    public abstract int addRegisterSubPage(Class<? extends ICFragment> subPageClass);

    protected abstract void clearOrderCustomer();

    protected abstract DBOrder createEmptyOrder();

    protected abstract com.velmeren.Configuration.Module.Type getModuleType();

    protected abstract BaseShoppingCartFragment getShoppingCartFragment();

    protected abstract void onBuyAgain(DBProductService productService);

    protected abstract void onMembershipRefund(DBMembershipInfo membershipInfo, Double amount);

    public abstract void onOrderItemSelected(DBOrderItem orderItem);

    protected abstract void onPutHoldAllowed(Runnable onAllowed);

    protected abstract void processBuyAgainCustomer(Object customer);

    protected abstract void resumeTicketWithBalance(DBOrder order);

    protected abstract void setOrderCustomer(DBCustomer customer, boolean updateOrder);

    protected abstract void setOrderCustomer(DBCustomer customer, boolean updateOrder, boolean fetchBonuses, boolean notifyCustomerDisplay);

    protected abstract boolean validateOrder(Runnable onValid);

    protected abstract void validateOrderAndRunIfValid(Runnable onValid);
}
