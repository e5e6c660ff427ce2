/*
 * Shows a popup for choosing discounts on a whole order or a single order item, then checks the
 * choice before handing it to the caller. show() passes an order, an optional item, preselected
 * discounts, a level and a listener into an embedded DiscountsFragment held inside a navigation
 * container. Save, or the fragment's save event, leads to onDone, which sets aside a negative-id
 * loyalty discount and passes the rest to finalizeSelection. The static validateDiscounts chain
 * runs extra-settings, applicability and schedule checks, then an employee permission check that
 * may open a PIN dialog, then usage-limit checks that finish locally or through a server task.
 * Results come back only through Callback objects, so the listener is told and the popup dismissed
 * only after every stage succeeds, and one static task field is shared by every caller.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.common.collect.Lists;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ValidateDiscountsTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Serves as listener for both the embedded DiscountsFragment and the touch-intercepting container,
 * relaying their events to mListener.
 */
public class DiscountPopupFragment extends PopupFragment implements DiscountsFragment.EventListener, UserInterceptFrameLayout.UserActionListener {

    /**
     * Callbacks toward the screen that opened the popup. onDiscountsSelected gets the order-level
     * list and a per-item map; the map is null when a single discount is applied directly through
     * applyDiscount.
     */
    public interface EventListener {
        void onUserAction();
        void onDiscountsChanged(boolean discountsApplied);
        void onDiscountsSelected(List<DBDiscount> orderDiscounts, Map<DBOrderItem, List<DBDiscount>> itemsDiscounts);
    }

    /**
     * Both child fragments are built together with the popup, so the setters used by show() can
     * configure mDiscountsFragment before any view exists.
     */
    private final NavigationFragment mDiscountNavigation = new NavigationFragment();
    private final DiscountsFragment mDiscountsFragment = new DiscountsFragment();

    /**
     * Default title; onCreateView reads it once, so setTitle has an effect only when called before
     * the view is created.
     */
    private String mTitle = LocalizationManager.getString(R.string.select_discount);
    private EventListener mListener;
    private DBOrderItem mOrderItem;
    /**
     * Deferred update of the customer's reward id, built during onDone and run only after
     * validation succeeds; null when no loyalty reward applies.
     */
    private Runnable mPendingLoyaltyReward;

    /**
     * The order of setters matters: setOrder resets the item to null, so setOrderItem must come
     * after it. Because the listener is attached after setSelectedDiscounts, the
     * onDiscountsChanged(false) that setSelectedDiscounts triggers reaches no listener here. A
     * null title keeps the localized default.
     */
    public static void show(FragmentManager fragmentManager,
                             List<DBDiscount> selectedDiscounts,
                             DBOrder order,
                             DBOrderItem item,
                             String title,
                             DBOrderDiscount.AssignmentType discountLevel,
                             @Nullable String initialDiscountsFilter,
                             EventListener eventListener) {
        DiscountPopupFragment dialogFragment = new DiscountPopupFragment();
        dialogFragment.setOrder(order);
        dialogFragment.setOrderItem(item);
        dialogFragment.setSelectedDiscounts(selectedDiscounts);
        dialogFragment.setListener(eventListener);
        dialogFragment.setDiscountLevel(discountLevel);
        dialogFragment.setInitialDiscountsFilter(initialDiscountsFilter);

        if (title != null) {
            dialogFragment.setTitle(title);
        }

        // The localized select-discount string also serves as the fragment tag.
        dialogFragment.show(fragmentManager, LocalizationManager.getString(R.string.select_discount));
    }

    /**
     * Only switches the embedded fragment's flag; setSpecificSize reads that flag to choose a
     * fixed-width window with content height.
     */
    public void disableDiscountSelection() {
        mDiscountsFragment.setDisableDiscountSelection(true);
    }

    /**
     * Fraction of the screen width used by setSpecificSize: 0.6 when the SELF_ORDERING_ACTIVE
     * setting is on, otherwise 0.95.
     */
    @Override
    protected float getDisplayWidthPercent() {
        if (Settings.getBool("SELF_ORDERING_ACTIVE")) {
            return 0.6f;
        }
        return 0.95f;
    }

