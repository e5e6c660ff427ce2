/*
 * Shows the register's subpages in a ViewPager with a TabLayout above it. Each subpage fragment is
 * created from its class on demand and kept in one ordered list, and a page's index in that list
 * is both its pager position and its tab tag. Tab taps, selectSubPageType and addRegisterSubPage
 * all find pages by exact class and switch the pager by that index. Events from the subpages are
 * passed on to the host's listener. Broadcasts either rebuild everything through
 * resetToInitialState or show and hide the disabled overlay.
 */
package com.velmeren.UI.Modules.Register;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.GiftCard.GiftCardTabContainer;
import com.velmeren.UI.Modules.Register.Subpages.Installments.InstallmentsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment.SubPage;
import com.velmeren.UI.Modules.Register.Subpages.SearchInventory.SearchInventoryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.WalkInRegisterSubpage;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A UI component that shows register subpages in a tabbed structure.
 * The layout for this are "fragment_register_detail.xml" and "item_tab_icon_with_badge.xml"
 */
public class RegisterDetailContainerFragment extends ICFragment implements InventoryFragment.EventListener,
        RegisterCustomersListContainerFragment.EventListener, ProductAttributesContainerFragment.EventListener,
        GiftCardTabContainer.EventListener, OrderTypeContainerFragment.EventListener, WalkInRegisterSubpage.EventListener,
        TipsContainerFragment.EventListener, InstallmentsContainerFragment.EventListener {

    /**
     * Shows the overlay while the "CUSTOMER_EDIT_FRAGMENT_ACTIVE" extra is true and hides it
     * otherwise; observeBroadcasts registers it for "MODAL_BACKGROUND_STATE_CHANGE_REQUESTED".
     */
    private final BroadcastReceiver mCustomerEditStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean active = (Boolean) intent.getSerializableExtra("CUSTOMER_EDIT_FRAGMENT_ACTIVE");
            // The overlay field is set only in onCreateView and may be null if the layout has no
            // such view, so the receiver checks before touching it.
            if (mDisabledBackground != null) {
                mDisabledBackground.setVisibility(active ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * View references bound in onCreateView; most methods below assume they are set.
     */
    private TabLayout mSectionTabLayout;
    private ViewPager mViewPager;
    private FrameLayout mDisabledBackground;

    /**
     * Order shared with every subpage; setOrder pushes it to existing pages, and selectSubPageType
     * hands it to each page again whenever that page is selected.
     */
    private DBOrder mOrder;
    /**
     * Class of the page to come back to after the attributes page closes or the tabs are rebuilt;
     * saveLastSelectedPage writes it only for SubPage entries that are available.
     */
    private Class<? extends RegisterSubPageFragment> mLastSelectedPageClass;

    /**
     * Pages are only ever appended here (addPageToContainer), so an index stays valid for the
     * fragment's life and can be used as pager position and tab tag.
     */
    private ArrayList<RegisterSubPageFragment> mSubPages = new ArrayList<>();
    public List<RegisterSubPageFragment> getSubPages(){
        return mSubPages;
    }
    public DBOrder getOrder() {
        return mOrder;
    }
    public void setOrder(DBOrder order) {
        mOrder = order;
        // Pages added later get the order when selectSubPageType selects them.
        for (RegisterSubPageFragment fragment : getSubPages()) {
            fragment.setOrder(order);
        }
    }

    /**
     * Registered for user permission changes and DBCompany data changes, either of which can
     * change which subpages are available, so the whole container is rebuilt.
     */
    private BroadcastReceiver mSubpageListDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetToInitialState();
        }
    };

    /**
     * Callbacks the hosting screen must implement; most subpage events are forwarded here
     * unchanged.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOrderItemCreated(DBCustomer customer, DBOrderItem item);
        void onProductServiceSelected(DBProductService product, DBEmployee provider, DBCustomer customer, boolean isNew, boolean showDetailsForOrderItem, boolean discardOrderItemDetails);
        void onCustomerSelected(DBCustomer customer);
        void onCustomerDeselected();
        void onOrderChanged();
        void onOrderItemAttributesChanged(DBOrderItem item);
        void onSubPageSelected(RegisterSubPageFragment subPage);
        void onOrderItemDeleteRequest(DBOrderItem orderItem);
        void onOrderItemApplySalesPersonToAllItems(DBEmployee employee, boolean shouldAlwaysOverrideSalesPerson);
        void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory taxCategory, boolean shouldAlwaysSetTaxCategory);
        void onEditAppointmentDone(DBCustomer customer);
        void onSubPageClosed();
        void onGiftCardCashOut(String cardCode, double balance);
    }

    @Override
    public RegisterDetailContainerFragment.EventListener getListener() {
        // The cast throws ClassCastException if the host set a listener of the base type only.
        return (RegisterDetailContainerFragment.EventListener)super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_detail, container, false);
        mSectionTabLayout = (TabLayout)view.findViewById(R.id.sectionTabLayout);
        mViewPager = (ViewPager)view.findViewById(R.id.pager);

        // Tapping the overlay does not dismiss anything here; it only broadcasts
        // "DISABLED_BACKGROUND_PRESSED" for other code to handle.
        mDisabledBackground = (FrameLayout) view.findViewById(R.id.disabled_background);
        if (mDisabledBackground != null) {
            mDisabledBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("DISABLED_BACKGROUND_PRESSED");
                    BroadcastManager.sendBroadcast(intent);
                }
            });
        }

        // Make sure the page changes when a tab is selected
        mSectionTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tab built by updateSegmentForPage has a custom view, so a tab without one
                // is not a subpage tab.
                if (tab.getCustomView() == null) {
                    return;
                }
                // The tag holds the subpage's list index; a tab without a tag gets -1 and is
                // ignored.
                int section = tab.getTag() == null ? -1 : (int)tab.getTag();
                int currentPage = mViewPager.getCurrentItem();
                // Returning when the pager already shows this page stops didAppear and selected
                // from running twice for the same page.
                if (section == -1 || currentPage == section) {
                    return;
                }

                hideKeyboard();

                // The jump is not animated, so in-between pages are not scrolled through.
                mViewPager.setCurrentItem(section, false);
                RegisterSubPageFragment currentPageFragment = getSubPages().get(section);
                // Order matters: the attributes page is told to close before the new page is
                // recorded as the last selection and gets its lifecycle calls.
                notifyAttributesSubFragmentClosed(currentPageFragment);
                saveLastSelectedPage(currentPageFragment.getClass());
                currentPageFragment.didAppear();
                currentPageFragment.selected();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // selectSubPageType can clear the custom view's selected state without changing
                // the TabLayout selection, so a reselect marks it selected again. The
                // onTabSelected call that follows returns early when the pager already shows this
                // page.
                if (tab.getCustomView() != null) {
                    tab.getCustomView().setSelected(true);
                }
                onTabSelected(tab);
            }
        });

        // The adapter must be set before setupSubpages, because addPageToContainer calls
        // notifyDataSetChanged on it.
        PagerAdapter adapter = new PageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);

        // setupSubpages selects each page it adds in turn, so selectHomePage must come after it to
        // leave the home page showing, without notifying the listener.
        setupSubpages();
        selectHomePage();

        return view;
    }

    @Override
    protected void observeBroadcasts(boolean observe){
        // One receiver covers permission changes and company data changes, since both lead to the
        // same full reset.
        IntentActionsGroup actions = new IntentActionsGroup();
        actions.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        actions.addActions(SyncableEntity.getDataDidChangeEventName(DBCompany.class));
        BroadcastManager.observeBroadcasts(observe, mSubpageListDidChangeReceiver, actions.toArray());
        BroadcastManager.observeBroadcasts(observe, mCustomerEditStateChangedReceiver, "MODAL_BACKGROUND_STATE_CHANGE_REQUESTED");
    }

    /**
     * Pass order item to product attributes sub page to load product attributes for an order item
     * @param orderItem item
     */
    public void showDetailsForOrderItem(DBOrderItem orderItem){
        // Finding or creating the attributes page also selects it and notifies the listener, so a
        // call always switches to that page unless it returns null.
        ProductAttributesContainerFragment fragment = getProductAttributesFragmentIfAllowed(orderItem);
        if (fragment == null) return;

        fragment.setOrderItem(orderItem);
    }

    public void requestSignWaiver(DBOrderItem orderItem, boolean isInitializedFromCart) {
        ProductAttributesContainerFragment fragment = getProductAttributesFragmentIfAllowed(orderItem);
        if (fragment == null) return;

        fragment.requestSignWaiver(orderItem, isInitializedFromCart);
    }

    /**
     * Returns null when the item's source does not allow detail changes or the page cannot be
     * created; otherwise it returns the attributes page already selected.
     */
    private ProductAttributesContainerFragment getProductAttributesFragmentIfAllowed(DBOrderItem orderItem) {
        if (!DBOrderItem.ItemSource.fromValue(orderItem.itemSource).allowToChangeItemDetails()) {
            return null;
        }

        int subpageIndex = addRegisterSubPage(ProductAttributesContainerFragment.class);
        if (subpageIndex == -1) {
            return null;
        }

        return (ProductAttributesContainerFragment)getSubPages().get(subpageIndex);
    }

    /**
     * Saves only when the attributes page is showing with an item, the "AUTO_SAVE_ITEM_CHANGES"
     * setting is on, the item is eligible and its order is not a refund; in any other case nothing
     * happens.
     */
    public void saveAndCloseItemIfNeeded() {
        RegisterSubPageFragment currentPage = getCurrentSubPage();
        if (!(currentPage instanceof ProductAttributesContainerFragment)) {
            return;
        }

        ProductAttributesContainerFragment productAttributesFragment = (ProductAttributesContainerFragment)currentPage;

        DBOrderItem orderItem = productAttributesFragment.getOrderItem();
        if (orderItem == null) {
            return;
        }

        if (Settings.getBool("AUTO_SAVE_ITEM_CHANGES") && orderItem.isEligibleForAutoSave()) {
            DBOrder order = orderItem.getOrder();
            if (order != null && order.isRefund()) {
                return;
            }
            productAttributesFragment.onSaveButtonClicked(null, true);
        }
    }

    public void searchInOtherStores(String sku) {
        // Adds or reuses the search page and selects it, notifying the listener, before the query
        // is set.
        int subPageIndex = addRegisterSubPage(SearchInventoryContainerFragment.class);
        if (subPageIndex == -1) {
            return;
        }

        SearchInventoryContainerFragment searchSubpage = (SearchInventoryContainerFragment) getSubPages().get(subPageIndex);
        searchSubpage.setSearchQuery(sku);
    }

    /**
     * Reset fragment state to initial values so that it
     * again looks as if it's being created for the first time
     */
    public void resetToInitialState() {
        // With no view, the pager and tabs were never built, so there is nothing to reset.
        if (getView() == null) return;

        LogManager.performanceLog("RDC.resetToInitialState START");

        if (DeviceManager.getCfdManager() != null) {
            DeviceManager.getCfdManager().clear();
        }

        LogManager.performanceLog("RDC.resetToInitialState after cfdManager.clear()");

        List<RegisterSubPageFragment> subPages = getSubPages();
        LogManager.performanceLog("RDC.resetToInitialState subpages loop START (count=%d)", subPages.size());
        // Each page clears its own state before pages and tabs are rebuilt around it.
        for (RegisterSubPageFragment subPageFragment : subPages) {
            String pageName = subPageFragment.getClass().getSimpleName();
            LogManager.performanceLog("RDC.resetToInitialState subpage %s START", pageName);
            subPageFragment.resetToInitialState();
            LogManager.performanceLog("RDC.resetToInitialState subpage %s END", pageName);
        }
        LogManager.performanceLog("RDC.resetToInitialState subpages loop END");

        // Existing pages are reused by class, so only newly available subpages are created. The
        // tabs are then rebuilt, the home page is selected and the customer filter is applied
        // again.
        setupSubpages();

        LogManager.performanceLog("RDC.resetToInitialState after setupSubpages()");

        resetSubPagesToHome();

        LogManager.performanceLog("RDC.resetToInitialState after resetSubPagesToHome()");

        selectHomePage();

        LogManager.performanceLog("RDC.resetToInitialState after selectHomePage()");

        setupAllowedCustomers();

        LogManager.performanceLog("RDC.resetToInitialState END (after setupAllowedCustomers)");
    }

    /**
     * Reset the customers subpage and return to the home page if it is currently shown
     */
    public void resetCustomersSubpage() {
        // Does nothing if the customers page was never created.
        RegisterSubPageFragment fragment = getSubpageWithClass(RegisterCustomersListContainerFragment.class);
        if (fragment == null) return;

        fragment.resetToInitialState();

        // Rebuilding the tabs only when the customers page is on screen moves the user back to the
        // last remembered page without disturbing other pages.
        if (getCurrentSubPage().getClass() == RegisterCustomersListContainerFragment.class) {
            resetSubPagesToHome();
        }
    }


    /**
     * Which class is home comes from SubPage.getAvailableHomePage(); the listener is not notified.
     */
    public void selectHomePage() {
        Class<? extends RegisterSubPageFragment> homePageClass = RegisterSubPageFragment.SubPage.getAvailableHomePage().subPageClass;
        selectSubPageType(homePageClass, false);
    }

    /**
     * Linear scan by exact class: a subclass does not match its parent. The counter starts at -1
     * and is raised before each compare, so the first page is index 0. A null class finds nothing
     * and gives -1.
     */
    public int getSubPageIndexWithClass(Class<? extends RegisterSubPageFragment> pageClass) {
        int index = -1;
        for (RegisterSubPageFragment subPage : getSubPages()) {
            index += 1;
            if (subPage.getClass() == pageClass) {
                return index;
            }
        }
        return -1;
    }

    private RegisterSubPageFragment getSubpageWithClass(Class<? extends RegisterSubPageFragment> pageClass) {
        int subpageIndex = getSubPageIndexWithClass(pageClass);
        if (subpageIndex == -1) {
            return null;
        } else {
            return getSubPages().get(subpageIndex);
        }
    }

    /**
     * Switches the pager to the page of the given class and returns quietly if none exists. Pages
     * with a zero title resource have no tab, so the previous tab only loses its selected look;
     * that branch returns without switching if the selected tab has no custom view. Titled pages
     * select their tab by tag, which may run onTabSelected and call didAppear and selected before
     * the calls below.
     */
    public void selectSubPageType(Class<? extends RegisterSubPageFragment> pageClass, boolean notifyListener) {
        int index = getSubPageIndexWithClass(pageClass);
        if (index == -1) {
            return;
        }

        RegisterSubPageFragment newPage = getSubPages().get(index);
        RegisterSubPageFragment currentPage = getCurrentSubPage();

        if (newPage.getTitleResId() == 0) {
            // Deselect previous selected tab
            int previousIndex = mSectionTabLayout.getSelectedTabPosition();
            if (previousIndex == -1) {
                // No selected tab
            } else {
                TabLayout.Tab tab = mSectionTabLayout.getTabAt(previousIndex);
                if (tab == null || tab.getCustomView() == null) {
                    return;
                }
                tab.getCustomView().setSelected(false);
            }
        } else {
            for (int i = 0; i < mSectionTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = mSectionTabLayout.getTabAt(i);
                if (tab != null && tab.getCustomView() != null
                        && tab.getTag() != null && tab.getTag().equals(index)) {
                    tab.select();
                }
            }
        }

        mViewPager.setCurrentItem(index, false);
        // The order and this container as listener are handed over on each selection, so pages
        // created before setOrder still get the current order.
        newPage.setOrder(this.getOrder());
        newPage.setListener(this);

        // currentPage was read before the pager moved: showing the same page again calls
        // selected(), while moving to a different page calls activated().
        if (currentPage != null && currentPage.equals(newPage)) {
            newPage.selected();
        } else {
            newPage.activated();
        }

        // Switching to any page except an attributes page tells the attributes page to close.
        notifyAttributesSubFragmentClosed(newPage);

        if (notifyListener && getListener() != null) {
            getListener().onSubPageSelected(newPage);
        }
    }

    public void selectSubPageType(Class<? extends RegisterSubPageFragment> pageClass) {
        selectSubPageType(pageClass, true);
    }

    public void setupAllowedCustomers() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }
        // Does nothing without an order or before the customers page exists.
        RegisterCustomersListContainerFragment subPage = (RegisterCustomersListContainerFragment)getSubpageWithClass(RegisterCustomersListContainerFragment.class);
        if (subPage != null) {
            subPage.setupAllowedCustomers(order);
        }
    }

    private void notifyAttributesSubFragmentClosed(RegisterSubPageFragment fragment) {
        // instanceof also matches subclasses, so no attributes-type page triggers the close
        // broadcast when selected.
        if (fragment instanceof BaseAttributesContainerFragment) return;

        //Notify Attributes module that another sub fragment is opened now
        Intent intent = new Intent("PRODUCT_ATTRIBUTES_CLOSE");
        BroadcastManager.sendBroadcast(intent);
    }

    /**
     * Selects the customers page, notifying the listener, and then opens the customer's packages
     * tab on it; nothing happens if the page was never created.
     */
    public void openCustomerPackagesTab(DBCustomer customer) {
        int subPageFragmentIndex = getSubPageIndexWithClass(RegisterCustomersListContainerFragment.class);
        if (subPageFragmentIndex >= 0) {
            RegisterSubPageFragment subPageFragment = getSubPages().get(subPageFragmentIndex);
            if (subPageFragment instanceof RegisterCustomersListContainerFragment) {
                selectSubPageType(RegisterCustomersListContainerFragment.class);
                RegisterCustomersListContainerFragment registerCustomerFragment = (RegisterCustomersListContainerFragment)subPageFragment;
                registerCustomerFragment.openCustomerPackagesTab(customer);
            }
        }
    }

    /**
     * Classes with no SubPage entry, or whose entry is not available, leave the stored value
     * unchanged.
     */
    private void saveLastSelectedPage(Class<? extends RegisterSubPageFragment> subpageClass) {
        SubPage subPage = SubPage.getSubPageForClass(subpageClass);
        if (subPage != null && subPage.isAvailable()) {
            mLastSelectedPageClass = subpageClass;
        }
    }

    /**
     * Falls back to the default home page when the remembered page is missing, unknown or no
     * longer available; for example, after a permission change removes a remembered page, the
     * default home is selected. Selection does not notify the listener.
     */
    private void restoreLastSelectedPage() {
        RegisterSubPageFragment lastSubPage = getSubpageWithClass(mLastSelectedPageClass);
        SubPage subPage = SubPage.getSubPageForClass(mLastSelectedPageClass);
        if (lastSubPage == null || subPage == null || !subPage.isAvailable()) {
            saveLastSelectedPage(SubPage.getDefaultHomePage().subPageClass);
        }

        // The fallback itself can be rejected by saveLastSelectedPage, so the stored class is
        // checked again before selecting.
        if (getSubPageIndexWithClass(mLastSelectedPageClass) == -1) {
            return;
        }

        selectSubPageType(mLastSelectedPageClass, false);
    }

    /**
     * Adds or reuses one page per available SubPage without notifying the listener; each add also
     * selects that page, so the last one is showing until the caller selects another.
     */
    public void setupSubpages() {
        for (SubPage subPage : SubPage.getAllAvailable()) {
            addRegisterSubPage(subPage.subPageClass, false);
        }
    }

    /**
     * Removes every tab and builds a new one for each available subpage that already has a
     * fragment, in getAllAvailable order, so pages added on demand outside that list lose their
     * tab. The remembered page is then selected again.
     */
    public void resetSubPagesToHome() {
        if (mSectionTabLayout == null) return;

        LogManager.performanceLog("resetSubPagesToHome START (tabCount=%d)", mSectionTabLayout.getTabCount());
        mSectionTabLayout.removeAllTabs();

        LogManager.performanceLog("resetSubPagesToHome after removeAllTabs");

        for (SubPage subPage : SubPage.getAllAvailable()) {
            RegisterSubPageFragment subPageFragment = getSubpageWithClass(subPage.subPageClass);
            if (subPageFragment == null) continue;

            updateSegmentForPage(subPageFragment);
        }

        LogManager.performanceLog("resetSubPagesToHome after updateSegmentForPage loop");

        saveLastSelectedPage(mLastSelectedPageClass);
        restoreLastSelectedPage();

        LogManager.performanceLog("resetSubPagesToHome END");
    }

    /**
     * An existing page gets its tab refreshed and is selected, and its index is returned.
     * Otherwise the class is instantiated, so it needs a public no-argument constructor; any
     * failure is logged and gives -1. A new page is appended, so its index is the last one.
     */
    public int addRegisterSubPage(Class<? extends RegisterSubPageFragment> pageClass, boolean notifyListener) {
        int index = getSubPageIndexWithClass(pageClass);
        if (index != -1) {
            RegisterSubPageFragment subPageFragment = getSubPages().get(index);
            updateSegmentForPage(subPageFragment);
            selectSubPageType(pageClass, notifyListener);
            return index;
        }

        // This check runs after the lookup, which gives -1 for null, so a null class ends up here.
        if (pageClass == null) {
            LogManager.log("Invalid Register subpage requested!");
            return -1;
        }

        RegisterSubPageFragment newPage;
        try {
            newPage = pageClass.newInstance();
        } catch (Exception e) {
            LogManager.log(e);
            return -1;
        }

        addPageToContainer(newPage);
        updateSegmentForPage(newPage);
        selectSubPageType(pageClass, notifyListener);
        return getSubPages().size() - 1;
    }

    /**
     * Same as the two-argument form, but always notifies the listener of the selection.
     */
    public int addRegisterSubPage(Class<? extends RegisterSubPageFragment> pageClass) {
        return addRegisterSubPage(pageClass, true);
    }

    /**
     * Creates or refreshes the tab for a page, if an activity is present and the page has a title.
     * When there are more tabs than available SubPage entries, the first extra tab is the one to
     * reuse. For example, with 4 available entries and a fifth tab showing the search page,
     * opening the attributes page gives tab 4 its tag and title, so only one extra tab shows at a
     * time.
     */
    private void updateSegmentForPage(RegisterSubPageFragment newPage) {
        Activity activity = getActivity();
        if (activity == null) return;

        if (newPage.getTitleResId() == 0) {
            return;
        }

        TabLayout.Tab newTab = null;
        int defaultPagesCount = SubPage.getAllAvailable().size();
        if (mSectionTabLayout.getTabCount() > defaultPagesCount) {
            newTab = mSectionTabLayout.getTabAt(defaultPagesCount);
        }

        int index = getSubPageIndexWithClass(newPage.getClass());

        for (int i = 0; i < mSectionTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mSectionTabLayout.getTabAt(i);
            if (tab == null) continue;

            Object tabTag = tab.getTag();
            // A tab already tagged with this page's index wins over the extra-slot tab, so
            // refreshing a page never takes over another page's tab.
            if (Objects.equals(tabTag, index)) {
                newTab = tab;
                break;
            }
        }

        if (newTab == null) {
            newTab = mSectionTabLayout.newTab();
            newTab.setCustomView(R.layout.item_tab_icon_with_badge);
            newTab.setTag(index);
            mSectionTabLayout.addTab(newTab);
        }

        // The tag is set again because a reused extra-slot tab still carries the previous page's
        // index.
        newTab.setTag(index);
        newTab.setText(newPage.getTitleResId());
        updateTabBadge(newTab, newPage.getBadgesCount());
    }

    /**
     * Hides the badge at zero and shakes it only when the count rises over the value stored in the
     * badge's view tag. For example, 2 to 3 shakes, while 3 to 1 or 0 to 0 does not. The new count
     * is stored for the next compare.
     */
    private void updateTabBadge(TabLayout.Tab tab, int badges) {
        if (tab.getCustomView() != null) {
            TextView badge = (TextView) tab.getCustomView().findViewById(R.id.badge1);
            if (badge != null) {
                badge.setVisibility(badges == 0 ? View.GONE : View.VISIBLE);
                int badgesBefore = 0;
                Object badgesBeforeTag = badge.getTag();
                if (badgesBeforeTag != null) {
                    badgesBefore = (int)badgesBeforeTag;
                }

                if (badges > badgesBefore){
                    badge.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
                }

                badge.setText(String.valueOf(badges));
                badge.setTag(badges);
            }
        }
    }

    public RegisterSubPageFragment getCurrentSubPage() {
        // The pager position indexes the page list directly, which holds because pages are only
        // appended.
        return getSubPages().get(mViewPager.getCurrentItem());
    }

    private void addPageToContainer(RegisterSubPageFragment newPage) {
        getSubPages().add(newPage);

        mViewPager.getAdapter().notifyDataSetChanged();
        // Keep all pages and their children alive in memory
        mViewPager.setOffscreenPageLimit(getSubPages().size());
    }

    @Override
    public void onCustomerDetailsRequested(DBCustomer customer) {
        // No customer subpage is preselected.
        onCustomerDetailsRequested(customer, null);
    }

    public void onCustomerDetailsRequested(DBCustomer customer, CustomerDetailFragment.Subpage customerSubpageToSelect) {
        // Selecting first notifies the listener; the details are then shown on the page that is
        // now visible.
        selectSubPageType(RegisterCustomersListContainerFragment.class);
        RegisterCustomersListContainerFragment customerFragment = (RegisterCustomersListContainerFragment)getSubpageWithClass(RegisterCustomersListContainerFragment.class);
        if (customerFragment != null) {
            customerFragment.showCustomerDetails(customer, customerSubpageToSelect);
        }
    }

    @Override
    public void onCustomerSelected(DBCustomer customer) {
        if (getListener() != null) {
            getListener().onCustomerSelected(customer);
        }
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem item) {
        if (getListener() != null) {
            getListener().onOrderItemCreated(customer, item);
        }
    }

    @Override
    public void onCustomerDeselected() {
        if (getListener() != null) {
            getListener().onCustomerDeselected();
        }
    }

    @Override
    public void onProductServiceSelected(DBProductService product, DBEmployee provider, DBCustomer customer, boolean showDetailsForOrderItem) {
        if (getListener() != null) {
            getListener().onProductServiceSelected(product, provider, customer, false, showDetailsForOrderItem, true);
        }
    }

    @Override
    public void onProductServiceSelected(DBProductService product, boolean showDetailsForOrderItem) {
        // No provider or customer goes with this selection.
        onProductServiceSelected(product, null, null, showDetailsForOrderItem);
    }

    @Override
    public void onTipsDataDidChange() {
        if (getListener() != null) {
            getListener().onOrderChanged();
        }
    }

    @Override
    public void onInstallmentsDataDidChange() {
        if (getListener() != null) {
            getListener().onOrderChanged();
        }
    }

    @Override
    public void onGiftCardCashOut(String cardCode, double balance) {
        if (getListener() != null) {
            getListener().onGiftCardCashOut(cardCode, balance);
        }
    }

    /**
     * Pages without a title have no tab, so their badge counts are dropped here.
     */
    @Override
    public void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int badgeCount) {
        int index = getSubPageIndexWithClass(subPageFragment.getClass());
        if (index != -1) {
            TabLayout.Tab tab = getTabByPageIndex(index);
            if (tab != null) {
                updateTabBadge(tab, badgeCount);
            }
        }
    }

    /**
     * Finds the tab by the page index held in its tag, not by its position in the TabLayout.
     */
    private TabLayout.Tab getTabByPageIndex(int pageIndex) {
        for (int i = 0; i < mSectionTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mSectionTabLayout.getTabAt(i);
            if (tab == null || tab.getCustomView() == null) continue;

            Object tabTag = tab.getTag();
            if (Objects.equals(tabTag, pageIndex)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * The listener hears first. Closing the attributes page goes back to the remembered page;
     * closing any other page rebuilds the tabs, which restores the remembered page as well.
     */
    @Override
    public void onSubPageClosed(RegisterSubPageFragment subPageFragment) {
        if (getListener() != null) {
            getListener().onSubPageClosed();
        }
        if (subPageFragment.getClass() == ProductAttributesContainerFragment.class) {
            restoreLastSelectedPage();
        } else {
            resetSubPagesToHome();
        }
    }

    @Override
    public void onOrderItemAttributesChanged(DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemAttributesChanged(orderItem);
        }
    }

    @Override
    public void onOrderItemDeleteRequest(DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemDeleteRequest(orderItem);
        }
    }

    @Override
    public void onOrderItemApplySalesPersonToAllItems(DBEmployee employee, boolean shouldAlwaysOverrideSalesPerson) {
        if (getListener() != null) {
            getListener().onOrderItemApplySalesPersonToAllItems(employee, shouldAlwaysOverrideSalesPerson);
        }
    }

    @Override
    public void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory taxCategory, boolean shouldAlwaysSetTaxCategory) {
        if (getListener() != null) {
            getListener().onOrderItemApplyTaxCategoryToAllItems(taxCategory, shouldAlwaysSetTaxCategory);
        }
    }

    @Override
    public void onEditAppointmentDone(DBCustomer customer) {
        if (getListener() != null) {
            getListener().onEditAppointmentDone(customer);
        }
    }

    @Override
    public void onSearchProductInOtherLocations(String query) {
        searchInOtherStores(query);
    }

    @Override
    public void onOrderShippingDidChange(DBOrder order) {
        if (getListener() != null) {
            getListener().onOrderChanged();
        }
    }

    /**
     * Returns the fragments already kept in the page list instead of creating new ones, and its
     * count follows that list.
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
            // Returning null means the adapter puts no fragment states into the saved state.
            return null;
        }
    }

    /**
     * Every page gets didAppear, not only the one being shown.
     */
    public void didAppear() {
        for (RegisterSubPageFragment subPage : getSubPages()) {
            subPage.didAppear();
        }
    }
}
