/*
 * Runs the restaurant register screen: a ViewPager of sub-pages sits beside a shopping cart
 * fragment that shows the current order. The menu is the first page, and attribute, customer,
 * order type and other pages are added on demand. Products from taps, scans and broadcasts enter
 * the order either on the calling thread or through startAsyncOrderOperation. That method runs
 * each change on one background thread, then runs its callback on the main thread, and keeps a
 * count of pending changes; checkout, hold and kitchen sends refuse to run while the count is
 * above zero. Checkout is a chain of callbacks: local checks, tax, delivery, loyalty discounts,
 * promotions, then the action itself. Items that still need modifiers are handed out one at a time
 * from two queues as each edit is saved or closed.
 */
package com.velmeren.UI.Modules.Restaurant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.Punchh.PunchhApplyDiscountsTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhManager;
import com.velmeren.Syncronization.Specific.Shipping.ValidateDeliveryTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.ProductGroupItemsPopup;
import com.velmeren.UI.Modules.Register.BaseRegisterFragment;
import com.velmeren.UI.Modules.Register.BaseShoppingCartFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.GiftCard.GiftCardTabContainer;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base.VoidReasonDialog;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.AttributesContainerFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.AttributesPopupFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.RestaurantAttributesFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.MenuContainerFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.MenuFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.ShoppingCart.ShoppingCartFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the listener interfaces of its cart, menu and sub-pages, so those fragments call back
 * into this class; some pages get their own anonymous listeners below instead.
 */