    /**
     * With selection disabled, the window width is the screen width times getDisplayWidthPercent,
     * truncated to int; a 1920-pixel-wide display gives 1824 at 0.95 or 1152 at 0.6. Height wraps
     * content and the method returns true; otherwise the base class decides.
     */
    @Override
    protected boolean setSpecificSize(Window dialogWindow) {
        if (mDiscountsFragment.isDiscountSelectionDisabled()) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = (int) (size.x * getDisplayWidthPercent());
            dialogWindow.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            return true;
        }
        return super.setSpecificSize(dialogWindow);
    }

    private void setDiscountLevel(DBOrderDiscount.AssignmentType discountLevel) {
        mDiscountsFragment.setDiscountLevel(discountLevel);
    }

    public void setInitialDiscountsFilter(String filter) {
        mDiscountsFragment.setInitialDiscountsFilter(filter);
    }

    /**
     * Also reports onDiscountsChanged(false) to the listener, if one is already set.
     */
    public void setSelectedDiscounts(List<DBDiscount> selectedDiscounts) {
        mDiscountsFragment.setSelectedDiscounts(selectedDiscounts);
        onDiscountsChanged(false);
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener mEventListener) {
        this.mListener = mEventListener;
    }

    /**
     * Clears any earlier item, so callers that target a single item must call setOrderItem
     * afterward.
     */
    public void setOrder(DBOrder order) {
        mDiscountsFragment.setOrder(order);
        setOrderItem(null);
    }

    /**
     * The item is kept both here and in the embedded fragment; onDone and finalizeSelection read
     * the local copy.
     */
    public void setOrderItem(DBOrderItem orderItem) {
        mDiscountsFragment.setOrderItem(orderItem);
        this.mOrderItem = orderItem;
    }

    /**
     * User actions caught by the UserInterceptFrameLayout registered in onCreateView arrive here
     * and are forwarded to the listener when one is set.
     */
    @Override
    public void onUserAction() {
        if (getListener() != null) {
            getListener().onUserAction();
        }
    }

    public DBOrderItem getOrderItem() {
        return mOrderItem;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The container view registers this fragment as its user-action listener, which is how
        // onUserAction is reached.
        View view = inflater.inflate(R.layout.user_action_popup_container, container, false);
        UserInterceptFrameLayout userInterceptFrameLayout = view.findViewById(R.id.container);
        userInterceptFrameLayout.setUserActionListener(this);

        // Cancel dismisses without notifying the listener; Save runs the same onDone path as the
        // fragment's onSaveDiscounts event.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);

        doneButton.setText(R.string.save);

        cancelButton.setOnClickListener(v -> dismiss());

        doneButton.setOnClickListener(v -> onDone());


        mDiscountsFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mDiscountsFragment.getNavigationItem().setTitle(mTitle);
        mDiscountsFragment.getNavigationItem().setLeftButton(cancelButton);
        mDiscountsFragment.getNavigationItem().setRightButton(doneButton);
        mDiscountsFragment.setListener(this);

        // The discounts fragment is pushed without animation as the navigation root, then the
        // navigation fragment is placed into the container as a child fragment.
        mDiscountNavigation.pushFragmentAnimated(mDiscountsFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.container, mDiscountNavigation).commit();

        return view;
    }

    /**
     * Stops any server validation still held in the shared static task field and closes the
     * progress dialog, so the field is cleared when the popup goes away.
     */
    @Override
    public void onDetach() {
        stopDiscountsValidationTask();

        super.onDetach();
    }

    //region DiscountsFragment.EventListener

    @Override
    public void onDiscountsChanged(boolean discountsApplied) {
        // Forwarded unchanged; nothing happens when no listener is set.
        if (getListener() != null) {
            getListener().onDiscountsChanged(discountsApplied);
        }
    }

    /**
     * Applies one discount at order level at once: validateDiscounts is not called, the item map
     * is passed as null, and the popup closes even when no listener is set.
     */
    @Override
    public void applyDiscount(DBDiscount dbDiscount) {
        if (getListener() != null) {
            getListener().onDiscountsSelected(
                    Collections.singletonList(dbDiscount),
                    null);
        }
        dismiss();
    }

    @Override
    public void onSaveDiscounts() {
        onDone();
    }

    //endregion

    private void onDone() {
        if (mDiscountsFragment == null) {
            return;
        }

        // Saving does nothing when the fragment has no order, or when item-level editing has no
        // item; in both cases the popup stays open.
        DBOrder order = mDiscountsFragment.getOrder();
        if (order == null) {
            return;
        }

        DBOrderItem orderItem = getOrderItem();
        boolean isOrderDiscounts = mDiscountsFragment.getDiscountLevel() == DBOrderDiscount.AssignmentType.AssignedToOrder;
        if (!isOrderDiscounts && orderItem == null) {
            return;
        }

        // The loyalty step runs first so the discount it returns can be taken out of the list
        // before validation.
        List<DBDiscount> selectedDiscounts = mDiscountsFragment.getDiscounts();
        DBDiscount loyaltyDiscount = validateAndApplyLoyaltyDiscount(order, selectedDiscounts);

        finalizeSelection(order, selectedDiscounts, loyaltyDiscount);
    }

    /**
     * Returns the first negative-id discount when the loyalty program check passes and the
     * customer info is valid, else null. mPendingLoyaltyReward is reset at the start of every
     * call, so a runnable from an earlier failed save cannot run after a later one.
     */
    @Nullable
    private DBDiscount validateAndApplyLoyaltyDiscount(DBOrder order, List<DBDiscount> selectedDiscounts) {
        mPendingLoyaltyReward = null;
        if (!DBLoyaltyProgram.isThanx()) {
            return null;
        }

        DBOrder.OrderCustomerInfo orderCustomerInfo = mDiscountsFragment.getOrderCustomerInfo();

        // No runnable is set on these early returns, so a save without a valid loyalty customer
        // leaves thanxRewardId untouched.
        if (orderCustomerInfo == null || !orderCustomerInfo.isThanxUserValid()) {
            return null;
        }

        // The first selected discount with a negative id is taken as the Thanx one, and its
        // coupon code becomes the reward id.
        DBDiscount thanxDiscount = ListHelper.firstOrDefault(selectedDiscounts, d -> d.id != null && d.id < 0);
        String thanxRewardId = thanxDiscount != null ? thanxDiscount.couponCode : null;
        // Once validation succeeds, the reward id is overwritten even when no such discount is
        // selected. Deselecting it therefore clears a previous reward id to null.
        mPendingLoyaltyReward = () -> {
            String oldThanxRewardId = orderCustomerInfo.thanxRewardId;
            orderCustomerInfo.thanxRewardId = thanxRewardId;

            // The customer display is notified only when the id actually changes; saving the same
            // reward twice sends nothing.
            if (!Objects.equals(oldThanxRewardId, orderCustomerInfo.thanxRewardId)) {
                // Send updated status to the customer display.
                CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(order, true);
            }
        };

        return thanxDiscount;
    }

    /**
     * discountToRemove is the loyalty discount returned by validateAndApplyLoyaltyDiscount, or
     * null.
     */
    private void finalizeSelection(DBOrder order, List<DBDiscount> selectedDiscounts, @Nullable DBDiscount discountToRemove) {
        Map<DBOrderItem, List<DBDiscount>> orderItemsDiscounts = mDiscountsFragment.getOrderItemsDiscounts();
        boolean isOrderDiscounts = mDiscountsFragment.getDiscountLevel() == DBOrderDiscount.AssignmentType.AssignedToOrder;

        if (discountToRemove != null) {
            // The loyalty discount is removed from the list before it goes into the item map or
            // the order discounts. Validation and the listener then never see it. It is carried
            // only through the reward id that is stored once validation succeeds. This mutates
            // the list returned by getDiscounts().
            selectedDiscounts.remove(discountToRemove);
        }

        // At item level the fragment's map is emptied and refilled with just the current item, so
        // only this item's selection is validated and returned. For example, choosing two
        // discounts for one item gives a map with one key and a two-element list.
        if (!isOrderDiscounts) {
            DBOrderItem orderItem = getOrderItem();
            if (orderItem != null) {
                orderItemsDiscounts.clear();
                orderItemsDiscounts.put(orderItem, selectedDiscounts);
            }
        }

        // Item-level saves still validate the order's already applied discounts, so limits and
        // extra settings see the whole order; order-level saves validate the new selection in
        // their place.
        List<DBDiscount> orderDiscounts;
        if (isOrderDiscounts) {
            orderDiscounts = selectedDiscounts;
        } else {
            orderDiscounts = order.getAppliedDiscounts();
        }

        // The current user comes from DBEmployee.getCurrentUser; a null user makes the permission
        // stage fail.
        validateDiscounts(order, order.getCustomer(), DBEmployee.getCurrentUser(), orderDiscounts, orderItemsDiscounts, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // Run order on success: the reward id is stored first, then the listener gets the
                // lists, then the popup closes.
                if (mPendingLoyaltyReward != null) {
                    mPendingLoyaltyReward.run();
                }
                if (getListener() != null) {
                    getListener().onDiscountsSelected(selectedDiscounts, orderItemsDiscounts);
                }
                dismiss();
            }

            @Override
            public void onError(Exception exception) {
                ICAlertDialog.error(exception == null ? LocalizationManager.getString(R.string.discount_validation_error) : exception.getMessage());
            }
        });
    }

    /**
     * Stages run in a fixed order: extra settings, item applicability, schedule, employee
     * permission, then usage limits. Each stage stops at its first failure with a single
     * callback.onError. The last two may finish asynchronously through a PIN dialog or a server
     * task. Either list argument may be null and is then skipped.
     */
    public static void validateDiscounts(DBOrder order,
                                         DBCustomer customer,
                                         DBEmployee employee,
                                         List<DBDiscount> selectedOrderDiscounts,
                                         Map<DBOrderItem, List<DBDiscount>> selectedItemsDiscounts,
                                         Callback<Void> callback) {
        String validateDiscountsExtraSettings = validateExtraSettings(order, customer, selectedOrderDiscounts, selectedItemsDiscounts);
        // An empty or null string means the settings passed; any other text becomes the error
        // message.
        if (!TextUtils.isEmpty(validateDiscountsExtraSettings)) {
            callback.onError(new Exception(validateDiscountsExtraSettings));
            return;
        }

        List<DBDiscount> outOfScheduleDiscounts = new ArrayList<>();
        List<DBDiscount> specialPermissionDiscounts = new ArrayList<>();

        // Special-permission and out-of-schedule discounts are collected from items here but
        // reported only later, so a not-applicable item discount is reported ahead of any schedule
        // error.
        if (selectedItemsDiscounts != null) {
            Set<DBDiscount> notApplicableItemsDiscounts = new HashSet<>();
            for (Map.Entry<DBOrderItem, List<DBDiscount>> entry : selectedItemsDiscounts.entrySet()) {
                DBOrderItem orderItem = entry.getKey();
                for (DBDiscount discount : entry.getValue()) {
                    if (discount.requireSpecialPermission) {
                        specialPermissionDiscounts.add(discount);
                    }

                    // Applicability is checked against the map key's item at item level; a
                    // discount fails the schedule check when DBDiscount.filterBySchedule returns
                    // null.
                    boolean isDiscountApplicable = orderItem.isDiscountApplicable(discount, DBOrderDiscount.AssignmentType.AssignedToItem);
                    boolean isDiscountApplicableNow = DBDiscount.filterBySchedule(discount) != null;

                    if (!isDiscountApplicable) {
                        notApplicableItemsDiscounts.add(discount);
                    }

                    if (!isDiscountApplicableNow) {
                        outOfScheduleDiscounts.add(discount);
                    }
                }
            }

            // The HashSet removes repeats, so a discount rejected for two items is named once; the
            // order of the names is not fixed.
            if (!notApplicableItemsDiscounts.isEmpty()) {
                ArrayList<DBDiscount> discountsList = Lists.newArrayList(notApplicableItemsDiscounts);
                String notApplicableDiscountNames = getDiscountsNames(discountsList, true);
                String errorMessage = LocalizationManager.getString(R.string.discount_not_applicable, notApplicableDiscountNames);
                callback.onError(new Exception(errorMessage));
                return;
            }
        }

        // Order discounts get schedule and permission handling but no item applicability check.
        if (selectedOrderDiscounts != null) {
            for (DBDiscount discount : selectedOrderDiscounts) {
                if (discount.requireSpecialPermission) {
                    specialPermissionDiscounts.add(discount);
                }

                boolean isDiscountApplicableNow = DBDiscount.filterBySchedule(discount) != null;

                if (!isDiscountApplicableNow) {
                    outOfScheduleDiscounts.add(discount);
                }
            }
        }

        // Schedule errors list every offending discount from both sources, described by toString
        // rather than by name; repeats are kept because this is a list.
        if (!outOfScheduleDiscounts.isEmpty()) {
            String outOfScheduleDiscountNames = getDiscountsNames(outOfScheduleDiscounts, false);
            String errorMessage = LocalizationManager.getString(R.string.discount_out_of_schedule, outOfScheduleDiscountNames);
            callback.onError(new Exception(errorMessage));
            return;
        }

        // The employee who passes, either the current user or the manager who entered a PIN, is
        // recorded on each special-permission discount before limits are checked.
        checkEmployeePermissionsForDiscount(employee, !specialPermissionDiscounts.isEmpty(), new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee data) {
                for (DBDiscount discount : specialPermissionDiscounts) {
                    discount.setManagerEmployeeId(data);
                }

                checkLimitationsForDiscount(order, customer, selectedOrderDiscounts, selectedItemsDiscounts, callback);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Merges order and item discounts into one list, keeping repeats, and lets the order judge
     * them; validateDiscounts treats any non-empty result as the error text.
     */
    public static String validateExtraSettings(DBOrder order, DBCustomer customer, List<DBDiscount> selectedOrderDiscounts, Map<DBOrderItem, List<DBDiscount>> selectedItemsDiscounts) {
        List<DBDiscount> allDiscounts = new ArrayList<>();
        if (selectedOrderDiscounts != null) {
            allDiscounts.addAll(selectedOrderDiscounts);
        }
        if (selectedItemsDiscounts != null) {
            for (List<DBDiscount> itemDiscounts : selectedItemsDiscounts.values()) {
                allDiscounts.addAll(itemDiscounts);
            }
        }

        return order.validateDiscountsExtraSettings(customer, allDiscounts);
    }

    /**
     * Joins entries with a comma and a newline. With justName true, a discount with a non-empty
     * name shows its name, otherwise its toString(); with false, toString() is always used.
     */
    private static String getDiscountsNames(List<DBDiscount> discounts, boolean justName) {
        return ListHelper.join(discounts, ",\n", new ListHelper.ItemDelegate<DBDiscount, Object>() {
            @Override
            public Object getItem(DBDiscount discount) {
                String discountName = discount.getName();
                if (justName && !TextUtils.isEmpty(discountName)) {
                    return discountName;
                }
                return discount.toString();
            }
        });
    }

    /**
     * Permission 1040 is always required, and 291 as well when any special-permission discount is
     * present. A user lacking them gets an error at once if the current company exists and has PIN
     * codes disabled; when there is no current company or PIN codes are enabled, a manager PIN
     * dialog is shown instead.
     */
    private static void checkEmployeePermissionsForDiscount(DBEmployee employee, boolean anyDiscountsWithSpecialPermissions, Callback<DBEmployee> callback) {
        if (employee == null) {
            callback.onError(new Exception(LocalizationManager.getString(R.string.pincode_verification_failed_invalid_employee)));
            return;
        }

        boolean isCurrentUserPermissible = employee.hasPermission(1040);

        if (anyDiscountsWithSpecialPermissions) {
            isCurrentUserPermissible &= employee.hasPermission(291);
        }

        if (isCurrentUserPermissible) {
            callback.onSuccess(employee);
            return;
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany != null && !currentCompany.enablePinCode) {
            callback.onError(new Exception(LocalizationManager.getString(R.string.user_has_no_permissions_for_discount_change)));
            return;
        }

        PincodeDialog pinCodeDialog = new PincodeDialog();

        String title = LocalizationManager.getString(R.string.enter_managers_pincode_to_change_discount);

        PincodeDialog.PincodeDialogResponseCallback dialogResponseCallback = new PincodeDialog.PincodeDialogResponseCallback() {
            @Override
            public void onPincodeEntered(String pincode, DBEmployee employee) {
                // The entry is cleared after each attempt; an unknown PIN (null employee) or an
                // employee without the same permissions leaves the dialog open for another try.
                pinCodeDialog.resetPincode();

                if (employee == null) {
                    return;
                }

                boolean isEmployeePermissible = employee.hasPermission(1040);

                if (anyDiscountsWithSpecialPermissions) {
                    isEmployeePermissible &= employee.hasPermission(291);
                }

                if (isEmployeePermissible) {
                    // The response callback is detached before dismiss(), so the dialog's closing
                    // no longer reaches onDialogClosed and a success is not followed by a
                    // permission error.
                    pinCodeDialog.setPincodeDialogResponseCallback(null);
                    pinCodeDialog.dismiss();

                    callback.onSuccess(employee);
                }
            }

            @Override
            public void onDialogClosed() {
                callback.onError(new Exception("Unable to apply discount(s), permission denied."));
            }
        };

        pinCodeDialog.show(title, null, dialogResponseCallback);
    }

    /**
     * Only discounts whose limitation type is not Unlimited are checked. Ends with success at once
     * when there are none and requires a customer otherwise. Per-customer and new-customer limits
     * are rejected for guests. Usage is then counted locally per discount id, and the check either
     * finishes locally or asks the server.
     */
    private static void checkLimitationsForDiscount(DBOrder order,
                                                    DBCustomer customer,
                                                    List<DBDiscount> selectedOrderDiscounts,
                                                    Map<DBOrderItem, List<DBDiscount>> selectedItemsDiscounts,
                                                    Callback<Void> callback) {
        List<DBDiscount> discountsWithLimitations = new ArrayList<>();
        if (selectedOrderDiscounts != null) {
            for (DBDiscount discount : selectedOrderDiscounts) {
                if (discount.getLimitationType() != DBDiscount.LimitationType.Unlimited) {
                    discountsWithLimitations.add(discount);
                }
            }
        }

        if (selectedItemsDiscounts != null) {
            for (Map.Entry<DBOrderItem, List<DBDiscount>> entry : selectedItemsDiscounts.entrySet()) {
                List<DBDiscount> itemDiscountsWithLimitation = ListHelper.filter(entry.getValue(), new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount dbDiscount) {
                        return dbDiscount.getLimitationType() != DBDiscount.LimitationType.Unlimited;
                    }
                });
                discountsWithLimitations.addAll(itemDiscountsWithLimitation);
            }
        }

        if (discountsWithLimitations.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        if (customer == null) {
            callback.onError(new Exception(LocalizationManager.getString(R.string.discount_validation_no_customer_error)));
            return;
        }

        List<DBDiscount> nTimePerCustomerDiscounts = new ArrayList<>();
        List<DBDiscount> nTimePerOrderDiscounts = new ArrayList<>();
        List<DBDiscount> oneTimePerNewCustomerDiscounts = new ArrayList<>();
        for (DBDiscount discount : discountsWithLimitations) {
            switch (discount.getLimitationType()) {
                case NTimesPerCustomer:
                    nTimePerCustomerDiscounts.add(discount);
                    break;
                case NTimesPerOrder:
                    nTimePerOrderDiscounts.add(discount);
                    break;
                case OneTimeForNewCustomer:
                    oneTimePerNewCustomerDiscounts.add(discount);
                    break;
            }
        }

        // Guests cannot use per-customer or new-customer limited discounts; the error names both
        // kinds together.
        if ((!nTimePerCustomerDiscounts.isEmpty() || !oneTimePerNewCustomerDiscounts.isEmpty()) && customer.isGuest) {
            List<DBDiscount> guestDiscounts = new ArrayList<>(nTimePerCustomerDiscounts);
            guestDiscounts.addAll(oneTimePerNewCustomerDiscounts);
            List<DBDiscount> allDiscounts = ListHelper.distinct(guestDiscounts);
            String notApplicableDiscountNames = getDiscountsNames(allDiscounts, true);
            String errorMessage = LocalizationManager.getString(R.string.discount_validation_guest_error, notApplicableDiscountNames);
            callback.onError(new Exception(errorMessage));
            return;
        }

        // local limitation check

        List<DBOrderDiscount> orderDiscounts = order.getActiveOrderDiscounts();

        // int: discount id, value: discount usage
        SparseIntArray discountsUsage = new SparseIntArray();

        // Grouping by id makes repeated selections of one discount count together; for example, a
        // discount with id 7 chosen for three items forms one group of size 3.
        Map<Integer, List<DBDiscount>> groupedDiscounts = ListHelper.groupBy(discountsWithLimitations, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
            @Override
            public Integer getItem(DBDiscount dbDiscount) {
                return dbDiscount.id;
            }
        });

        for (Map.Entry<Integer, List<DBDiscount>> discountGroup : groupedDiscounts.entrySet()) {
            DBDiscount discount = discountGroup.getValue().get(0);
            List<DBOrderDiscount> itemsDiscounts = new ArrayList<>();

            // Usage already on the order is added only when no order-level list was passed; order
            // discounts are matched to this discount by mobileId.
            if (selectedOrderDiscounts == null) {
                for (final DBOrderDiscount orderDiscount : orderDiscounts) {
                    if (!Objects.equals(orderDiscount.discountMobileId, discount.mobileId)) {
                        continue;
                    }

                    // check if the discount is applied to the current item
                    if (orderDiscount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToItem
                            && selectedItemsDiscounts != null
                            && ListHelper.contains(selectedItemsDiscounts.keySet(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem item) {
                            return Objects.equals(orderDiscount.orderItemMobileId, item.mobileId);
                        }
                    })) {
                        continue;
                    }

                    // skip if current item discounts already contain the discount applied to entire cart
                    if (orderDiscount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToOrder
                            && ListHelper.contains(itemsDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderDiscount itemDiscount) {
                            return itemDiscount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToOrder
                                    && !Objects.equals(itemDiscount.orderItemMobileId, orderDiscount.orderItemMobileId);
                        }
                    })) {
                        continue;
                    }
                    itemsDiscounts.add(orderDiscount);
                }
            }

            List<DBDiscount> discountsGroup = groupedDiscounts.get(discount.id);
            // Worked example: a discount with limitation 2 selected on two items (group size 2),
            // plus one matching order discount counted above, gives 3. That exceeds 2 and fails
            // with that discount's name. With no order discounts counted, the total of 2 passes.
            int cartUsageTimes = (discountsGroup != null ? discountsGroup.size() : 0) + itemsDiscounts.size();
            // The count is kept per id and becomes the usage sent to the server below.
            discountsUsage.put(discount.id, cartUsageTimes);

            // Groups are visited in map order, and the first over-limit group ends validation.
            if (cartUsageTimes > discount.getDiscountLimitation()) {
                callback.onError(new Exception(String.format(LocalizationManager.getString(R.string.discount_validation_limitation_error_details), discount.getName())));
                return;
            }
        }

        // When every limited discount is NTimesPerCustomer and the customer has no id, the local
        // count above is the only check.
        if (nTimePerCustomerDiscounts.size() == discountsWithLimitations.size() && customer.id == null) {
            callback.onSuccess(null);
            return;
        }

        // Selections that are all NTimesPerOrder are fully checked by the local count, so no
        // server call is made.
        if (nTimePerOrderDiscounts.size() == discountsWithLimitations.size()) {
            callback.onSuccess(null);
            return;
        }

        // discounts with usage values to check on the server
        HashMap<DBDiscount, Integer> discountsToValidateOnServer = new HashMap<>();
        for (Map.Entry<Integer, List<DBDiscount>> discountGroup : groupedDiscounts.entrySet()) {
            DBDiscount discount = discountGroup.getValue().get(0);
            // && binds tighter than ||, so this reads NTimesPerOrder OR (NTimesPerCustomer AND no
            // customer id). OneTimeForNewCustomer discounts, and NTimesPerCustomer ones for a
            // customer with an id, always go to the server.
            if (discount.getLimitationType() == DBDiscount.LimitationType.NTimesPerOrder ||
                    discount.getLimitationType() == DBDiscount.LimitationType.NTimesPerCustomer &&
                            customer.id == null) {
                // in this case validation is done locally
                continue;
            }
            // The usage sent is the local count stored under the same id above.
            discountsToValidateOnServer.put(discount, discountsUsage.get(discount.id));
        }

        // Any earlier task on the shared static field is stopped first, so only one server
        // validation runs at a time across all callers.
        stopDiscountsValidationTask();
        sValidateDiscountsTask = new ValidateDiscountsTask(discountsToValidateOnServer, customer, new ValidateDiscountsTask.ValidateDiscountsCompletionListener() {
            @Override
            public void onValidateDiscountCompleted(boolean succeeded, String message) {
                // Completion clears the static field and dismisses the progress dialog before
                // reporting, so the callback may start new work.
                stopDiscountsValidationTask();
                if (succeeded) {
                    callback.onSuccess(null);
                } else {
                    callback.onError(new Exception(message));
                }
            }
        });
        // The loading dialog is shown before execution and closed by stopDiscountsValidationTask
        // on completion, on detach, or when another validation replaces this one.
        ICProgressDialog.loading(R.string.discount_validation_loading);
        sValidateDiscountsTask.execute();
    }

    /**
     * One task shared by every popup instance and by every static validateDiscounts call.
     */
    private static ValidateDiscountsTask sValidateDiscountsTask;
    /**
     * Always dismisses the progress dialog, even when no task is running, then stops and forgets
     * the task if one exists.
     */
    public static void stopDiscountsValidationTask() {
        ICProgressDialog.dismiss();
        if (sValidateDiscountsTask != null) {
            sValidateDiscountsTask.stop();
            sValidateDiscountsTask = null;
        }
    }
}
