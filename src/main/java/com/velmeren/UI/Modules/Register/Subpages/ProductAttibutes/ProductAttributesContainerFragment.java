/*
 * Hosts ProductAttributesFragment inside an embedded navigation and relays its events to this
 * container's own listener. Every save path (the Done button, a save request, or the save button)
 * goes through validateOrderItemAndSave. That method checks the form, then runs an asynchronous
 * gift card or membership check with a one-shot listener where needed. saveOrderItem then copies
 * the form into the item and chains refund, salesperson and tax category permission checks. Only
 * after all three succeed are tax, discount and salesperson applied, the listener notified, and
 * the customer's open walk-in record reassigned to the item's stylist. Each notification first
 * checks for a listener and is skipped when there is none.
 */
package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.BaseAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class ProductAttributesContainerFragment extends BaseAttributesContainerFragment
        implements ProductAttributesFragment.EventListener{

    /**
     * Callbacks the hosting screen must implement on top of the sub-page events.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onOrderItemAttributesChanged(DBOrderItem item);
        void onOrderItemDeleteRequest(DBOrderItem item);
        void onOrderItemApplySalesPersonToAllItems(DBEmployee salesperson, boolean allItems);
        void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory taxCategory, boolean allItems);
        void onSearchProductInOtherLocations(String sku);
        void onEditAppointmentDone(DBCustomer customer);
    }

    @Override
    public ProductAttributesContainerFragment.EventListener getListener() {
        return (ProductAttributesContainerFragment.EventListener)super.getListener();
    }

    /**
     * A single attributes fragment per container, created with it and reused by every save and
     * relay below.
     */
    final ProductAttributesFragment mAttributesFragment = new ProductAttributesFragment();

    @Override
    protected BaseAttributesFragment getAttributesFragment() {
        return mAttributesFragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_product_attributes_container;
    }

    @Override
    protected View.OnClickListener getOnCancelListener() {
        // Cancel closes without saving any form values.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        };
    }

    @Override
    protected View.OnClickListener getOnDoneListener() {
        // Done saves and asks to close once the save succeeds.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateOrderItemAndSave(true);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is set before the fragment is pushed, without animation, onto the embedded
        // navigation. That navigation is then placed into attributes_container.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mAttributesFragment.setListener(this);

        mAttributesNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        mAttributesNavigation.pushFragmentAnimated(mAttributesFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.attributes_container, mAttributesNavigation)
                .commit();

        return view;
    }

    /**
     * Returns without saving or any message when validation fails or there is no order item. Gift
     * cards and memberships save only from their async check callbacks.
     */
    private void validateOrderItemAndSave(final boolean shouldClose) {
        if (!mAttributesFragment.validateItemValues()) {
            return;
        }

        final DBOrderItem orderItem = mAttributesFragment.getOrderItem();
        if (orderItem == null) {
            return;
        }

        DBProductService productService = orderItem.getProductService();
        if (productService != null && productService.isGiftCard) {
            // The listener is registered before the check starts and cleared on the first
            // callback, so a later check cannot trigger this save again. If the code is not
            // validated nothing is saved. An existing card needs a confirmed reload, and "No"
            // cancels the dialog without saving.
            mAttributesFragment.setGiftCardCheckListener(new ProductAttributesFragment.CheckGiftCardListener() {
                @Override
                public void onGiftCardCheckDone(boolean cardExists) {
                    mAttributesFragment.setGiftCardCheckListener(null);
                    if (!mAttributesFragment.isGiftCardValidated()) {
                        return;
                    }

                    if (cardExists) {
                        ICAlertDialog.confirm(R.string.gc_reload_dialog_title, R.string.gc_reload_dialog_message,
                                R.string.app_general_yes, R.string.app_general_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveOrderItem(shouldClose);
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                    } else {
                        saveOrderItem(shouldClose);
                    }
                }
            });

            mAttributesFragment.checkGiftCardCode();
        } else if (productService != null && productService.isMembership()) {
            // Same one-shot pattern; only a true result saves.
            mAttributesFragment.setMembershipCheckListener(new ProductAttributesFragment.CheckMembershipListener() {
                @Override
                public void onMembershipCheckDone(boolean result) {
                    mAttributesFragment.setMembershipCheckListener(null);

                    if (result) {
                        saveOrderItem(shouldClose);
                    }
                }
            });
            mAttributesFragment.processMembershipId();
        } else {
            saveOrderItem(shouldClose);
        }
    }

    /**
     * formToModel runs first so the permission checks and the later apply steps see the edited
     * values. Nothing is saved when no user is logged in.
     */
    private void saveOrderItem(final boolean shouldClose) {
        mAttributesFragment.formToModel();

        final DBOrderItem orderItem = mAttributesFragment.getOrderItem();
        final DBEmployee currentUser = DBEmployee.getCurrentUser();

        if (currentUser == null) {
            return;
        }

        // The three checks run strictly in sequence, each starting only from the previous success.
        // Any error stops the chain, showing its message, and an error with a null exception stops
        // it silently.
        mAttributesFragment.checkEmployeePermissionsForRefund(orderItem, currentUser, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee approvedRefundBy) {
                mAttributesFragment.checkEmployeePermissionsForSalesPersonChange(currentUser, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedSalesPersonChangeBy) {
                        mAttributesFragment.checkEmployeePermissionsForTaxCategoryChange(currentUser, new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee approvedRefundBy) {
                                // Tax category, discount and salesperson are applied to the item
                                // before the listener hears about the save.
                                orderItem.setAssignedTaxCategory(mAttributesFragment.getCurrentTaxCategory());
                                mAttributesFragment.applyDiscountToItem(orderItem);
                                mAttributesFragment.applySalespersonToItem(orderItem);

                                notifyAboutOrderItemSaved(orderItem, shouldClose);

                                // Only when the item has both a customer and a stylist: finds the
                                // walk-in record for this order and customer that is not deleted
                                // and not checked out, and sets its employee to the item's
                                // stylist.
                                DBCustomer customer = orderItem.getCustomer();
                                if (customer != null && orderItem.stylistId != null) {
                                    DBWalkInCustomer walkInCustomer = new Select()
                                            .from(DBWalkInCustomer.class)
                                            .where("isDeleted = 0 AND checkedOutDateTime IS NULL")
                                            .and("orderMId = ?", getOrder().mobileId)
                                            .and(DBWalkInCustomer.getCustomerIdSelection(customer))
                                            .executeSingle();

                                    if (walkInCustomer != null) {
                                        walkInCustomer.employeeId = orderItem.stylistId;
                                        walkInCustomer.markAsUpdated();
                                        walkInCustomer.saveAndNotifyChanges();
                                    }
                                }
                            }

                            // This last step reports the exception itself, while the earlier two
                            // show only its message.
                            @Override
                            public void onError(Exception e) {
                                if (e != null) {
                                    ICAlertDialog.reportException(e);
                                }
                            }
                        });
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
            public void onError(Exception e) {
                if (e != null) {
                    ICAlertDialog.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Salesperson and tax category are announced on every save, each with its apply-to-all flag.
     * The attribute change follows, and the close event comes last and only when requested.
     */
    private void notifyAboutOrderItemSaved(DBOrderItem orderItem, boolean shouldClose) {
        ProductAttributesContainerFragment.this.notifyListenerOnSalesperson(
                mAttributesFragment.getSalesPerson(),
                mAttributesFragment.shouldApplySalespersonToAllItems());

        ProductAttributesContainerFragment.this.notifyListenerOnTaxCategory(
                mAttributesFragment.getCurrentTaxCategory(),
                mAttributesFragment.shouldApplyTaxCategoryToAllItems());

        notifyListenerOnAttributesDidChange(orderItem);

        if (shouldClose) {
            notifyListenerOnCloseEvent();
        }
    }

    private void notifyListenerOnAttributesDidChange(DBOrderItem item) {
        if (getListener() != null) {
            getListener().onOrderItemAttributesChanged(item);
        }
    }

    private void notifyListenerOnSalesperson(DBEmployee salesperson, boolean toAllItems) {
        if (getListener() != null) {
            getListener().onOrderItemApplySalesPersonToAllItems(salesperson, toAllItems);
        }
    }

    private void notifyListenerOnTaxCategory(DBTaxCategory taxCategory, boolean toAllItems) {
        if (getListener() != null) {
            getListener().onOrderItemApplyTaxCategoryToAllItems(taxCategory, toAllItems);
        }
    }

    /**
     * A save request from the attributes fragment always closes once saved.
     */
    @Override
    public void onOrderItemSaveRequest(DBOrderItem item) {
        validateOrderItemAndSave(true);
    }

    @Override
    public void onOrderItemDeleteRequest(DBOrderItem item) {
        // Forwards the container's current order item, not the item passed in.
        if (getListener() != null) {
            getListener().onOrderItemDeleteRequest(getOrderItem());
        }
    }

    @Override
    public void onSearchProductInOtherLocations(String searchTerm) {
        if (getListener() != null) {
            getListener().onSearchProductInOtherLocations(searchTerm);
        }
    }

    @Override
    public void onEditAppointmentDone(DBCustomer customer) {
        if (getListener() != null) {
            getListener().onEditAppointmentDone(customer);
        }
    }

    /**
     * Unlike the save request above, the caller decides whether a successful save closes the
     * container.
     */
    @Override
    public void onSaveButtonClicked(MenuItemAttributesContainer containerFragment, boolean shouldClose) {
        validateOrderItemAndSave(shouldClose);
    }
    // These methods should not be executed for product attributes dialogue
    @Override
    public void onViewRecipeButtonClicked(MenuItemAttributesContainer containerFragment, String recipeKey) { }
    @Override
    public void onDuplicateButtonClicked(MenuItemAttributesContainer containerFragment) { }
    @Override
    public void onVoidButtonClicked(MenuItemAttributesContainer containerFragment) { }
    @Override
    public void onDeleteButtonClicked(MenuItemAttributesContainer containerFragment) { }
    @Override
    public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer containerFragment, DBOrderItem itemToDuplicate, DBOrderItem itemToVoid) { }
}