public class RestaurantFragment extends BaseRegisterFragment implements
        ShoppingCartFragment.EventListener,
        MenuFragment.EventListener,
        RegisterSubPageFragment.EventListener,
        TipsContainerFragment.EventListener,
        GiftCardTabContainer.EventListener,
        OrderTypeContainerFragment.EventListener,
        RegisterCustomersListContainerFragment.EventListener
{
    /**
     * Non-null only while a delivery validation request is running. Both its success and error
     * callbacks set it back to null, and validateOrderTypeOnServerIfNeeded checks it so a second
     * request is not started.
     */
    private ValidateDeliveryTask mValidateDeliveryTask = null;
    private ViewPager mViewPager;
    /**
     * Created on the first gift card edit and then kept as a page in the pager, so later gift card
     * edits reuse the same fragment.
     */
    ProductAttributesContainerFragment mGiftCardAttributesFragment;

    private ThreadPoolExecutor mSerialExecutor;
    /**
     * Lazily builds a pool with exactly one thread and an unbounded queue, so submitted order
     * changes run one at a time in submission order. startAsyncOrderOperation also blocks that
     * thread until the main-thread callback has finished, so an operation submitted through it
     * starts only after the previous one's callback has run.
     */
    public ThreadPoolExecutor getDelayedOrderChangesExecutor() {
        if (mSerialExecutor == null) {
            mSerialExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        }
        return mSerialExecutor;
    }

    /**
     * Items still waiting for a modifier choice after the user picks "add modifiers" on a
     * ModifiersRequired alert. It is null until that happens and rebuilt each time. One item is
     * taken per closed sub-page or per saved popup.
     */
    private Queue<DBOrderItem> mPendingModifiersToSelectItems;

    /**
     * Backing list for the pager adapter, so a page's index here equals its pager position; this
     * class only appends pages to it.
     */
    private ArrayList<ICFragment> mSubPages = new ArrayList<>();
    /**
     * Page classes whose listener is wired by the code that opens them. selectSubPageType skips
     * binding the order and this fragment as listener for these classes, so that wiring stays in
     * place.
     */
    private ArrayList<Class> mPseudoRegisterSubPageClasses = new ArrayList<>();

    /**
     * Kit components that still need attributes. They are shown one after another in the same
     * attributes container as each save completes. The queue is cleared whenever a new product or
     * a cart item is selected.
     */
    private LinkedList<DBOrderItem> mKitItemsModifiersQueue = new LinkedList<>();

    /**
     * Posts work from the serial worker to the main thread. Posts run in the order they were made,
     * and the kit queue relies on that.
     */
    private Handler mMainQueueHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts order changes that were submitted but whose main-thread callback has not finished
     * yet. It goes up on submit and down after the callback, and it is checked before validation,
     * holding and sending to the kitchen.
     */
    private AtomicInteger mPendingOrderChangesCount = new AtomicInteger(0);

    /**
     * Created with the fragment and kept for its lifetime, so the same cart and menu instances are
     * reused if the view is rebuilt.
     */
    private final ShoppingCartFragment mShoppingCartFragment = new ShoppingCartFragment();
    private final MenuFragment mMenuFragment = new MenuFragment();

    /**
     * Handles scan requests. Optional extras override the menu product and the price, and the
     * product is added as many times as the scanned data calls for.
     */
    private BroadcastReceiver mScannedItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Boxed types keep an absent extra (null) apart from a real value such as 0 or 0.0.
            Integer menuProductId = null;
            Double predefinedPrice = null;
            String scannedProductData = null;

            if (intent.hasExtra("SCANNED_PRODUCT_MENU_ITEM_ID")) {
                menuProductId = intent.getIntExtra("SCANNED_PRODUCT_MENU_ITEM_ID", 0);
            }

            if (intent.hasExtra("SCANNED_PRODUCT_DATA")) {
                scannedProductData = intent.getStringExtra("SCANNED_PRODUCT_DATA");
            }

            if (intent.hasExtra("SCANNED_PRODUCT_ITEM_PRICE")) {
                predefinedPrice = intent.getDoubleExtra("SCANNED_PRODUCT_ITEM_PRICE", 0d);
            }

            // A missing item id extra reads as 0. When no product has the given id, the scan is
            // dropped.
            DBProductService product = DBProductService.findById(DBProductService.class,
                    intent.getIntExtra("SCANNED_PRODUCT_ITEM_ID", 0));
            if (product == null) {
                return;
            }

            // Clears any menu product left on the record, so only the one named by this scan
            // applies.
            product.menuProduct = null;
            if (menuProductId != null) {
                product.menuProduct = DBMenuProduct.findById(DBMenuProduct.class, menuProductId);
            }

            if (predefinedPrice != null) {
                // The scanned price goes through Money.roundToCents before it is stored on the
                // product as its predefined price.
                product.predefinedPrice = Money.roundToCents(predefinedPrice);
            }

            // Each pass is a full onProductSelected, so a quantity of 3 adds three separate lines,
            // each with its own checks. For plain products each also gets its own queued async
            // operation. The quantity is recomputed on every loop test.
            for (int i = 0; i < product.getQuantityForScannedProduct(scannedProductData); i++) {
                onProductSelected(product);
            }
        }
    };

    /**
     * Scrolls the cart to the top when the current, already started order gets an item whose
     * source is the register, unless an attributes page is on top.
     */
    private final BroadcastReceiver mOrderItemAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder order = getOrder();
            DBOrder orderFromIntent = (intent.hasExtra("ORDER_EXTRA"))
                    ? (DBOrder) intent.getSerializableExtra("ORDER_EXTRA")
                    : null;
            // Broadcasts for any other order, or with no order in them, are ignored. Orders are
            // matched by mobileId, not by object identity.
            if (orderFromIntent == null || order == null
                    || !Objects.equals(orderFromIntent.mobileId, order.mobileId)) {
                return;
            }

            boolean isOrderStarted = order.getCustomAttributes().orderStarted;

            DBOrderItem orderItem = (intent.hasExtra("ORDER_ITEM_EXTRA"))
                    ? (DBOrderItem) intent.getSerializableExtra("ORDER_ITEM_EXTRA")
                    : null;
            boolean productAdditionFromRegister = orderItem != null && orderItem.getItemSource() == DBOrderItem.ItemSource.Register;

            if (isOrderStarted && productAdditionFromRegister) {
                ICFragment currentSubPage = getCurrentSubPage();
                if (currentSubPage instanceof AttributesContainerFragment
                        || currentSubPage instanceof ProductAttributesContainerFragment) {
                    return;
                }

                mShoppingCartFragment.scrollToTop();
            }
        }
    };

    public List<ICFragment> getSubPages() {
        return mSubPages;
    }

    /**
     * Passes the field mOrder to the cart, not the argument, so it relies on super.setOrder having
     * stored the order first.
     */
    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        mShoppingCartFragment.setOrder(mOrder);
    }

    @Override
    public BaseShoppingCartFragment getShoppingCartFragment() {
        return mShoppingCartFragment;
    }

    @Override
    protected DBOrder createEmptyOrder() {
        // New restaurant orders start with the current user assigned as salesperson.
        DBOrder order = DBOrder.createEmptyRestaurantOrder();
        order.assignSalesPerson(DBEmployee.getCurrentUser(), true);

        return order;
    }

    @Override
    protected Module.Type getModuleType() {
        return Module.Type.RESTAURANT;
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe,
                "SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST", mScannedItemReceiver);

        BroadcastManager.observeBroadcasts(observe, mOrderItemAddedReceiver,
                "ORDER_ITEM_ADDED");
    }

    @Override
    protected void clearOrderCustomer() {
        onCustomerCleared(0);
    }

    @Override
    protected void setOrderCustomer(DBCustomer customer, boolean showCustomerDetails) {
        setGroupCustomer(0, customer, showCustomerDetails);
    }

    @Override
    protected void setOrderCustomer(DBCustomer customer, boolean showCustomerDetails, boolean needToCheckRewards, boolean needToCheckAppts) {
        setGroupCustomer(0, customer, showCustomerDetails, needToCheckRewards);
    }

    private void setGroupCustomer(final int groupNumber, final DBCustomer customer, boolean showCustomerDetails) {
        setGroupCustomer(groupNumber, customer, showCustomerDetails, true);
    }

    /**
     * Runs inside performActionOnOrder. The shared group gets the parent from getParentOrSelf, and
     * any other group gets the customer as chosen. Rewards, bonuses and notes are always loaded
     * for the parent-or-self customer. The cart is then redrawn and the menu page shown; phones
     * also close the detail pane.
     */
    private void setGroupCustomer(final int groupNumber, final DBCustomer customer, boolean showCustomerDetails, final boolean needToCheckRewards) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBCustomer orderCustomer = customer.getParentOrSelf();
                boolean isSharedGroup = groupNumber == DBOrderItem.RestaurantOrderItem.SHARED_GROUP_NUMBER;
                getOrder().setCustomer(groupNumber, isSharedGroup ? orderCustomer : customer);
                invalidateShoppingCart();
                selectDefaultPage();

                if (needToCheckRewards) {
                    checkRewardsAmount(orderCustomer);
                }

                loadCustomerBonusesIfNeeded(orderCustomer);
                loadCustomerNotesIfNeeded(orderCustomer);

                loadAstroRewardsIfNeeded(getOrder());

                if (!ICDevice.isTablet()) {
                    hideDetailFragment();
                }
            }
        });
    }

    @Override
    protected void productToBuyReceived(final DBProductService product) {
        if (product.isMeal) {
            return;
        }
        product.menuProduct = null;

        addReceivedProductToOrder(product);
    }

    @Override
    protected void showDetailFragment() {
        super.showDetailFragment();

        invalidateSearchView();
        invalidateProductFilter();
    }

    @Override
    protected void hideDetailFragment() {
        super.hideDetailFragment();

        selectDefaultPage();
    }

    /**
     * Adds a product received from outside the menu, on the serial worker. A kit is split into its
     * component products, and each is added as its own line carrying the kit's menu product. A
     * line is flagged actionsRequired when its product has required attributes or modifiers, or
     * when it is a gift card that has an amount of 0 or an empty code. Kit values are cleared on
     * each component after it is added.
     */
    private void addReceivedProductToOrder(final DBProductService product) {
        startAsyncOrderOperation(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<DBProductService> itemsToBuy = new ArrayList<>();
                if (product.isKit) {
                    itemsToBuy.addAll(product.getKitProducts());
                } else {
                    itemsToBuy.add(product);
                }

                for (DBProductService itemToBuy : itemsToBuy) {
                    itemToBuy.menuProduct = product.menuProduct;

                    boolean actionsRequired = false;
                    if (itemToBuy.hasRequiredAttributes() || itemToBuy.hasRequiredModifiers(getOrder())) {
                        actionsRequired = true;
                    }

                    DBOrderItem addedItem = addProductService(itemToBuy);
                    if (addedItem != null) {
                        addedItem.validateQuantityOnHand(true);
                        boolean isGiftCardInfoRequired = false;
                        if (itemToBuy.isGiftCard) {
                            DBGiftCard giftCard = addedItem.getGiftCard();
                            // For example, a gift card line with a code but an amount of 0 is
                            // flagged, and so is one with an amount of 25 and an empty code.
                            isGiftCardInfoRequired = (giftCard != null && giftCard.amount == 0) || TextUtils.isEmpty(addedItem.getGiftCardCode());
                        }
                        addedItem.actionsRequired = actionsRequired || isGiftCardInfoRequired;
                    }

                    itemToBuy.clearKitValues();
                }

                return true;
            }
        }, new Callback() {
            @Override
            public void onSuccess(Object data) {
                sendUpdatedOrderToKitchenDisplayIfNeeded();
                invalidateShoppingCart();
            }
        });
    }

    @Override
    public void onResume() {
        // The cart is redrawn before super.onResume runs, and the search and filter state is
        // refreshed after it.
        invalidateShoppingCart();
        super.onResume();

        invalidateSearchView();
        invalidateProductFilter();
        updateProductFilterFromSettings();

        DBEmployee currentEmployee = DBEmployee.getCurrentUser();
        DBOrder order = getOrder();
        // Outside full-service restaurants, the order's salesperson follows whoever is logged in
        // now. forceSet is true only when the current salesperson is a different object from the
        // current employee.
        boolean isFSRCompany = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        if (!isFSRCompany && order != null) {
            boolean forceSet = order.getSalesperson() != currentEmployee;
            order.assignSalesPerson(currentEmployee, forceSet);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_restaurant, container, false);

        if (getOrder() == null) {
            initWithNewOrder();
        }

        // The pager is also stored as mDetailContainer, the base class field for the detail area.
        mDetailContainer = mViewPager = (ViewPager) view.findViewById(R.id.pager);

        mShoppingCartFragment.setListener(this);
        mShoppingCartFragment.setOrder(getOrder());
        mMenuFragment.setEventListener(this);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.tickets_container, mShoppingCartFragment).commit();

        mViewPager.setAdapter(new PageAdapter(getFragmentManager()));

        // Must run before any page is selected, because selectSubPageType consults this list.
        setupPseudoRegisterSubPageClasses();

        // The menu becomes page 0, which is also the default page.
        addPageToContainer(mMenuFragment);
        selectDefaultPage();

        initializeProductFilterView();
        return view;
    }

    private void setupPseudoRegisterSubPageClasses() {
        mPseudoRegisterSubPageClasses.add(AttributesContainerFragment.class);
        mPseudoRegisterSubPageClasses.add(ProductAttributesContainerFragment.class);
        mPseudoRegisterSubPageClasses.add(RegisterCustomersListContainerFragment.class);
    }

    /**
     * Returns false and shows an ItemDetailsOpened error while an attributes page is on top, which
     * stops checkout or hold during an edit. Exact classes are compared, so subclasses do not
     * count.
     */
    private boolean validateAttributesPageClosed() {
        ICFragment topFragment = getCurrentSubPage();
        if (topFragment != null && (topFragment.getClass() == AttributesContainerFragment.class
                || topFragment.getClass() == ProductAttributesContainerFragment.class)) {
            showValidationError(new DBOrder.OrderInvalidException(
                    DBOrder.OrderInvalidException.Type.ItemDetailsOpened));
            return false;
        }

        return true;
    }

    @Override
    public void onSplitBillClicked() {
        Runnable showSplitBillAction = new Runnable() {
            @Override
            public void run() {
                showSplitBill();
            }
        };
        validateOrderAndRunIfValid(showSplitBillAction);
    }

    @Override
    protected void validateOrderAndRunIfValid(final Runnable successAction) {
        // Re-runs the whole validation once an intermediate step has completed
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                validateOrderAndRunIfValid(successAction);
            }
        };

        if (!validateOrder(callback)) {
            return;
        }

        // The last link of the chain; it runs successAction, which may be null.
        Callback<Void> validatePromotionCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (successAction != null) {
                    successAction.run();
                }
            }
        };

        Callback<Void> punchhCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (validatePromotionsOnServerIfNeeded(validatePromotionCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        Callback<Void> deliveryDateCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (performPunchhProcessingIfNeeded(punchhCallback))
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
            }
        };

        Callback<Void> avalaraCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // Once the fragment has no view, the Loading state is not set.
                if (validateOrderTypeOnServerIfNeeded(deliveryDateCallback)) {
                    if (getView() == null) {
                        return;
                    }
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        // Starts the chain; the callbacks above are declared in reverse order of use.
        if (requestAvalaraTaxIfNeeded(false, true, avalaraCallback)) {
            setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        }
    }

    @Override
    protected boolean validateOrder(final Runnable successAction) {
        if (!validatePendingDataLoading(successAction)) {
            return false;
        }

        if (!validateClockInForSaleRequirement()) {
            return false;
        }

        if (!validateAttributesPageClosed()) {
            return false;
        }

        if (!isPendingOperationQueueEmpty()) {
            return false;
        }
        final DBOrder order = getOrder();
        try {
            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            // Set the guest customer by default if no customer has been chosen for the order yet
            if (order.getCustomer() == null && guestCustomer != null) {
                order.setCustomer(guestCustomer);
            }
            order.validate();
        } catch (final DBOrder.OrderInvalidException e) {
            String message = e.getMessage();
            final DBOrder.OrderInvalidException.Type errorType = e.getType();

            if (errorType == DBOrder.OrderInvalidException.Type.EbtRestrictions) {
                // The second button's listener removes the EBT restriction check from the order's
                // validation and restarts the chain.
                ICAlertDialog.confirm(LocalizationManager.getString(R.string.ebt_restrictions),
                        message, R.string.app_general_ok, R.string.app_general_skip, null,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                order.excludeFromValidationParam(DBOrder.VALIDATE_PARAM_EBT_RESTRICTION);
                                validateOrderAndRunIfValid(successAction);
                            }
                        });
            }

            // Re-applies the order's existing customer to group 0 with details shown.
            if (errorType == DBOrder.OrderInvalidException.Type.CustomerMissing && order.getCustomer() != null) {
                setOrderCustomer(order.getCustomer(), true);
            }

            if (errorType == DBOrder.OrderInvalidException.Type.OrderTypeInfoMissing) {
                showOrderTypeForm();
            }

            if (errorType == DBOrder.OrderInvalidException.Type.AgeVerificationRequired) {
                showAgeVerificationDialog();
            }

            if (errorType == DBOrder.OrderInvalidException.Type.RestrictionsApplied) {
                invalidateShoppingCart();
            }

            if (!handleCriticalErrorTypes(e, successAction)) {
                showValidationError(e);
            }

            return false;
        }

        Runnable drawerSuccessAction = new Runnable() {
            @Override
            public void run() {
                validateOrderAndRunIfValid(successAction);
            }
        };
        // When the cash register dialog is shown it takes over, and its action reruns the whole
        // chain.
        if (showCashRegisterDialogIfNeeded(drawerSuccessAction)) {
            return false;
        }

        // The reference prompt gets successAction directly, so the chain is not rerun after it.
        if (order.needsReferencePrompt()) {
            showOrderReferencePrompt(successAction);
            return false;
        }

        return true;
    }

    /**
     * Returns true when a delivery validation is running or has just started, so the caller shows
     * Loading. If one is already running, callback is not run, and only the first chain continues.
     * For orders that are not preparable, or that skip remote validation, callback runs at once
     * and false is returned.
     */
    private boolean validateOrderTypeOnServerIfNeeded(Callback<Void> callback) {
        if (mValidateDeliveryTask != null) {
            return true;
        }

        DBOrder order = getOrder();
        if (order.isPreparable() && !order.isSkipRemoteOrderValidation()) {
            validateOrderTypeOnServer(callback);
            return true;
        } else if (callback != null) {
            callback.onSuccess(null);
        }

        return false;
    }

    /**
     * Asks the server whether the order's shipping time is still valid and applies the delivery
     * fee it returns. A missing shipping date, a null result or time, a failure to apply the fee,
     * or a request error all clear the shipping dates and reopen the order type form instead of
     * running callback.
     */
    private void validateOrderTypeOnServer(Callback<Void> callback) {
        final DBOrder order = getOrder();

        if (order.shippingDate == null) {
            resetShippingDateAndShowOrderTypeForm();
            return;
        }

        mValidateDeliveryTask = new ValidateDeliveryTask(order,
                new Callback<ValidateDeliveryTask.ValidateDeliveryResult>() {
                    @Override
                    public void onSuccess(ValidateDeliveryTask.ValidateDeliveryResult validateDeliveryResult) {
                        mValidateDeliveryTask = null;
                        // A result can arrive after the view is gone. Nothing more is done then,
                        // but the task field has already been cleared.
                        if (getView() == null) {
                            return;
                        }
                        setShoppingCartState(BaseShoppingCartFragment.State.Default);

                        if (validateDeliveryResult == null || validateDeliveryResult.time == null) {
                            resetShippingDateAndShowOrderTypeForm();
                        } else {
                            // An old fee of 5.0 and a returned fee of 7.5 show the toast. A null
                            // returned fee leaves newDeliveryFee at 0, so an old fee of 5.0 also
                            // shows it, while 0 and 0 do not. The values are compared with exact
                            // double equality.
                            double oldDeliveryFee = 0d;
                            double newDeliveryFee = 0d;
                            DBOrderItem deliveryFeeItem = order.getDeliveryFeeItem();
                            if (deliveryFeeItem != null) {
                                oldDeliveryFee = deliveryFeeItem.getPrice();
                            }
                            try {
                                order.applyDeliveryFee(validateDeliveryResult.fee);
                            } catch (Exception e) {
                                LogManager.log(e);
                                resetShippingDateAndShowOrderTypeForm();
                                return;
                            }
                            if (validateDeliveryResult.fee != null) {
                                newDeliveryFee = validateDeliveryResult.fee.amount;
                            }
                            if (oldDeliveryFee != newDeliveryFee) {
                                ICAlertDialog.toastMessage(R.string.delivery_fee_amount_changed);
                            }
                            // The cart redraw is posted to the UI thread.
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
                    }

                    @Override
                    public void onError(Exception e) {
                        mValidateDeliveryTask = null;
                        if (getView() == null) {
                            return;
                        }
                        setShoppingCartState(BaseShoppingCartFragment.State.Default);
                        resetShippingDateAndShowOrderTypeForm();
                    }
                });
        // Set before execute, so Loading is in place before any result arrives.
        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mValidateDeliveryTask.execute();
    }

    /**
     * Applies loyalty discounts when the loyalty program check passes, a QR code was scanned for
     * the order and the order is not a full refund. Otherwise nextCallback runs now and false is
     * returned. Discounts of this kind already on the order are removed first, so the server
     * result is applied to a clean order. Returns true while the request runs.
     */
    private boolean performPunchhProcessingIfNeeded(Callback<Void> nextCallback) {
        DBOrder order = getOrder();

        boolean canProcess = DBLoyaltyProgram.isPunchh() && order.isQrCodeScanned()
                && !order.isFullRefund();
        if (!canProcess) {
            if (nextCallback != null) {
                nextCallback.onSuccess(null);
            }

            return false;
        }

        if (order.removePunchhDiscounts()) {
            order.onOrderChanged();
            invalidateShoppingCart();
        }

        ICProgressDialog.show(R.string.please_wait, R.string.applying_punchh_rewards);
        DBCustomer customer = order.getCustomer();
        // A customer who is not yet a valid synced customer is uploaded first. On success the
        // order reloads its customer data and then sends the discount request; on failure the
        // progress dialog closes and any message is shown.
        if (DBCustomer.isValidSyncedCustomer(customer)) {
            new PunchhApplyDiscountsTask(order, createCallback(order, nextCallback)).execute();
        } else {
            new SingleCustomerPutTask(customer, (success, message, syncedCustomer) -> {
                if (success) {
                    order.reloadCustomerData();
                    new PunchhApplyDiscountsTask(order, createCallback(order, nextCallback)).execute();
                } else {
                    ICProgressDialog.dismiss();
                    setShoppingCartState(BaseShoppingCartFragment.State.Default);
                    if (!TextUtils.isEmpty(message)) {
                        ICAlertDialog.error(message);
                    }
                }
            }).execute();
        }

        return true;
    }

    /**
     * Handles the discount response. A failure shows a send-error dialog, and a null response
     * stops silently. An empty qualified list continues the chain. If any discount has no local
     * coupon code match, an error lists those names and the chain stops. Otherwise the discounts
     * are applied and a dialog offers to return to the cart, which ends the chain, or to check
     * out, which continues it.
     */
    private TaskWithResultCompletionListener<PunchhManager.ApplyDiscountResponse> createCallback(DBOrder order, Callback<Void> nextCallback) {
        return new TaskWithResultCompletionListener<PunchhManager.ApplyDiscountResponse>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String reason,
                                    PunchhManager.ApplyDiscountResponse response) {
                if (!success) {
                    ICProgressDialog.dismiss();
                    setShoppingCartState(BaseShoppingCartFragment.State.Default);
                    ICAlertDialog.showSendErrorDialog(LocalizationManager
                            .getString(R.string.discount_apply_request_error), task);
                    return;
                }

                ICProgressDialog.dismiss();
                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                if (response == null) {
                    return;
                }

                if (response.qualifiedList.isEmpty()) {
                    nextCallback.onSuccess(null);
                    return;
                }

                String mismatchDiscountNames = getMismatchDiscountNames(response.qualifiedList);
                if(!TextUtils.isEmpty(mismatchDiscountNames)) {
                    ICAlertDialog.error(LocalizationManager.getString(R.string.discount_not_applicable,
                            mismatchDiscountNames));
                    return;
                }

                applyPunchDiscounts(order, response.qualifiedList);

                ICAlertDialog.confirm(LocalizationManager.getString(R.string.applied_discounts),
                        PunchhManager.getAvailableDiscountString(response.qualifiedList),
                        R.string.return_to_cart, R.string.booking_action_check_out,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                nextCallback.onSuccess(null);
                            }
                        });
            }
        };
    }

    /**
     * Joins the names of discounts that have no local coupon code match, each followed by a
     * newline. Two unmatched names A and B give A, newline, B, newline. When all match the result
     * is empty, and the caller treats that as no mismatch.
     */
    private String getMismatchDiscountNames(List<PunchhManager.QualifiedList> qualifiedList) {
        StringBuilder mismatchDiscountNames = new StringBuilder();
        for (PunchhManager.QualifiedList discountFor : qualifiedList) {
            DBDiscount discount = DBDiscount.findByCouponCode(discountFor.discountId);
            if (discount == null) {
                mismatchDiscountNames.append(discountFor.discountName).append("\n");
            }
        }
        return mismatchDiscountNames.toString();
    }

    /**
     * For each order item, takes the amount from each qualified entry whose item list holds the
     * item's mobileId, keyed by the local discount with that coupon code. Amounts are stored as
     * absolute values, so -2.50 and 2.50 both become 2.50. Totals and the cart are refreshed once
     * at the end, and only if some item got a discount.
     */
    private void applyPunchDiscounts(DBOrder order, List<PunchhManager.QualifiedList> qualifiedList) {
        if (!DBLoyaltyProgram.isPunchh()) {
            return;
        }

        boolean onOrderChanged = false;
        List<DBOrderItem> items = order.getItems();
        for (DBOrderItem orderItem : items) {
            Map<DBDiscount, Double> discountsToItemApply = new HashMap<>();
            for (PunchhManager.QualifiedList discountFor : qualifiedList) {
                if (!discountFor.isQualified) {
                    continue;
                }

                DBDiscount discount = DBDiscount.findByCouponCode(discountFor.discountId);
                if (discount == null) {
                    continue;
                }

                PunchhManager.Item punchItem = ListHelper.firstOrDefault(discountFor.items,
                        item -> Objects.equals(orderItem.mobileId, item.item_id));
                if (punchItem == null) {
                    continue;
                }

                discountsToItemApply.put(discount, Math.abs(punchItem.amount));
                onOrderChanged = true;
            }

            if(!discountsToItemApply.isEmpty()) {
                orderItem.applyPunchhDiscounts(discountsToItemApply);
            }
        }

        if(onOrderChanged) {
            order.onOrderChanged();
            invalidateShoppingCart();
        }
    }

    /**
     * Clears all shipping dates and shows the order type form on the UI thread, so task callbacks
     * can call it.
     */
    private void resetShippingDateAndShowOrderTypeForm() {
        DBOrder order = getOrder();
        order.setShippingDates(null, null, null);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOrderTypeForm();
            }
        });
    }

    /**
     * With 2 pending changes, a toast naming 2 is shown and false is returned; at 0 it returns
     * true.
     */
    private boolean isPendingOperationQueueEmpty() {
        long pendingOrderChangesCount = mPendingOrderChangesCount.get();
        LogManager.log("pendingOrderChangesCount: %d", pendingOrderChangesCount);

        if (pendingOrderChangesCount > 0) {
            String message = LocalizationManager.getString(R.string.please_wait_for_n_task, pendingOrderChangesCount);

            ICAlertDialog.toastError(message);
            return false;
        }

        return true;
    }

    private void showOrderTypeForm() {
        // Opens the order type page, or reuses it, through addRegisterSubPage.
        addRegisterSubPage(OrderTypeContainerFragment.class);
    }

    @Override
    protected void cancelOrder() {
        DBOrder order = getOrder();

        if (!order.isSaved()) {
            order.isDeleted = true;
            order.updateRelatedTablesStatus(DBRestaurantObject.Status.Available);
        }

        sendUpdatedOrderToKitchenDisplayIfNeeded(order);

        super.cancelOrder();
    }

    /**
     * Voiding is refused on a device that uses local sync but is not the sync server. Otherwise a
     * PIN permission check runs, then the cash register dialog if needed, then the void reason
     * dialog. After a void, a new order starts.
     */
    private void voidOrder(final DBOrder order) {
        if (LocalSyncManager.isLocalSyncEnabled() && !LocalSyncManager.isServer()) {
            ICAlertDialog.error(R.string.voiding_on_hold_is_not_permitted_error);
            return;
        }

        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 208,
                R.string.enter_pin_code_for_void_item, R.string.user_has_no_permissions_to_void, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(final DBEmployee approvedBy) {
                        Runnable drawerSuccessAction = new Runnable() {
                            @Override
                            public void run() {
                                showVoidReasonPopup(approvedBy, order);
                            }
                        };
                        if (showCashRegisterDialogIfNeeded(drawerSuccessAction)) {
                            return;
                        }
                        drawerSuccessAction.run();
                    }
                }, getFragmentManager());
    }

    @Override
    protected void initWithNewOrder() {
        super.initWithNewOrder();

        resetToInitialState();
    }

    /**
     * Clears the customer display and resets every register sub-page. It then returns to the menu,
     * clears the menu selection and the group 0 customer, and redraws the cart.
     */
    private void resetToInitialState() {
        if (DeviceManager.getCfdManager() != null) {
            DeviceManager.getCfdManager().clear();
        }

        for (ICFragment page : getSubPages()) {
            if (page instanceof RegisterSubPageFragment) {
                ((RegisterSubPageFragment)page).resetToInitialState();
            }
        }
        selectDefaultPage();

        mMenuFragment.resetSelection();

        onCustomerCleared(0);

        invalidateShoppingCart();
    }

    private void showVoidReasonPopup(final DBEmployee approvedBy, final DBOrder order) {
        VoidReasonDialog voidReasonDialog = new VoidReasonDialog();
        voidReasonDialog.setOrder(order);
        voidReasonDialog.setApprovedBy(approvedBy);
        voidReasonDialog.setEventListener(new VoidReasonDialog.EventListener() {
            @Override
            public void onVoided() {
                initWithNewOrder();
            }
        });
        voidReasonDialog.show(getFragmentManager(), "voidReasonDialogTag");
    }

    @Override
    public void onOrderItemSelected(final DBOrderItem item) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                mKitItemsModifiersQueue.clear();
                showOrderItemAttributes(item);
            }
        });
    }

    /**
     * An item whose product is missing shows a warning. Gift cards go to the gift card page;
     * everything else goes to showItemAttributes.
     */
    private void showOrderItemAttributes(final DBOrderItem item) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBProductService productService = item.getProductService();
                if (productService == null) {
                    ICAlertDialog.warning(R.string.ticket_error_during_edit);
                    return;
                }

                if (productService.isGiftCard) {
                    showGiftCardAttributes(item);
                    return;
                }

                showItemAttributes(item);
            }
        });
    }

    /**
     * Chooses where to edit an item. If the product has no modifier sets and no related products,
     * or its layout mode is Embedded, the attributes page in the pager is reused or created;
     * otherwise a popup dialog is shown. For example, a product with one modifier set and a
     * non-embedded mode opens the popup. Items whose source does not allow detail changes are left
     * alone.
     */
    private void showItemAttributes(final DBOrderItem item) {
        DBProductService productService = item.getProductService();
        if (productService == null || !DBOrderItem.ItemSource.fromValue(item.itemSource).allowToChangeItemDetails()) {
            return;
        }

        List<DBMenuModifierSet.ModifierSetItem> modifierSetItems = DBMenuModifierSet.getModifierSetItems(productService);
        List<DBMenuProduct.RelatedProductItem> relatedProducts = DBMenuProduct.getRelatedProducts(productService.id);
        final boolean needsModifiersLayout = !modifierSetItems.isEmpty() || !relatedProducts.isEmpty();
        boolean forceModifiersEmbeddedLayout = DBMenuModifier.getSuitableLayoutMode(item) == DBMenuModifier.LayoutMode.Embedded;

        final MenuItemAttributesContainer attributesContainer;
        if (!needsModifiersLayout || forceModifiersEmbeddedLayout) {
            AttributesContainerFragment fragment = (AttributesContainerFragment)getSubPageWithClass(AttributesContainerFragment.class);
            if (fragment == null) {
                fragment = new AttributesContainerFragment();
                addPageToContainer(fragment);
            }
            attributesContainer = fragment;

            fragment.setUseModifiersLayout(needsModifiersLayout);
            // This page's own listener only forwards closing, which also opens the next item
            // waiting for modifiers.
            fragment.setListener(new RegisterSubPageFragment.EventListener() {
                @Override
                public void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int badgeCount) {

                }

                @Override
                public void onSubPageClosed(RegisterSubPageFragment subPageFragment) {
                    RestaurantFragment.this.onSubPageClosed(subPageFragment);
                }
            });
            // The page is selected before setOrderItem below, so any reset during selection cannot
            // clear the item.
            selectSubPageType(fragment.getClass());
        } else {
            AttributesPopupFragment popupFragment = new AttributesPopupFragment();
            attributesContainer = popupFragment;
            popupFragment.show(getChildFragmentManager(), attributesContainer.getClass().getName());
        }

        attributesContainer.setOrderItem(item);

        // Only an Embedded layout mode counts as embedded here. A page used because the product
        // has no modifiers counts as not embedded, so its saves still advance the pending
        // modifiers queue.
        final boolean embeddedLayout = forceModifiersEmbeddedLayout;
        attributesContainer.setItemControlsListener(new MenuItemAttributesContainer.ItemControlsListener() {
            /**
             * Show the next queued item that needs modifiers,
             * or close the Attributes screen if there are no more items to process
             */
            private void processSaveButtonAction(MenuItemAttributesContainer attributesContainer,
                                                 boolean shouldCloseDialogAfterSaving) {
                // Saves the form. On success, the next item waiting for modifiers is opened (popup
                // layouts only). Then the next kit component replaces the current item in the same
                // container, or, when none remain and closing was asked for, the container closes.
                RestaurantAttributesFragment attributesFragment = attributesContainer.getMenuItemAttributesForm();
                addOrderItem(attributesFragment, new Callback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (!embeddedLayout) {
                            processNextPendingModifiersItemIfNeeded();
                        }

                        DBOrderItem nextOrderItem = mKitItemsModifiersQueue.poll();
                        if (nextOrderItem != null) {
                            attributesContainer.setOrderItem(nextOrderItem);
                        } else if (shouldCloseDialogAfterSaving) {
                            attributesContainer.close();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onSaveButtonClicked(MenuItemAttributesContainer attributesContainer,
                                            final boolean shouldCloseDialogAfterSaving) {
                processSaveButtonAction(attributesContainer, shouldCloseDialogAfterSaving);
            }

            @Override
            public void onDeleteButtonClicked(final MenuItemAttributesContainer attributesContainer) {
                final RestaurantAttributesFragment attributesFragment = attributesContainer.getMenuItemAttributesForm();
                final DBOrderItem itemToRemove = attributesFragment.getOrderItem();
                // Removal runs on the serial worker. Only an item still in the order is removed,
                // so a repeat request does nothing. Removing a meal also removes its side items by
                // meal group number.
                startAsyncOrderOperation(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        if (getOrder().getItems().contains(itemToRemove)) {
                            getOrder().removeItem(itemToRemove);

                            if (itemToRemove.isMeal) {
                                List<DBOrderItem> mealSidesItems = getOrder().getMealSidesItems(itemToRemove.mealGroupNumber);
                                for (DBOrderItem mealSidesItem : mealSidesItems) {
                                    getOrder().removeItem(mealSidesItem);
                                }
                            }
                        }

                        return true;
                    }
                }, new Callback() {
                    @Override
                    public void onSuccess(Object data) {
                        attributesContainer.close();

                        // On phones the detail pane closes after a delete, unless the order is now
                        // empty.
                        if (!ICDevice.isTablet() && !getOrder().getItems().isEmpty()) {
                            hideDetailFragment();
                        }

                        sendUpdatedOrderToKitchenDisplayIfNeeded();
                        invalidateShoppingCart();
                    }
                });
            }

            @Override
            public void onViewRecipeButtonClicked(MenuItemAttributesContainer fragment, String recipe) {
                ICAlertDialog.notify(LocalizationManager.getString(R.string.restaurant_recipe), recipe);
            }

            @Override
            public void onDuplicateButtonClicked(MenuItemAttributesContainer popupFragment) {
                // Duplicates the item as currently edited. The form must validate, a current user
                // is needed, and a salesperson change may need approval. The copy gets the form's
                // salesperson, is added through the serial worker, and a toast confirms it.
                final RestaurantAttributesFragment attributesFragment = popupFragment.getMenuItemAttributesForm();
                if (attributesFragment.validateItemValues()) {
                    try {
                        final DBOrderItem item = attributesFragment.formToModel();
                        DBEmployee currentUser = DBEmployee.getCurrentUser();
                        if (currentUser == null) {
                            return;
                        }

                        attributesFragment.checkEmployeePermissionsForSalesPersonChange(currentUser, new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee approvedSalesPersonChangeBy) {
                                try {
                                    final DBOrderItem duplicateOrderItem = getOrder().duplicateOrderItem(item);
                                    duplicateOrderItem.setSalesPerson(attributesFragment.getSalesPerson());
                                    startAsyncOrderOperation(new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() throws Exception {
                                            addOrUpdateOrderItem(getOrder(), duplicateOrderItem, null);
                                            return true;
                                        }
                                    }, new Callback() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            ICAlertDialog.toastMessage(R.string.restaurant_duplicate_order_item_confirmation);
                                            sendUpdatedOrderToKitchenDisplayIfNeeded();
                                            invalidateShoppingCart();
                                        }
                                    });
                                } catch (Exception e) {
                                    ICAlertDialog.error(e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                if (e != null) {
                                    ICAlertDialog.error(e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                        ICAlertDialog.reportException(e);
                    }
                }
            }

            @Override
            public void onVoidButtonClicked(MenuItemAttributesContainer attributesContainer) {
                final RestaurantAttributesFragment attributesFragment = attributesContainer.getMenuItemAttributesForm();
                // On PIN approval, the void reason dialog opens for the edited item and the
                // container closes right away.
                PincodeDialog.runActionWithPermission(
                        DBEmployee.getCurrentUser(), 208, R.string.enter_pin_code_for_void_item,
                        R.string.user_has_no_permissions_to_void, new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee approvedBy) {
                                DBOrderItem itemToRemove = attributesFragment.getOrderItem();
                                voidOrderItem(itemToRemove, approvedBy);
                                attributesContainer.close();
                            }
                        }, getFragmentManager());
            }

            @Override
            public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer fragment,
                                                   final DBOrderItem itemToDuplicate,
                                                   final DBOrderItem itemToVoid)
            {
                try {
                    final DBOrderItem duplicateOrderItem = getOrder().duplicateOrderItem(itemToDuplicate);
                    duplicateOrderItem.setSalesPerson(itemToDuplicate.getSalesPerson());
                    startAsyncOrderOperation(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            addOrUpdateOrderItem(getOrder(), duplicateOrderItem, null);
                            return true;
                        }
                    }, new Callback() {
                        @Override
                        public void onSuccess(Object data) {
                            DBCompany company = DBCompany.currentCompany();
                            boolean shouldNotifyKitchen = Settings.getBool("sendVoid",
                                    company != null && company.getBusinessType().isRestaurant());

                            startAsyncOrderOperation(new Callable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    List<DBOrderItem> voidedItems = getOrder().voidItem(itemToVoid, new DBVoidReason(), null);
                                    if (shouldNotifyKitchen) {
                                        ReceiptSettings receiptSettings = new ReceiptSettings(
                                                ReceiptSettings.RenderMode.KITCHEN_PRINT, voidedItems);
                                        OrderDetailsDialog.printReceiptForOrder(getOrder(), receiptSettings, getFragmentManager());
                                    }
                                    return true;
                                }
                            }, new Callback() {
                                @Override
                                public void onSuccess(Object data) {
                                    sendUpdatedOrderToKitchenDisplayIfNeeded();
                                    invalidateShoppingCart();
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    ICAlertDialog.reportException(e);
                }
            }
        });
    }


    /**
     * Gift card items are edited on a single page created on first use. Its listener adds the item
     * to the order if it is missing, then refreshes totals and the cart.
     */
    private void showGiftCardAttributes(final DBOrderItem giftCard) {
        if (mGiftCardAttributesFragment == null) {
            mGiftCardAttributesFragment = new ProductAttributesContainerFragment();
            mGiftCardAttributesFragment.setListener(new ProductAttributesContainerFragment.EventListener() {
                @Override
                public void onOrderItemAttributesChanged(DBOrderItem item) {
                    if (!getOrder().getItems().contains(item)) {
                        try {
                            getOrder().addItem(item);
                        } catch (Exception e) {
                            ICAlertDialog.reportException(e);
                            return;
                        }
                    }

                    LogManager.log("Item changed: %s", item);
                    getOrder().onOrderChanged();
                    invalidateShoppingCart();
                }

                @Override
                public void onEditAppointmentDone(DBCustomer customer) {

                }

                @Override
                public void onOrderItemDeleteRequest(DBOrderItem item) {
                    getOrder().removeItem(item);

                    selectDefaultPage();
                    invalidateShoppingCart();
                }

                @Override
                public void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int badgeCount) {

                }

                @Override
                public void onOrderItemApplySalesPersonToAllItems(DBEmployee salesperson, boolean applyToAllItems) {
                    RestaurantFragment.this.onOrderItemApplySalesPersonToAllItems(salesperson, applyToAllItems);
                }

                @Override
                public void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory taxCategory, boolean applyToAllItems) {
                    RestaurantFragment.this.onOrderItemApplyTaxCategoryToAllItems(taxCategory, applyToAllItems);
                }

                @Override
                public void onSearchProductInOtherLocations(String keyword) {

                }

                @Override
                public void onSubPageClosed(RegisterSubPageFragment subPageFragment) {
                    RestaurantFragment.this.onSubPageClosed(subPageFragment);
                }
            });
            addPageToContainer(mGiftCardAttributesFragment);
        }

        // The order and item are set after the page is selected.
        selectSubPageType(mGiftCardAttributesFragment.getClass());
        mGiftCardAttributesFragment.setOrder(getOrder());
        mGiftCardAttributesFragment.setOrderItem(giftCard);
    }

    /**
     * Adds the item when it is new, or marks it changed when it is already in the order, then
     * attaches any added modifier items to it. Groups are pruned and the order recalculated last.
     * Exceptions propagate, and startAsyncOrderOperation reports them.
     */
    private void addOrUpdateOrderItem(DBOrder order, DBOrderItem mainOrderItem,
                                      List<DBOrderItem> addedModifiers) throws Exception {
        if (!order.getItems().contains(mainOrderItem)) {
            order.addItem(mainOrderItem);
        } else {
            mainOrderItem.onItemChanged();
        }

        if (addedModifiers != null && addedModifiers.size() > 0) {
            order.addItems(mainOrderItem, addedModifiers, false);
        }
        order.pruneCustomerGroups();
        order.onOrderChanged();
    }

    /**
     * Saves an attributes form into the order in this order: field validation, form to model,
     * current user, refund permission, salesperson change permission, salesperson applied, the add
     * on the serial worker, kitchen display and cart refresh, and finally callback.onSuccess. Any
     * failure along the way goes to callback.onError.
     */
    private void addOrderItem(final RestaurantAttributesFragment attributesForm,
                              final Callback callback) {
        if (!attributesForm.validateItemValues()) {
            callback.onError(new Exception(LocalizationManager.getString(R.string.validation_failed_please_check_required_fields)));
            return;
        }

        DBOrderItem item;
        try {
            item = attributesForm.formToModel();
        } catch (Exception e) {
            callback.onError(e);
            return;
        }

        // A null model means there is nothing to save. Success is still reported, so the caller
        // moves on to the next item or closes.
        if (item == null) {
            callback.onSuccess(null);
            return;
        }

        final DBEmployee currentUser = DBEmployee.getCurrentUser();
        if (currentUser == null) {
            callback.onError(new Exception("Error: Current user is not found."));
            return;
        }

        final DBOrder order = getOrder();
        order.getCustomer();
        // Modifier items the form wants added under the main item.
        final List<DBOrderItem> itemsToAdd = attributesForm.getOrderItemsToAdd();

        final DBOrderItem finalItem = item;
        attributesForm.checkEmployeePermissionsForRefund(item, currentUser, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee approvedRefundBy) {
                attributesForm.checkEmployeePermissionsForSalesPersonChange(currentUser, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedSalesPersonChangeBy) {
                        attributesForm.applySalespersonToItem(finalItem);

                        startAsyncOrderOperation(new Callable<Boolean>() {
                            @Override public Boolean call() throws Exception {
                                addOrUpdateOrderItem(getOrder(), finalItem, itemsToAdd);
                                return true;
                            }
                        }, new Callback() {
                            @Override
                            public void onSuccess(Object data) {
                                sendUpdatedOrderToKitchenDisplayIfNeeded();
                                invalidateShoppingCart();
                                callback.onSuccess(data);
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Opens the void reason dialog for one item; after the void, the menu page returns and the
     * cart redraws.
     */
    private void voidOrderItem(final DBOrderItem orderItem, final DBEmployee approvedBy) {
        VoidReasonDialog voidReasonDialog = new VoidReasonDialog();
        voidReasonDialog.setOrder(getOrder());
        voidReasonDialog.setApprovedBy(approvedBy);
        voidReasonDialog.setOrderItem(orderItem);
        voidReasonDialog.setEventListener(new VoidReasonDialog.EventListener() {

                @Override
                public void onVoided() {
                    selectDefaultPage();
                    invalidateShoppingCart();
                }
            });
        voidReasonDialog.show(getFragmentManager(), "voidReasonDialogTag");
    }

    /**
     * The cart fragment decides whether the kitchen display needs an update.
     */
    private void sendUpdatedOrderToKitchenDisplayIfNeeded(DBOrder order) {
        mShoppingCartFragment.sendUpdatedOrderToKitchenDisplayIfNeeded(order);
    }

    private void sendUpdatedOrderToKitchenDisplayIfNeeded() {
        sendUpdatedOrderToKitchenDisplayIfNeeded(getOrder());
    }

    @Override
    public void onCustomerSelected(final int groupNumber, final DBCustomer customer) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                RegisterCustomersListContainerFragment customerListFragment = (RegisterCustomersListContainerFragment)getSubPageWithClass(RegisterCustomersListContainerFragment.class);
                if (customerListFragment == null) {
                    customerListFragment = new RegisterCustomersListContainerFragment();
                    customerListFragment.setShowCancelButton(true);
                    addPageToContainer(customerListFragment);
                }
                customerListFragment.setListener(new RegisterCustomersListContainerFragment.EventListener() {
                    @Override
                    public void onCustomerSelected(DBCustomer customer) {
                        setGroupCustomer(groupNumber, customer, false);
                    }

                    @Override
                    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
                        selectItemForCustomer(orderItem, customer);
                    }

                    @Override
                    public void onCustomerDeselected() {
                        onCustomerCleared(groupNumber);
                    }

                    @Override
                    public void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int badgeCount) {

                    }

                    @Override
                    public void onSubPageClosed(RegisterSubPageFragment subPageFragment) {
                        RestaurantFragment.this.onSubPageClosed(subPageFragment);
                    }
                });
                // The page is selected before setCustomer, didAppear and selected, so a reset
                // during selection cannot wipe the customer just set.
                selectSubPageType(customerListFragment.getClass());
                customerListFragment.setCustomer(customer);
                customerListFragment.didAppear();
                customerListFragment.selected();
            }
        });
    }

    @Override
    public void onCustomerCleared(final int groupNumber) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder order = getOrder();
                order.setCustomerInfo(null);

                if (groupNumber == DBOrderItem.RestaurantOrderItem.SHARED_GROUP_NUMBER) {
                    DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
                    if (guestCustomer != null) {
                        order.setCustomer(guestCustomer);
                    }
                } else {
                    order.setCustomer(groupNumber, order.getCustomer());
                }

                ICFragment customersSubpage = getSubPageWithClass(RegisterCustomersListContainerFragment.class);
                if (customersSubpage != null) {
                    RegisterCustomersListContainerFragment customerListContainer = (RegisterCustomersListContainerFragment) customersSubpage;
                    customerListContainer.resetToInitialState();
                }
                selectDefaultPage();
                invalidateShoppingCart();
            }
        });
    }

    @Override
    protected void onPutHoldAllowed(Runnable onComplete) {
        DBOrder order = getOrder();
        if (order.isFullRefund()) {
            putOrderOnHold(true, onComplete);
        } else {
            if (onComplete != null) {
                onComplete.run();
            }

            putOrderOnHoldAndSendToKitchenIfNeeded();
        }
    }

    @Override
    public void onPosAlertPressed(CustomerDetailFragment.Subpage subpageToSelect) {
        DBOrder order = getOrder();
        if (order == null || subpageToSelect == null) {
            return;
        }

        DBCustomer customer = order.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }
        selectSubPageType(RegisterCustomersListContainerFragment.class);
        RegisterCustomersListContainerFragment customerFragment =
                (RegisterCustomersListContainerFragment) getSubPageWithClass(RegisterCustomersListContainerFragment.class);
        if (customerFragment != null) {
            // This fragment's own listener methods then receive the page's events, instead of a
            // group-specific listener.
            customerFragment.setListener(this);
            customerFragment.showCustomerDetails(customer, subpageToSelect);
        }
        invalidateShoppingCart();
    }

    /**
     * Validates with the on-hold parameter set on the order. Errors go through
     * handleCriticalErrorTypes, with initialAction as the retry.
     */
    private boolean validateOrderForPuttingOnHold(DBOrder order, Runnable initialAction) {
        order.setValidationParam(DBOrder.VALIDATE_PARAM_ON_HOLD);
        try {
            order.validate();
        } catch (DBOrder.OrderInvalidException e) {
            if (!handleCriticalErrorTypes(e, initialAction)) {
                showValidationError(e);
            }

            return false;
        }

        return true;
    }

    /**
     * Returns true when it has taken over the error with its own dialog. OrderTypeMissing shows
     * the order type popup and retries. CartContainingTags asks for confirmation; proceeding marks
     * tags approved and retries. ModifiersRequired offers to add modifiers or dismiss.
     * ItemsNeedAction only marks the items in the cart and returns false, so the caller still
     * shows the error.
     */
    private boolean handleCriticalErrorTypes(DBOrder.OrderInvalidException e, final Runnable initialAction) {
        DBOrder.OrderInvalidException.Type errorType = e.getType();
        if (errorType == DBOrder.OrderInvalidException.Type.OrderTypeMissing) {
            mShoppingCartFragment.showOrderTypePopup(new Runnable() {
                @Override
                public void run() {
                    validateOrderAndRunIfValid(initialAction);
                }
            });

            return true;
        } else if (errorType == DBOrder.OrderInvalidException.Type.ItemsNeedAction) {
            // For these types, the exception's user data is cast to the list of affected items.
            List<DBOrderItem> itemsNeedAction = (List<DBOrderItem>) e.getUserData();
            mShoppingCartFragment.showItemValidationStates(itemsNeedAction);
            mShoppingCartFragment.invalidateView();
        }

        if (errorType==DBOrder.OrderInvalidException.Type.CartContainingTags) {
            String details = (String) e.getUserData();
            ICAlertDialog.confirm(e.getMessage(), details,
                    R.string.cancel, R.string.proceed, null, (_d,_i) -> {
                        mOrder.setTagsApproved(true);
                        validateOrderAndRunIfValid(initialAction);
                    });
            return true;
        }

        if (errorType == DBOrder.OrderInvalidException.Type.ModifiersRequired) {
            List<DBOrderItem> items = (List<DBOrderItem>) e.getUserData();
            // Items named Burger and Salad give a message that lists "Burger, Salad".
            String message = LocalizationManager.getString(R.string.modifiers_required_message, ListHelper.join(items, ", ", DBOrderItem::getDisplayName));

            ICAlertDialog.alert(LocalizationManager.getString(R.string.modifiers_required), message, null,
                    R.string.add_modifiers, R.string.app_general_dismiss, null, (dialog, which) -> {
                        // Choosing to add modifiers queues every order item that requires
                        // modifiers, not only those in the exception, and opens the first.
                        // Dismissing selects the item with the error instead.
                        mPendingModifiersToSelectItems = new LinkedList<>();
                        for (DBOrderItem item : getOrder().getItems()) {
                            if (item.requiresModifiers()) {
                                mPendingModifiersToSelectItems.add(item);
                            }
                        }

                        processNextPendingModifiersItemIfNeeded();
                    }, (dialog, which) -> {
                        selectOrderItemWithError(e);
                    });

            return true;
        }

        return false;
    }

    /**
     * Saves the order as on hold on a background thread with a progress indicator. Then, on the UI
     * thread, it updates the kitchen display, starts a new order if asked, and runs callback. A
     * disabled order, an open attributes page, pending async changes or a failed validation stop
     * it; currentAction lets dialogs retry the whole hold.
     */
    private void putOrderOnHold(final boolean clearOrderAfterSave, final Runnable callback) {
        if (getOrder() != null && getOrder().isDisabled()) {
            ICAlertDialog.warning(LocalizationManager.getString(R.string.you_can_not_put_on_hold));
            return;
        }

        if (!validateAttributesPageClosed()) {
            return;
        }

        if (!isPendingOperationQueueEmpty()) {
            return;
        }

        final DBOrder order = getOrder();

        Runnable currentAction = new Runnable() {
            @Override
            public void run() {
                putOrderOnHold(clearOrderAfterSave, callback);
            }
        };

        if (!validateOrderForPuttingOnHold(order, currentAction)) {
            return;
        }

        // Uses the order captured above, so the save and the kitchen update still act on it after
        // initWithNewOrder swaps the current order.
        Runnable putOnHold = () -> ThreadsHelper.runOnBackgroundWithProgress(() -> {
            order.saveAsOnHoldAndNotify();
            ThreadsHelper.runOnUiThread(() -> {
                sendUpdatedOrderToKitchenDisplayIfNeeded(order);
                if (clearOrderAfterSave) {
                    initWithNewOrder();
                }
                if (callback != null) {
                    callback.run();
                }
            });
        });
        // When a reference is needed, the hold runs after the prompt.
        if (order.needsReferencePrompt()) {
            showOrderReferencePrompt(putOnHold);
        } else {
            putOnHold.run();
        }
    }

    @Override
    public void onSendToKitchenClicked() {
        if (!isPendingOperationQueueEmpty()) {
            return;
        }

        onHoldButtonPressed();
    }

    /**
     * The order is captured first because putOrderOnHold(true, ...) replaces the current order
     * before it runs this callback. Tables become Occupied. The kitchen gets the order in
     * full-service restaurants or when the sendOnHold setting is on (default true). Lockout or a
     * switch to the default module follows.
     */
    private void putOrderOnHoldAndSendToKitchenIfNeeded(){
        final DBOrder order = getOrder();
        putOrderOnHold(true, new Runnable() {
            @Override
            public void run() {
                order.updateRelatedTablesStatus(DBRestaurantObject.Status.Occupied);
                boolean isFSRCompany = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
                if(isFSRCompany || Settings.getBool("sendOnHold", true)) {
                    sendOrderToKitchen(order);
                }

                invalidateShoppingCart();

                DBCompany company = DBCompany.currentCompany();
                if(isFSRCompany && company != null && company.shouldLockOutAfterEverySale()) {
                    lockOut();
                } else {
                    activateDefaultModuleIfNeeded(order);
                }
            }
        });
    }

    @Override
    public void onPrintBillClicked() {
        validateOrderAndRunIfValid(new Runnable() {
            @Override
            public void run() {
                printOrderBill(getOrder());
            }
        });
    }

    /**
     * Prints a merchant copy check and marks the tables BillPrinted. A full-service restaurant
     * that locks out after every sale also holds the order, clears it and locks out; otherwise the
     * cart just redraws.
     */
    private void printOrderBill(DBOrder order) {
        OrderDetailsDialog.printReceiptForOrder(order,
                new ReceiptSettings(ReceiptSettings.RenderMode.CHECK_PRINT,
                        ReceiptSettings.ReceiptType.MERCHANT_COPY), getFragmentManager());

        order.updateRelatedTablesStatus(DBRestaurantObject.Status.BillPrinted);

        DBCompany company = DBCompany.currentCompany();
        if(company != null && company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant &&
                company.shouldLockOutAfterEverySale()) {
            putOrderOnHold(true, new Runnable() {
                @Override
                public void run() {
                    lockOut();
                }
            });

            return;
        }

        invalidateShoppingCart();
    }

    /**
     * Broadcasts a request to switch to the company's default module, with the order attached when
     * given, unless that module is already the default for the business type.
     */
    private void activateDefaultModuleIfNeeded(DBOrder order) {
        DBCompany company = DBCompany.currentCompany();
        if(company != null) {
            Module.Type defaultModuleType = company.getDefaultModuleType();

            if (!defaultModuleType.isDefaultForCurrentBusinessType()) {
                ActivateModuleIntentBuilder activateModule = IntentBuilder.activateModule(
                        Module.getTypeForCompany(defaultModuleType));
                if (order != null) {
                    activateModule.putUserInfo("order", order);
                }

                activateModule.broadcast();
            }
        }
    }

    @Override
    protected void sendOrderToKitchen(DBOrder order) {
        super.sendOrderToKitchen(order);

        if (!order.isPrintableInFuture()) {
            for (DBOrderItem orderItem : order.getItems()) {
                if (orderItem.isPrintableToKitchen(false)) {
                    DBSentToKitchen.createForOrderItem(orderItem);
                }
            }
        }
    }

    @Override
    public void processInfoForPage(Map<String, Object> info) {
        super.processInfoForPage(info);

        if (info.containsKey("order")) {
            initWithOrder((DBOrder)info.get("order"));
        }

        if (info.containsKey("table")) {
            // A free table starts an order of its own, as a new order starts on screen.
            initWithNewOrder();
            // The table is saved pointing at the newly started order.
            DBRestaurantObject table = (DBRestaurantObject) info.get("table");
            table.setOrder(getOrder());
            table.saveWithoutRelations();
        }

        if (info.containsKey("voidOrderMobileId")) {
            processOrderVoid(info.get("voidOrderMobileId"));
        }

        if (info.containsKey("customer")) {
            DBCustomer customer = (DBCustomer)info.get("customer");
            // The customer is set as group 0 of the current order.
            getOrder().setCustomer(0, customer);
            invalidateShoppingCart();
        }
    }

    @Override
    protected void processBuyAgainCustomer(Object customer) {
        // Not implemented
    }

    @Override
    protected void onBuyAgain(DBProductService originalProductService) {
        onProductSelected(originalProductService);
    }

    @Override
    protected void onMembershipRefund(DBMembershipInfo membershipInfo, Double refundAmount) {
        ICAlertDialog.error(R.string.operation_is_not_supported);
    }

    /**
     * Builds a disabled additional-payment order linked to the original, which blocks adding items
     * by hand. A non-preparable order type is chosen when one is available, and the order is tax
     * exempt. A single item carries the unpaid balance. Example: a balance of 12.40 gives one item
     * priced 12.40, named after id, or after mobileId when the order has no id.
     */
    @Override
    protected void resumeTicketWithBalance(DBOrder order) {
        DBOrder newOrder = DBOrder.createEmptyRestaurantOrder();
        newOrder.setIsAdditionalPayment(true);
        newOrder.setIsDisabled(true);
        newOrder.previousOrderId = order.id;
        newOrder.previousOrderMobileId = order.mobileId;

        // Checked only when the new order has no order type or a preparable one; if no available
        // type is non-preparable, the order keeps its type.
        if(newOrder.orderTypeId == null || newOrder.getShippingOption().isPreparable()) {
            List<DBOrderType> availableOrderTypes = DBOrderType.getAvailableOrderTypes();
            DBOrderType nonPreparableOrderType = ListHelper.firstOrDefault(availableOrderTypes, new ListHelper.ItemDelegate<DBOrderType, Boolean>() {
                @Override
                public Boolean getItem(DBOrderType item) {
                    return !item.getShippingOption().isPreparable();
                }
            });
            if(nonPreparableOrderType != null) {
                newOrder.setOrderType(nonPreparableOrderType);
            }
        }

        newOrder.setTaxExempt(true);

        DBCustomer orderCustomer = order.getCustomer();
        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (orderCustomer != null) {
            newOrder.setCustomer(orderCustomer);
        }else if (guestCustomer != null) {
            newOrder.setCustomer(guestCustomer);
        }

        double balanceToPay = order.balance;

        // The fallback takes the first product whose sku differs from the one in the query. If
        // neither lookup finds a product, a warning is shown and the current order is kept.
        DBProductService miscProduct = DBProductService.findBySku("000", "");

        if (miscProduct == null) {
            String where = String.format("sku <> '%s'", "001");
            List<DBProductService> lst = DBProductService.find(where);
            if (lst.size() > 0) {
                miscProduct = lst.get(0);
            }
        }

        if (miscProduct != null) {
            try {
                DBOrderItem item = newOrder.addProductService(miscProduct, false, false);
                // The balance line belongs to group 0 and is marked with the UnpaidBalance source.
                // An order id of 57 puts 57 into the name; when the id is null, the mobileId is
                // used.
                item.customerGroupNumber = 0;
                item.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
                item.setPrice(balanceToPay);
                item.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format),
                        order.id == null ? order.mobileId : order.id);

                if (orderCustomer != null) {
                    item.setCustomer(orderCustomer);
                } else if (guestCustomer != null) {
                    item.setCustomer(guestCustomer);
                }

                newOrder.addItem(item);
            } catch (Exception e) {
                e.printStackTrace();
                ICAlertDialog.warning("Not enough information to resume ticket");
                return;
            }

            // Only now does the new order replace the current one, followed by a rewards check
            // when the original order had a customer.
            initWithOrder(newOrder);

            if (orderCustomer != null) {
                checkRewardsAmount(orderCustomer);
            }

        } else {
            ICAlertDialog.warning("Not enough information to resume ticket");
        }
    }

    /**
     * We should reset everything here, then call a refund method
     */
    protected void refundOrder(DBOrder order) {
        resetToInitialState();
        super.refundOrder(order, null, null, null, false, false);
    }

    private void processOrderVoid(Object orderPushData) {
        // Only a Long mobile id is acted on; other values, and ids with no matching order, are
        // ignored.
        if (!(orderPushData instanceof Long)) {
            return;
        }

        DBOrder order = SyncableEntity.findByMobileId(DBOrder.class, (Long)orderPushData);
        if (order == null) {
            return;
        }

        voidOrder(order);
    }

    @Override
    protected void initWithOrder(DBOrder order) {
        super.initWithOrder(order);
        selectDefaultPage();
        invalidateShoppingCart();
    }

    @Override
    public void onProductSelected(final DBProductService product) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (isAddingProductsBlocked()) {
            showAddingOrderItemBlockedMessage();
            return;
        }

        if (order.isDisabled()) {
            ICAlertDialog.warning("You can't add items to this type of ticket");
            return;
        }

        if (product.isProductGroup()) {
            ProductGroupItemsPopup.show(getFragmentManager(), product.getKitProducts(),
                    new ProductGroupItemsPopup.EventListener() {
                        @Override
                        public void onProductGroupItemSelected(ItemSelectionInfo itemSelectionInfo,
                                                               boolean openDetailsForItem) {
                            DBProductService productService = itemSelectionInfo.getProductService();
                            if (productService == null) {
                                return;
                            }

                            // Cleared on the picked product before it is selected like any other.
                            productService.kitProductItem = null;
                            onProductSelected(productService);
                        }
                    });
            return;
        }

        // Returns true when verification is needed. The callback then takes the
        // productToBuyReceived path, which skips meals and does not open the item for editing.
        boolean verificationNeeded = checkAgeRestrictionForProduct(product,
                new Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        productToBuyReceived(product);
                    }
                });

        if(verificationNeeded) {
            return;
        }

        // A new product selection drops kit components left over from an earlier kit.
        mKitItemsModifiersQueue.clear();

        final DBProductService companionProduct = product.getCompanionProduct();

        try {
            if (!product.isKit && (product.hasOptions() ||
                    product.isMeal ||
                    product.hasRequiredAttributes() ||
                    product.hasRequiredModifiers(order))) {
                // Add item to the order, then open its attributes for editing
                final DBOrderItem orderItem = order.addProductService(product, false);

                onOrderItemSelected(orderItem);

                // The companion product is selected right after, as its own line.
                if (companionProduct != null) {
                    onProductSelected(companionProduct);
                }

                return;
            }
        } catch (Exception e) {
            ICAlertDialog.reportException(e);
            return;
        }
        startAsyncOrderOperation(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each kit component becomes its own line. Components needing action are pushed to
                // the front of the kit queue by posts to the main thread. Those posts are made
                // before the completion callback is posted, so they run first and the callback's
                // poll sees them. Because of addFirst the last such component comes out first: A,
                // B and C needing action are queued as C, B, A.
                if (product.isKit) {
                    List<DBProductService> kitProducts = product.getKitProducts();
                    for (DBProductService kitProduct : kitProducts) {
                        kitProduct.menuProduct = product.menuProduct;

                        DBOrderItem orderItem = addProductService(kitProduct);
                        orderItem.validateQuantityOnHand(true);
                        orderItem.actionsRequired = kitProduct.hasRequiredAttributes()
                                || kitProduct.hasRequiredModifiers(order) || kitProduct.isGiftCard;
                        kitProduct.clearKitValues();

                        if (orderItem.actionsRequired) {
                            mMainQueueHandler.post(() -> mKitItemsModifiersQueue.addFirst(orderItem));
                        }
                    }
                } else {
                    final DBOrderItem addedItem = addProductService(product);
                    addedItem.validateQuantityOnHand(true);

                    // On phones a toast confirms the addition; it is posted to the view because
                    // this code runs on the worker.
                    if (!ICDevice.isTablet()) {
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.item_was_added_to_cart,
                                        addedItem.name), Gravity.TOP);
                            }
                        });
                    }

                    // The companion is selected on the main thread when the post runs.
                    if (product.getCompanionProduct() != null) {
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                onProductSelected(companionProduct);
                            }
                        });
                    }
                }
                return true;
            }
        }, new Callback() {
            @Override
            public void onSuccess(Object data) {
                sendUpdatedOrderToKitchenDisplayIfNeeded();
                invalidateShoppingCart();

                // Opens the first queued kit component; processSaveButtonAction hands out the
                // rest, one per save.
                DBOrderItem orderItem = mKitItemsModifiersQueue.poll();
                if (orderItem != null) {
                    showOrderItemAttributes(orderItem);
                }
            }
        });
    }

    @Override
    protected DBOrderItem addProductService(DBProductService product, boolean recalculate) throws Exception {
        return mShoppingCartFragment.addProductService(product, recalculate);
    }

    @Override
    public void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int badgeCount) {

    }

    @Override
    public void onSubPageClosed(RegisterSubPageFragment subPageFragment) {
        if (ICDevice.isTablet()) {
            selectDefaultPage();
        } else {
            hideDetailFragment();
        }
        invalidateShoppingCart();

        processNextPendingModifiersItemIfNeeded();
    }

    @Override
    public void onTipsDataDidChange() {

    }

    @Override
    public void onOrderComplete(DBOrder order) {
        super.onOrderComplete(order);

        initWithNewOrder();

        DBCompany company = DBCompany.currentCompany();

        if(company != null && company.shouldLockOutAfterEverySale()) {
            lockOut();
        } else {
            activateDefaultModuleIfNeeded(order);
        }
    }

    @Override
    public void onOrderShippingDidChange(DBOrder dbOrder) {
        invalidateShoppingCart();
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {

    }

    @Override
    public void onCustomerDeselected() {

    }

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

        List<SubpageType> items = super.createOrderOptions();

        if (items == null) {
            return null;
        }

        if (order.isPreparable()) {
            items.add(SubpageType.OrderType);
        }

        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
        if (tipSettings.tipsEnabled && !isOrderLocked() && order.getPaymentsWithTips().isEmpty()) {
            items.add(SubpageType.Tips);
        }

        if (order.mustBeVoided()) {
            items.add(SubpageType.VoidOrder);
        }

        restoreDisplayOrder(items);

        return items;
    }

    @Override
    protected boolean onOrderOptionSelected(SubpageType index) {
        if (super.onOrderOptionSelected(index)) {
            return true;
        }

        if (index == SubpageType.VoidOrder) {
            voidOrder(getOrder());
        }

        if (index.subpageClass != null) {
            onOrderSubPageSelected(index.subpageClass);
        }

        return true;
    }

    /**
     * Submits callable to the single-thread executor and raises the pending count at once. On the
     * worker, callable runs and its result is posted to the main thread: callback.onSuccess(null),
     * or a reported exception and callback.onError. The worker then waits until that main-thread
     * runnable has lowered the count and set isComplete, so the next operation starts only after
     * this callback finishes. When callback is null, the count still drops.
     */
    private void startAsyncOrderOperation(final Callable callable, final Callback callback) {
        int pendingOperationsCount = mPendingOrderChangesCount.incrementAndGet();
        showPendingOperationsCount();

        LogManager.log("New async order operation: pending count: %d", pendingOperationsCount);

        getDelayedOrderChangesExecutor().submit(new Callable<Boolean>() {
            // Each submitted operation has its own waiter. The loop checks isComplete under the
            // same lock, so a spurious wakeup just waits again.
            private final CallbackWaiter mCallbackWaiter = new CallbackWaiter();

            @Override
            public Boolean call() throws Exception {
                LogManager.log("Start AsyncOrderOperation");

                // Reset before the callback is posted, so the wait below cannot end early.
                mCallbackWaiter.isComplete = false;

                try {
                    callable.call();
                    callOnMainTreadWithError(null);
                } catch (final Exception e) {
                    callOnMainTreadWithError(e);
                }

                synchronized (mCallbackWaiter) {
                    while (!mCallbackWaiter.isComplete) {
                        LogManager.log("Waiting for main thread callback...");
                        mCallbackWaiter.wait();
                    }
                }

                LogManager.log("End AsyncOrderOperation");
                return true;
            }

            private void callOnMainTreadWithError(final Exception e) {
                mMainQueueHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogManager.log("Start of main thread callback...");

                        if (callback != null) {
                            if (e == null) {
                                callback.onSuccess(null);
                            } else {
                                ICAlertDialog.reportException(e);
                                callback.onError(e);
                            }
                        }

                        // Lowered after the callback, so an operation submitted from inside the
                        // callback is counted before this one is removed. Duplicate then void goes
                        // 1, then 2 when the void is submitted, then 1, then 0, and never shows
                        // zero in between.
                        int pendingOperationsCount = mPendingOrderChangesCount.decrementAndGet();
                        LogManager.log("End of main thread callback: pending operations: %d", pendingOperationsCount);
                        showPendingOperationsCount();

                        // Notifies under the waiter's lock, which wakes the blocked worker and
                        // frees the executor for the next operation.
                        synchronized (mCallbackWaiter) {
                            LogManager.log("Notifying the waiting thread...");
                            mCallbackWaiter.isComplete = true;
                            mCallbackWaiter.notify();
                        }
                    }
                });
            }

            class CallbackWaiter {
                boolean isComplete;
            }
        });
    }

    /**
     * Pushes the current pending count to the cart for display.
     */
    private void showPendingOperationsCount() {
        mShoppingCartFragment.setOrderPendingOperations(mPendingOrderChangesCount.get());
    }

    /**
     * Opens the next item waiting for modifiers, if any, through onOrderItemSelected, which also
     * clears the kit queue.
     */
    private void processNextPendingModifiersItemIfNeeded() {
        if (mPendingModifiersToSelectItems == null || mPendingModifiersToSelectItems.isEmpty()) {
            return;
        }

        DBOrderItem nextItem = mPendingModifiersToSelectItems.poll();
        if (nextItem == null) {
            return;
        }

        onOrderItemSelected(nextItem);
    }

    // Sub-pages logic

    public void selectSubPageType(Class<? extends ICFragment> fragmentClass) {
        selectSubPageType(fragmentClass, true);
    }

    /**
     * Moves the pager, without animation, to the first page of exactly this class, and does
     * nothing when there is none. Register sub-pages outside the pseudo list get the current order
     * and this fragment as listener. Every register sub-page is reset, then told selected if it
     * was already current or activated if it is newly shown. On phones, showDetails also opens the
     * detail pane.
     */
    public void selectSubPageType(Class<? extends ICFragment> fragmentClass, boolean showDetails) {
        int subPageIndex = getSubPageIndexWithClass(fragmentClass);
        if (subPageIndex == -1) {
            return;
        }

        ICFragment subPageFragment = getSubPages().get(subPageIndex);
        ICFragment currentSubpageFragment = getCurrentSubPage();

        mViewPager.setCurrentItem(subPageIndex, false);

        if (subPageFragment instanceof RegisterSubPageFragment) {
            RegisterSubPageFragment registerSubPageFragment = (RegisterSubPageFragment)subPageFragment;
            boolean isPseudoRegisterSubPageClass = mPseudoRegisterSubPageClasses.indexOf(subPageFragment.getClass()) >= 0;
            if (!isPseudoRegisterSubPageClass) {
                registerSubPageFragment.setOrder(getOrder());
                registerSubPageFragment.setListener(this);
            }
            registerSubPageFragment.resetToInitialState();
            if (currentSubpageFragment != null && currentSubpageFragment.equals(subPageFragment)) {
                registerSubPageFragment.selected();
            } else {
                registerSubPageFragment.activated();
            }
        }

        // The menu container's inner menu then reports to this fragment.
        if (fragmentClass.equals(MenuContainerFragment.class) && subPageFragment instanceof MenuContainerFragment) {
            ((MenuContainerFragment)subPageFragment).setMenuFragmentListener(this);
        }

        if (! ICDevice.isTablet() && showDetails) {
            showDetailFragment();
        }

        invalidateSearchView();
        invalidateProductFilter();
    }

    @Override
    public void onStop() {
        super.onStop();

        setSearchVisibility(false);
        setProductAvailabilityFilterVisibility(false);
    }

    /**
     * Tablets only: search is shown when the company is a restaurant business type and the menu
     * page is showing, and hidden on any other page.
     */
    public void invalidateSearchView() {
        if (!ICDevice.isTablet()) {
            return;
        }

        boolean isDefaultSubPageSelected = isDefaultSubPageSelected();
        DBCompany company = DBCompany.currentCompany();
        boolean isSearchVisible = company != null && company.getBusinessType().isRestaurant() && isDefaultSubPageSelected;

        if (! ICDevice.isTablet()) {
            isSearchVisible = isSearchVisible && (mDetailContainer != null && mDetailContainer.getVisibility() == View.VISIBLE);
        }

        setSearchVisibility(isSearchVisible);
    }

    private void setSearchVisibility(boolean isSearchVisible) {
        // The activity is null once the fragment is detached, and then nothing changes.
        RootActivity activity = (RootActivity)getActivity();
        if (activity == null) {
            return;
        }

        activity.setSearchVisibility(isSearchVisible);
    }

    /**
     * Tablets only: the availability filter is shown on the menu page for restaurant business
     * types.
     */
    private void invalidateProductFilter() {
        if (!ICDevice.isTablet()) {
            return;
        }

        boolean isProductFilteringEnabled = isDefaultSubPageSelected();
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        setProductAvailabilityFilterVisibility(isProductFilteringEnabled && isRestaurant);
    }

    private void setProductAvailabilityFilterVisibility(boolean isProductFilteringVisible) {
        RootActivity activity = (RootActivity)getActivity();
        if (activity == null) {
            return;
        }

        OptionFormItem productFilterView = activity.getProductFilterItem();
        if (productFilterView == null) {
            return;
        }

        productFilterView.setVisibility(isProductFilteringVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets up the activity's availability filter once, from onCreateView. The menu starts with the
     * default filter, options show each filter's title, and a picked value is passed to the menu.
     * Values that are not filters are ignored.
     */
    private void initializeProductFilterView() {
        RootActivity activity = (RootActivity)getActivity();
        if (activity == null) {
            return;
        }

        OptionFormItem productFilterView = activity.getProductFilterItem();
        if (productFilterView == null) {
            return;
        }

        mMenuFragment.setProductAvailabilityFilter(DBMenuProduct.AvailabilityFilter.getDefaultFilterType());
        productFilterView.setItemTextConverter(o -> {
            if(!(o instanceof DBMenuProduct.AvailabilityFilter)) return null;
            return ((DBMenuProduct.AvailabilityFilter)o).getTitle();
        });

        productFilterView.setAccessoryViewHidden(false);
        productFilterView.setAccessoryRotation(90);
        productFilterView.setOptionsModels(DBMenuProduct.AvailabilityFilter.getAvailabilityFilters());
        productFilterView.setValue(DBMenuProduct.AvailabilityFilter.getDefaultFilterType());
        productFilterView.setListener(new FormItem.EventListener() {
            @Override public void onFormItemStartEditing(FormItem item) {

            }

            @Override public void onFormItemValueChanged(FormItem item, Object newValue) {
                if (!(newValue instanceof DBMenuProduct.AvailabilityFilter)) {
                    return;
                }

                mMenuFragment.setProductAvailabilityFilter((DBMenuProduct.AvailabilityFilter)newValue);
            }

            @Override public void onFormItemEndEditing(FormItem item) {

            }

            @Override public void onFormItemVisibilityChanged(FormItem item, boolean visible) {

            }
        });
    }

    /**
     * Called on resume. When the filter view's value is not the current default filter type, the
     * options are reloaded and the default is applied to the menu and the view. The values are
     * compared by reference.
     */
    private void updateProductFilterFromSettings() {
        RootActivity activity = (RootActivity)getActivity();
        if (activity == null) {
            return;
        }

        OptionFormItem productFilterView = activity.getProductFilterItem();
        if (productFilterView == null) {
            return;
        }

        DBMenuProduct.AvailabilityFilter selectedValue =
                DBMenuProduct.AvailabilityFilter.getDefaultFilterType();
        if (productFilterView.getValue() == selectedValue) {
            return;
        }

        productFilterView.setOptionsModels(DBMenuProduct.AvailabilityFilter.getAvailabilityFilters());
        mMenuFragment.setProductAvailabilityFilter(selectedValue);
        productFilterView.setValue(selectedValue);
        invalidateProductFilter();
    }

    /**
     * Returns the first page of exactly this class, or null.
     */
    public ICFragment getSubPageWithClass(Class<? extends ICFragment> fragmentClass) {
        int index = getSubPageIndexWithClass(fragmentClass);
        if (index != -1) {
            return getSubPages().get(index);
        }
        return null;
    }

    /**
     * A linear scan that compares exact classes, so a subclass of fragmentClass does not match;
     * returns -1 when nothing matches.
     */
    public int getSubPageIndexWithClass(Class<? extends ICFragment> fragmentClass) {
        int index = -1;
        for (ICFragment page : getSubPages()) {
            index++;
            if (page.getClass() == fragmentClass) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void onProductServiceSelected(DBProductService productService, boolean showDetailsForOrderItem) {
        onProductSelected(productService);
    }

    @Override
    public int addRegisterSubPage(Class<? extends ICFragment> fragmentClass) {
        int subPageIndex = getSubPageIndexWithClass(fragmentClass);
        if (subPageIndex != -1) {
            selectSubPageType(fragmentClass);
            return subPageIndex;
        }

        ICFragment fragment;
        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            LogManager.log(e);
            return -1;
        }

        fragment.setListener(this);

        addPageToContainer(fragment);

        selectSubPageType(fragmentClass);
        return getSubPages().size() - 1;
    }

    /**
     * Appends the page and notifies the adapter. The offscreen limit is then raised to the page
     * count, so the pager keeps every page alive.
     */
    private void addPageToContainer(ICFragment fragment) {
        getSubPages().add(fragment);
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPager.setOffscreenPageLimit(getSubPages().size());
    }

    private Class<? extends ICFragment> getDefaultSubPageClass() {
        return MenuFragment.class;
    }

    /**
     * Selects the menu page without opening the detail pane on phones.
     */
    private void selectDefaultPage() {
        selectSubPageType(getDefaultSubPageClass(), false);

        invalidateSearchView();
        invalidateProductFilter();
    }

    /**
     * Returns null before the view exists; otherwise, the page at the pager's current index.
     */
    private ICFragment getCurrentSubPage() {
        if (mViewPager == null) {
            return null;
        }
        int currentPageIndex = mViewPager.getCurrentItem();
        return getSubPages().get(currentPageIndex);
    }

    public boolean isDefaultSubPageSelected() {
        return (getCurrentSubPage() != null && getCurrentSubPage().getClass() == getDefaultSubPageClass());
    }

    /**
     * Serves pages straight from the sub-page list, so list order is pager order.
     */
    final class PageAdapter extends FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getSubPages().get(position);
        }

        @Override
        public int getCount() {
            return getSubPages().size();
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

}
