/*
 * Shows one customer's profile: a header with name, contact info, avatar, tags, parent link and
 * sync controls, above a tab strip and pager of sub-page fragments. It also routes actions from
 * the customer menu, the sub-pages and several dialogs to sync tasks, payment-device tokenization,
 * bonus tasks and module-activation broadcasts. setCustomer stores the customer and pushes it to
 * every sub-page. It then either just redraws, when the mobileId is unchanged, or resets to the
 * Info tab. invalidateViewAndSelectInitialTab redraws the header, rebuilds the tabs from
 * form-field settings and company flags, and then selects the pending tab. The sub-page list is
 * built once, in Subpage declaration order, and PageAdapter finds each tab's page by its Subpage
 * tag ordinal, so the two orders must stay aligned.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomIcon;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerCustomIcon;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.CustomIconHelper;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.PrepaidAccountHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.CustomerSyncManager;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.AppointmentStatisticsGetTask;
import com.velmeren.Syncronization.Specific.Astro.AstroHelper;
import com.velmeren.Syncronization.Specific.CreditCardTokenPutTask;
import com.velmeren.Syncronization.Specific.CustomerBonuses.AddBonusAmountTask;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.Syncronization.Specific.DepositHistoryTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;
import com.velmeren.Syncronization.Specific.SpecialMembershipsSyncTask;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerAppointmentsSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerBoardingSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDiscountsProgressFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerInfoFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerMembershipsSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerNotesFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerOrderItemsFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerPrepaidPackagesSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerReceiptsFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerSpecialOrdersSubFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerSubPageFragment;
import com.velmeren.UI.Modules.Customers.Edit.CustomIconsEditDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditDialog;
import com.velmeren.UI.Modules.Customers.Memberships.MembershipEditDialog;
import com.velmeren.UI.Modules.Customers.Memberships.MembershipEditFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNoteEditFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesListFragment;
import com.velmeren.UI.Modules.Orders.Subpages.RefundDialogHelper;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment;
import com.velmeren.UI.RootPage.Info.InfoWebView.AddCreditCardOnlineDialog;
import com.velmeren.UI.RootPage.Info.InfoWebView.ViewSubscriptionDialog;
import com.velmeren.UI.RootPage.Info.InfoWebView.ViewWaiverDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.FranposCamera;
import com.velmeren.UI.Shared.Controls.ICViewPager;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Scanner.Pet.PetTagScannerDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is itself the listener for the menu popup, notes list, info page, online card
 * dialog, camera, note editor, tag dialog and order dialog, so all of their callbacks arrive as
 * methods below. The inflated view and its child references are kept for the fragment's lifetime
 * and reused when onCreateView runs again.
 */
public class CustomerDetailFragment extends ICFragment implements CustomerMenuPopUpWindow.EventListener, CustomerNotesListFragment.EventListener, CustomerInfoFragment.EventListener, AddCreditCardOnlineDialog.AddCreditCardOnlineCallback, FranposCamera.CameraCallback, CustomerNoteEditFragment.EventListener, CustomIconsEditDialog.EventListener, OrderDetailsDialog.EventListener {
    private ImageTextPlaceholderView mCustomerIcon;
    private TextView mCustomerCreditTextView;
    private TextView mCustomerCreditTitleTextView;
    private ViewGroup mCustomerCreditLayout;
    private TextView mCustomerRewardTextView;
    private ViewGroup mCustomerRewardLayout;
    private ViewGroup mCustomerApptsStatisticLayout;
    private TextView mCustomerApptsStatisticTextView;
    private TextView mCustomerInactiveTextView;
    private TextView mCustomerNameTextView;
    private TextView mCustomerPhoneTextView;
    private FloatingActionButton mMenuButton;
    private Button mParentNameButton;
    private FloatingActionButton mActionFab;
    private TextView mActionFabLabel;
    private TabLayout mTabLayout;
    /**
     * Non-null only while a terminal tokenization is running. requestAddCardOnDevice treats a
     * non-null value as "busy" and returns without starting a second operation; the device
     * listener resets it to null when the operation completes.
     */
    private ProgressDialog mCardTokenizationDialog;
    /**
     * May be null before the host assigns a customer; most actions below return early in that
     * case, and invalidateView hides the whole view.
     */
    private DBCustomer mCustomer;
    /**
     * Set as a side effect of invalidateView from customer.getParentCustomer(); null for a root
     * contact. The parent-name button navigates to whatever value the last redraw stored here.
     */
    private DBCustomer mParentCustomer;
    /**
     * At most one statistics request is tracked: requestAppointmentStatistic stops and replaces
     * any earlier one, and the completion callback clears it.
     */
    private AppointmentStatisticsGetTask mAppointmentStatisticsGetTask = null;
    /**
     * Filled once in onCreate in the same order as the Subpage enum; PageAdapter indexes it by
     * Subpage ordinal, not by tab position.
     */
    private List<CustomerSubPageFragment> mSubPages = new ArrayList<>();
    private ICViewPager mViewPager;
    private Button mReloadButton;
    /**
     * Cached so onCreateView inflates the layout only once per fragment instance and later calls
     * return the same view after a redraw.
     */
    private View mView;
    /**
     * When true, updateTabsSettings sets the tab strip to GONE, but the tabs and pages are still
     * built.
     */
    private boolean mHideSubPagesTabs = false;
    private TextView mPetTagRegisteredTextView;
    private TextView mSharedCompanyNameTextView;
    /**
     * Label text like "shared from <company>" computed by setSharedCompanyNameIfNeeded; null when
     * the customer belongs to the current company.
     */
    private String mSharedCompanyName;
    /**
     * Created in onCreate and used for both profile editing and the cell-phone prompt from the
     * prepaid account flow.
     */
    private CustomerEditFormHelper mEditFormHelper;
    private HouseAccountFragment.FormMode mHouseAccountMode;
    private HouseAccountFragment.FormMode mPreviousHouseAccountMode;
    private View mSaveCustomerView;
    private ProgressBar mSaveCustomerProgressBar;
    private TextView mCustomIconsEditButton;
    private LinearLayout mCustomIconsLayout;
    private FranposCamera mFranposCamera;
    /**
     * Held so a refund request from the order dialog can dismiss the history popup first; reset to
     * null once dismissed.
     */
    private DepositHistoryPopupFragment mDepositHistoryPopup;

    /**
     * Broadcast action shared by the order download task started in onDepositHistoryItemSelected
     * and mDepositOrderDownloadedReceiver, which waits for it.
     */
    public static final String DEPOSIT_ORDER_DOWNLOADED = "DEPOSIT_ORDER_DOWNLOADED";

    /**
     * Tab waiting to be selected. selectInitialTab consumes it (sets null) only once the matching
     * tab exists and the fragment is resumed; until then it stays pending.
     */
    private Subpage mSubpageToSelect = null;

    public CustomerDetailFragment() {
    }

    /**
     * Forwards navigation requests from the sub-pages to the host; nothing happens when no
     * listener is attached.
     */
    @Override
    public void onNavigateToCustomer(DBCustomer customer) {
        EventListener listener = getListener();
        if (listener != null) {
            listener.onNavigateToCustomer(customer);
        }
    }

    public List<CustomerSubPageFragment> getSubPages() {
        return mSubPages;
    }

    public Subpage getSubpageToSelect() {
        return mSubpageToSelect;
    }

    public void setSubpageToSelect(Subpage subpage) {
        mSubpageToSelect = subpage;
    }

    /**
     * Because updateTabsSettings also rebuilds all tabs and the pager adapter, toggling this
     * resets the pager to a fresh adapter.
     */
    public void hideSubPagesTabs(boolean hide) {
        mHideSubPagesTabs = hide;
        updateTabsSettings();
    }

    /**
     * Rebuilds the tab strip and pager for the current customer. Each tab's visibility flag is
     * derived from form-field settings, the app configuration, the company flags and whether the
     * customer is a child contact. The tabs are then re-added in Subpage order. It does nothing
     * until the view exists and a customer is set.
     */
    private void updateTabsSettings() {
        if (mTabLayout == null) {
            return;
        }

        final DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        mTabLayout.setVisibility(mHideSubPagesTabs ? View.GONE : View.VISIBLE);

        DBCompany company = DBCompany.currentCompany();

        // A customer with a parent is a sub-contact; Receipts, Orders, Special Orders, Packages
        // and Discount Progress are shown only for root contacts.
        boolean isParentCustomer = !customer.hasParent();

        // A missing settings row hides its tab, since each show flag below requires a non-null row
        // with show set. Only the labels fall back to default strings.
        DBFormFieldSettings notesSettingsSubpage = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Notes, 0);
        DBFormFieldSettings appointmentsSettingsSubpage = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Appointments, 0);
        DBFormFieldSettings receiptsSettingsSubpage = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Receipts, 0);

        boolean showNotesSubpage = notesSettingsSubpage != null && notesSettingsSubpage.show;
        boolean showReceiptsSubpage = isParentCustomer && receiptsSettingsSubpage != null && receiptsSettingsSubpage.show;
        // Orders tab visibility follows Receipts exactly; both come from the Receipts settings
        // row.
        boolean showOrderItemsSubpage = showReceiptsSubpage;
        boolean showBookingAppointmentSubpage = appointmentsSettingsSubpage != null && appointmentsSettingsSubpage.show;
        // The &= pattern only narrows a flag. Once false (for example, not the Register app
        // configuration) no later condition can turn it back on.
        showBookingAppointmentSubpage &= Settings.isRegisterAppConfig();
        boolean showBookingBoardingSubpage = true;
        showBookingBoardingSubpage &= Settings.isRegisterAppConfig();
        boolean showMembershipSubpage = false;
        boolean showPrepaidPackagesSubpage = false;
        boolean showSpecialOrdersSubpage = true;
        showSpecialOrdersSubpage &= Settings.isRegisterAppConfig() && isParentCustomer;
        // Shown only when at least one discount has progress tracking enabled, regardless of
        // company.
        boolean showDiscountsProgressSubpage = isParentCustomer && !DBDiscount.getDiscountsWithProgressTrackingEnabled().isEmpty();

        // Without a current company, Membership and Packages stay false while the booking,
        // boarding and special-orders flags keep their settings and app-config values unchanged.
        if (company != null) {
            showBookingAppointmentSubpage &= company.bookingEnabled && company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant;
            showBookingBoardingSubpage &= DBCompany.isBoardingEnabled() && company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant;
            showMembershipSubpage = company.enableMembership;
            showPrepaidPackagesSubpage = isParentCustomer && company.enableKitPrepaidPackage;
            showSpecialOrdersSubpage &= company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant;
        }

        // The adapter is detached before the tabs are removed, and a new one is attached only
        // after every tab is added, so an attached adapter never reports a tab count that is
        // changing underneath the pager.
        mViewPager.setAdapter(null);
        mTabLayout.removeAllTabs();
        // A settings row's name overrides the default localized label; for example, a renamed
        // Receipts field shows its custom name on the tab.
        String receiptsString = receiptsSettingsSubpage == null ? LocalizationManager.getString(R.string.register_receipts) : receiptsSettingsSubpage.name;
        String notesString = notesSettingsSubpage == null ? LocalizationManager.getString(R.string.notes) : notesSettingsSubpage.name;
        String bookingAppointmentsString = appointmentsSettingsSubpage == null ? LocalizationManager.getString(R.string.appointments) : appointmentsSettingsSubpage.name;
        String bookingBoardingString = LocalizationManager.getString(R.string.booking_boarding);

        // Info is always added, and tabs are added in Subpage order. For example, for a
        // sub-contact with only Notes enabled, the tabs are Info and Notes at positions 0 and 1,
        // while their pages sit at list indexes 0 and 3.
        initTab(Subpage.Info, LocalizationManager.getString(R.string.info), true);
        initTab(Subpage.Receipts, receiptsString, showReceiptsSubpage);
        initTab(Subpage.Orders, LocalizationManager.getString(R.string.register_subpage_orders_item), showOrderItemsSubpage);
        initTab(Subpage.Notes, notesString, showNotesSubpage);
        initTab(Subpage.Appointments, bookingAppointmentsString, showBookingAppointmentSubpage);
        initTab(Subpage.Boarding, bookingBoardingString, showBookingBoardingSubpage);
        initTab(Subpage.Membership, LocalizationManager.getString(R.string.memberships), showMembershipSubpage);
        initTab(Subpage.Packages, LocalizationManager.getString(R.string.prepaid_orders), showPrepaidPackagesSubpage);
        initTab(Subpage.DiscountProgress, LocalizationManager.getString(R.string.discounts_progress), showDiscountsProgressSubpage);
        initTab(Subpage.SpecialOrders, LocalizationManager.getString(R.string.app_general_special_orders), showSpecialOrdersSubpage);
        mViewPager.setAdapter(new PageAdapter(getChildFragmentManager()));
    }

    /**
     * Identifies each tab and its page. Declaration order must match the order setupSubPages adds
     * fragments, because PageAdapter uses ordinal() as the list index. iconResId is the glyph
     * string shown on the tab and restored after a warning state.
     */
    public enum Subpage {
        Info(com.velmeren.isskit.R.string.ic_person),
        Receipts(com.velmeren.isskit.R.string.ic_receipt),
        Orders(com.velmeren.isskit.R.string.ic_library_books),
        Notes(com.velmeren.isskit.R.string.ic_description),
        Appointments(com.velmeren.isskit.R.string.ic_event),
        Boarding(com.velmeren.isskit.R.string.ic_event),
        Membership(com.velmeren.isskit.R.string.ic_card_membership),
        Packages(com.velmeren.isskit.R.string.ic_payments),
        DiscountProgress(com.velmeren.isskit.R.string.ic_loyalty),
        SpecialOrders(com.velmeren.isskit.R.string.ic_request_quote);

        final int iconResId;

        Subpage(int resId) {
            this.iconResId = resId;
        }
    }

    /**
     * Pager positions equal tab positions; getItem turns a position into the fragment for that
     * tab's Subpage, so hidden subpages leave gaps in the list that are never requested.
     */
    final class PageAdapter extends FragmentStatePagerAdapter {
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returning null means the pager persists no fragment state; pages always come from the
         * fragments held in mSubPages.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // initTab tags every tab it adds, so these position-based fallbacks are used only if a
            // tab is missing or untagged.
            TabLayout.Tab tab = mTabLayout.getTabAt(position);
            if (tab == null) {
                return getSubPages().get(position);
            }

            Subpage subpage = (Subpage) tab.getTag();
            if (subpage == null) {
                return getSubPages().get(position);
            }

            // Sub pages are stored in Subpage declaration order
            int pageId = subpage.ordinal();
            // Example: with tabs Info and Notes, position 1 carries the Notes tag, whose ordinal
            // is 3, so the fourth list entry, the notes fragment, is returned.
            return getSubPages().get(pageId);
        }

        @Override
        public int getCount() {
            // Only added tabs count, so the number of pages changes with the visibility flags
            // computed in updateTabsSettings.
            return mTabLayout.getTabCount();
        }
    }

    /**
     * Extends the standard tab-to-pager listener so that selecting a tab also toggles the
     * appointment statistics line and swaps the action button. As a nested class it reaches the
     * fragment's private fields through the reference it keeps.
     */
    public static class OnTabChangeListener extends TabLayout.ViewPagerOnTabSelectedListener {
        private final CustomerDetailFragment mCustomerDetailFragment;

        public OnTabChangeListener(ICViewPager viewPager, CustomerDetailFragment customerDetailFragment) {
            super(viewPager);
            mCustomerDetailFragment = customerDetailFragment;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The base listener switches the pager to the selected tab's page before the extra
            // work below.
            super.onTabSelected(tab);

            TabLayout.Tab appointmentsTab = mCustomerDetailFragment.getTabForSubpage(Subpage.Appointments);
            TabLayout.Tab boardingTab = mCustomerDetailFragment.getTabForSubpage(Subpage.Boarding);
            // getTabForSubpage returns null for a hidden tab, and the selected tab is never null
            // here, so a hidden Appointments or Boarding tab never matches.
            boolean showStatisticLayout = tab == appointmentsTab || tab == boardingTab;
            mCustomerDetailFragment.mCustomerApptsStatisticLayout.setVisibility(showStatisticLayout ? View.VISIBLE : View.GONE);

            if (showStatisticLayout) {
                // The boarding tab requests boarding statistics; the appointments tab requests
                // appointment statistics.
                DBBooking.Type bookingType = (tab == boardingTab) ? DBBooking.Type.Boarding : DBBooking.Type.Appointment;
                mCustomerDetailFragment.requestAppointmentStatistic(bookingType);
            }
            mCustomerDetailFragment.setupActionFab(tab);
        }
    }

    @Override
    public EventListener getListener() {
        // The host is expected to implement this class's EventListener; the cast narrows the base
        // listener type.
        return (EventListener) super.getListener();
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    /**
     * Stores the customer and pushes it to every sub-page. If the incoming customer has the same
     * mobileId as the previous one, only the view is redrawn and the current tab stays. Otherwise
     * the Info tab is made pending and the tabs are rebuilt. For example, a reload of customer X
     * after a data-change broadcast keeps the user on Notes, while switching to customer Y returns
     * to Info.
     */
    public void setCustomer(DBCustomer customer) {
        DBCustomer previousCustomer = mCustomer;
        // Both sides must be non-null; a first assignment or clearing to null counts as a new
        // customer.
        boolean isRefreshed = previousCustomer != null && customer != null && previousCustomer.mobileId.equals(customer.mobileId);
        mCustomer = customer;

        for (CustomerSubPageFragment fragment : getSubPages()) {
            fragment.setCustomer(mCustomer);
        }

        // Computed before the redraw so the header shows the shared-company label for the new
        // customer rather than the previous one.
        setSharedCompanyNameIfNeeded(mCustomer);

        if (isRefreshed) {
            invalidateView();
        } else {
            setSubpageToSelect(Subpage.Info);
            // Prepares the action button for the Info tab before the tabs are rebuilt;
            // getTabForSubpage returns the old Info tab if one exists, otherwise null, which hides
            // the button.
            setupActionFab(getTabForSubpage(Subpage.Info));
            invalidateViewAndSelectInitialTab();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sub-pages are created once per fragment instance; at this point the customer may still
        // be null and is pushed later by setCustomer.
        setupSubPages();

        mEditFormHelper = new CustomerEditFormHelper(getNavigationFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a repeat call the cached view is refreshed and returned instead of inflating a second
        // copy.
        if (mView != null) {
            invalidateViewAndSelectInitialTab();
            return mView;
        }

        mView = inflater.inflate(R.layout.fragment_customer_detail, container, false);
        mCustomerCreditLayout = mView.findViewById(R.id.customer_credit_layout);

        mCustomerNameTextView = mView.findViewById(R.id.customer_detail_name);
        mParentNameButton = mView.findViewById(R.id.parent_firstname);
        mCustomerPhoneTextView = mView.findViewById(R.id.customer_phone);
        mPetTagRegisteredTextView = mView.findViewById(R.id.pet_tag_registered);
        mSharedCompanyNameTextView = mView.findViewById(R.id.shared_company_name);
        mCustomerCreditTitleTextView = mView.findViewById(R.id.customer_credit_title);
        mCustomerCreditTextView = mView.findViewById(R.id.customer_credit);
        mCustomerRewardLayout = mView.findViewById(R.id.customer_reward_layout);
        mCustomerRewardTextView = mView.findViewById(R.id.customer_reward);
        mCustomerApptsStatisticLayout = mView.findViewById(R.id.customer_statistic_layout);
        mCustomerApptsStatisticTextView = mView.findViewById(R.id.customer_statistic);

        mCustomerInactiveTextView = mView.findViewById(R.id.inactive_textView);

        mCustomerIcon = mView.findViewById(R.id.customer_detail_icon);
        mMenuButton = mView.findViewById(R.id.more_fab);
        mActionFab = mView.findViewById(R.id.action_fab);
        mActionFabLabel = mView.findViewById(R.id.action_fab_label);
        mReloadButton = mView.findViewById(R.id.reload_button);
        mSaveCustomerView = mView.findViewById(R.id.save_customer_view);
        mSaveCustomerProgressBar = mView.findViewById(R.id.save_customer_progress_bar);

        mCustomIconsLayout = mView.findViewById(R.id.custom_icons_layout);
        mCustomIconsEditButton = mView.findViewById(R.id.custom_icons_edit_button);

        // Reload, save and menu clicks each go through a method that checks the current customer
        // itself.
        mReloadButton.setOnClickListener(v -> reloadCustomer());

        mSaveCustomerView.setOnClickListener(v -> uploadCustomer());

        mMenuButton.setOnClickListener(v -> showCustomerMenu());

        // Tapping the avatar opens the camera when one is available and permission is held.
        // Otherwise it requests permission and sets isCameraOpenRequested, so
        // permissionGrantedReceiver opens the camera after a grant.
        mCustomerIcon.setOnClickListener(v -> {
            if (!FranposCamera.isAvailable(getActivity())) {
                ICAlertDialog.toastMessage(R.string.camera_not_available);
                return;
            }
            if (FranposCamera.hasCameraPermission(getActivity())) {
                mFranposCamera = new FranposCamera(mView.getContext(), CustomerDetailFragment.this, CustomerDetailFragment.this);
                mFranposCamera.show();
            } else {
                FranposCamera.requestCameraPermission(getActivity());
                isCameraOpenRequested = true;
            }
        });

        // Uses mParentCustomer as set by the latest invalidateView; the button is shown only when
        // that value is non-null.
        mParentNameButton.setOnClickListener(v -> {
            EventListener listener = getListener();
            if (listener == null) {
                return;
            }
            listener.onNavigateToCustomer(mParentCustomer);
        });

        mTabLayout = mView.findViewById(R.id.customer_detail_tab_layout);
        mViewPager = mView.findViewById(R.id.pager);
        // Tab selection drives both page switching and the statistics/action-button updates
        // through OnTabChangeListener.
        mTabLayout.addOnTabSelectedListener(new OnTabChangeListener(mViewPager, this));

        // Runs after the tab layout and pager are assigned, because updateTabsSettings returns
        // early while mTabLayout is null.
        invalidateViewAndSelectInitialTab();

        return mView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFranposCamera != null) {
            mFranposCamera.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPhotoTaken(Bitmap bitmap, String uri) {
        DBCustomer customer = getCustomer();
        if (customer == null || uri == null || bitmap == null) {
            return;
        }
        mCustomerIcon.getImageView().setImageUrl(uri, ImageLoadingManager.getImageLoader());
        customer.imageUrl = uri;
        customer.imageData = AssetManager.toBase64(bitmap);
        customer.markAsUpdated();
        customer.saveWithoutRelations();
    }

    /**
     * Downloads the current customer again by id. It refuses with an error toast when
     * anyChangedFamilyMembers(false) reports local changes. The reload button spins until
     * createReloadCustomerCallback stops it.
     */
    private void reloadCustomer() {
        final DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }
        if (customer.anyChangedFamilyMembers(false)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.error_customer_is_updated));
            return;
        }

        // The pivot is the button's centre. It repeats forever, and linear
        // interpolation over 1000 ms gives one constant-speed turn per second. stopAnimation ends
        // it from the callback.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.49f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1000);
        rotate.setInterpolator(new LinearInterpolator());

        mReloadButton.startAnimation(rotate);
        // The callback is built with isSaveMode false, so an error stops the spinner instead of
        // restoring the save button.
        CustomerSyncManager.downloadCustomers(ImmutableList.of(customer.id), createReloadCustomerCallback(customer, false));
    }

    /**
     * For an already synced customer this falls back to a reload. Otherwise the same family-change
     * check applies, the save button is swapped for a progress bar, and an upload runs.
     */
    private void uploadCustomer() {
        final DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }
        if (customer.isSynced()) {
            reloadCustomer();
            return;
        }
        if (customer.anyChangedFamilyMembers(false)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.error_customer_is_updated));
            return;
        }

        // The save button stays hidden until the callback either redraws on success or restores it
        // on error.
        mSaveCustomerView.setVisibility(View.GONE);
        mSaveCustomerProgressBar.setVisibility(View.VISIBLE);

        CustomerSyncManager.uploadCustomers(createReloadCustomerCallback(customer, true));
    }

    /**
     * Shared completion for reload and upload. On success it broadcasts a customer data change
     * first, even if the view is gone. While registered, mModulesRelatedDataDidChangeReceiver
     * hears that broadcast and reloads the customer from the database. isSaveMode chooses which
     * control the error path restores.
     */
    private Callback<Void> createReloadCustomerCallback(DBCustomer customer, boolean isSaveMode) {
        return new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                IntentBuilder.dataDidChange(SyncableEntity.getDataDidChangeEventName(DBCustomer.class), customer.mobileId).broadcast();

                // The view may have been destroyed while the network call ran; UI work is skipped
                // then.
                if (getView() == null) {
                    return;
                }
                invalidateView();
                setSharedCompanyNameIfNeeded(customer);
                mSaveCustomerProgressBar.setVisibility(View.GONE);
                // Also called after a save; it only cancels an animation if the reload button has
                // one.
                stopAnimation();
            }

            @Override
            public void onError(Exception e) {
                if (getView() == null) {
                    return;
                }
                ICAlertDialog.reportException(e);
                if (isSaveMode) {
                    mSaveCustomerView.setVisibility(View.VISIBLE);
                    mSaveCustomerProgressBar.setVisibility(View.GONE);
                } else {
                    stopAnimation();
                }
            }
        };
    }

    /**
     * Cancels the infinite rotation started by reloadCustomer; safe to call when no animation is
     * attached or before the view exists.
     */
    private void stopAnimation() {
        if (mReloadButton != null && mReloadButton.getAnimation() != null) {
            mReloadButton.getAnimation().cancel();
        }
    }

    /**
     * showAsDropDown places the popup below its anchor; the negative y offset of one button height
     * lifts it so it opens level with the button's top.
     */
    private void showCustomerMenu() {
        CustomerMenuPopUpWindow customerMenu = new CustomerMenuPopUpWindow(getActivity(), getCustomer());
        customerMenu.setListener(this);

        customerMenu.showAsDropDown(mMenuButton, 0, -mMenuButton.getHeight());
    }

    /**
     * Adds one fragment per Subpage in declaration order: Info, Receipts, Orders, Notes,
     * Appointments, Boarding, Membership, Packages, DiscountProgress, SpecialOrders. Adding,
     * removing or reordering an entry here requires the same change in the enum, or PageAdapter
     * will return the wrong page.
     */
    private void setupSubPages() {
        CustomerInfoFragment infoFragment = new CustomerInfoFragment();
        infoFragment.setListener(this);
        getSubPages().add(infoFragment);

        getSubPages().add(new CustomerReceiptsFragment());

        getSubPages().add(new CustomerOrderItemsFragment());

        CustomerNotesFragment notesFragment = new CustomerNotesFragment();
        notesFragment.setNotesListener(this);
        notesFragment.setListener(this);
        getSubPages().add(notesFragment);

        getSubPages().add(new CustomerAppointmentsSubFragment());
        getSubPages().add(new CustomerBoardingSubFragment());
        getSubPages().add(new CustomerMembershipsSubFragment());
        getSubPages().add(new CustomerPrepaidPackagesSubFragment());
        getSubPages().add(new CustomerDiscountsProgressFragment());
        getSubPages().add(new CustomerSpecialOrdersSubFragment());

        // In onCreate the customer is normally still null; setCustomer pushes the real customer to
        // every page later.
        for (CustomerSubPageFragment fragment : getSubPages()) {
            fragment.setCustomer(getCustomer());
        }
    }

    /**
     * Shows a warning glyph in the warning color on a tab when shouldShowAlerts is true, and
     * restores the subpage's own glyph and default text color when false. Hidden tabs and tabs
     * without a custom view are left alone.
     */
    protected void invalidateTabForAlertIcon(Subpage subpage, boolean shouldShowAlerts) {
        TabLayout.Tab tab = getTabForSubpage(subpage);
        if (tab == null) {
            return;
        }
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }
        MaterialGlyphView textView = customView.findViewById(R.id.tab_icon);
        textView.setText(shouldShowAlerts ? com.velmeren.isskit.R.string.ic_warning : subpage.iconResId);
        textView.setTextColor(getResources().getColor(shouldShowAlerts ? com.velmeren.isskit.R.color.ic_theme_default_warning_color : com.velmeren.isskit.R.color.ic_theme_default_text_color));
    }

    /**
     * Adds a tab with the shared custom layout, glyph and label, tagged with its Subpage; does
     * nothing when shouldAddTab is false.
     */
    protected void initTab(Subpage subpage, String text, boolean shouldAddTab) {
        if (!shouldAddTab) {
            return;
        }

        TabLayout.Tab tab = mTabLayout.newTab();
        tab.setCustomView(R.layout.tab_customer_details);
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }

        MaterialGlyphView textView = customView.findViewById(R.id.tab_icon);
        TextView nameTextView = customView.findViewById(R.id.tab_name);
        textView.setText(subpage.iconResId);
        nameTextView.setText(text);

        // The tag is what getTabForSubpage, PageAdapter.getItem and setupActionFab read to
        // identify the tab.
        tab.setTag(subpage);
        mTabLayout.addTab(tab);
    }

    /**
     * selectInitialTab only acts when resumed, so this is the usual point at which a pending tab,
     * such as Notes after returning from the note editor, gets selected.
     */
    @Override
    public void onResume() {
        super.onResume();
        invalidateViewAndSelectInitialTab();
    }

    /**
     * Called with on true to register and false to unregister; every receiver below uses the same
     * flag so registrations stay paired.
     */
    @Override
    protected void observeBroadcasts(boolean on) {
        super.observeBroadcasts(on);

        IntentActionsGroup intentActionsGroup = new IntentActionsGroup();
        intentActionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        // Any change to companies, customers, bookings or form-field settings, or a
        // user-permission change, triggers a full reload of the customer through
        // mModulesRelatedDataDidChangeReceiver.
        intentActionsGroup.addActions(
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class),
                SyncableEntity.getDataDidChangeEventName(DBBooking.class),
                SyncableEntity.getDataDidChangeEventName(DBFormFieldSettings.class));
        BroadcastManager.observeBroadcasts(on, mModulesRelatedDataDidChangeReceiver, intentActionsGroup.toArray());

        // Observed as sticky, so a grant broadcast sent while the fragment was not observing is
        // delivered once it starts observing; permissionGrantedReceiver clears it after handling.
        BroadcastManager.observeStickyBroadcast(on, "RUNTIME_PERMISSION_GRANTED", permissionGrantedReceiver);

        BroadcastManager.observeBroadcasts(on, mCustomIconDataChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCustomIcon.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerCustomIcon.class)
        );

        BroadcastManager.observeBroadcasts(on, mNewCustomerCustomIconsCreatedReceiver, "CUSTOMER_CUSTOM_ICONS_UPDATED");
        BroadcastManager.observeBroadcasts(on, mDepositOrderDownloadedReceiver, DEPOSIT_ORDER_DOWNLOADED);
    }

    /**
     * Scrolls the root view back to its origin; no-op without a view.
     */
    public void resetToInitialState() {
        if (getView() != null) {
            getView().scrollTo(0, 0);
        }
    }

    /**
     * Redraws the header from the current customer and company: visibility, masked or full name
     * and contact info, tags, parent link, reload/save controls, inactive and pet-tag labels,
     * shared-company label, avatar and tab warning icons. It returns after toggling visibility and
     * the navigation edit button when there is no customer or no current company.
     */
    private void invalidateView() {
        if (mView == null) {
            return;
        }

        DBCustomer customer = getCustomer();
        DBCompany company = DBCompany.currentCompany();

        View view = mView;
        boolean customerAssigned = customer != null;
        view.setVisibility(customerAssigned ? View.VISIBLE : View.GONE);

        // The navigation bar's right button is enabled only while a customer is assigned.
        Button editButton = getNavigationItem().getRightButton();
        if (editButton != null) {
            editButton.setEnabled(customer != null);
        }

        if (!customerAssigned || company == null) {
            return;
        }

        // Without permission 15 the current user sees masked name and contact details.
        boolean shouldMaskPhoneNumber = !DBEmployee.hasPermissionForCurrentUser(15);
        mCustomerNameTextView.setText(customer.getFullName(shouldMaskPhoneNumber, false));
        // Tags come from a cache keyed by customer id; a missing or empty list hides the tag row
        // and labels the button "add tags".
        List<DBCustomIcon> customIcons = DBCustomIcon.getCacheCustomIcons().get(customer.id);
        boolean isCustomIconsExists = customIcons != null && !customIcons.isEmpty();
        if (isCustomIconsExists) {
            CustomIconHelper.setupCustomIconsLayout(mCustomIconsLayout, customIcons, 20, false, true);
        }
        if (mCustomIconsEditButton != null) {
            // Sub-contacts use the other-contact target type, root customers the customer-profile
            // type.
            DBCustomIcon.TargetType targetType = customer.hasParent() ? DBCustomIcon.TargetType.OTHER_CONTACT_PROFILE : DBCustomIcon.TargetType.CUSTOMER_PROFILE;
            // The listener captures the tag list and target type from this redraw; the next redraw
            // replaces it.
            mCustomIconsEditButton.setOnClickListener(v -> {
                new CustomIconsEditDialog().show(getChildFragmentManager(), this, customIcons, targetType);
            });
            mCustomIconsEditButton.setText(isCustomIconsExists ? LocalizationManager.getString(R.string.edit_tags) : LocalizationManager.getString(R.string.add_tags));
            // The edit button is hidden when no tags are defined at all, since there would be
            // nothing to choose.
            mCustomIconsEditButton.setVisibility(DBCustomIcon.getAllCustomIcons().isEmpty() ? View.GONE : View.VISIBLE);
        }
        mCustomIconsLayout.setVisibility(isCustomIconsExists ? View.VISIBLE : View.GONE);
        mParentNameButton.setVisibility(View.GONE);
        // The assignment inside the condition refreshes mParentCustomer on every redraw, which the
        // parent button's click handler then uses.
        boolean isRootContact = (mParentCustomer = customer.getParentCustomer()) == null;
        if (!isRootContact) {
            mParentNameButton.setVisibility(View.VISIBLE);
            // For example, a parent named Ana Lee is shown as " (Ana Lee)".
            String parentText = String.format(" (%s)", mParentCustomer.fullName);
            mParentNameButton.setText(parentText);
        }

        mCustomerPhoneTextView.setText(customer.getContactInfo(shouldMaskPhoneNumber));

        String credit = "";
        String rewards = "";

        mCustomerCreditLayout.setVisibility(TextUtils.isEmpty(credit) ? View.GONE : View.VISIBLE);
        // A negative balance selects the balance label; zero or a positive balance selects the
        // store-credit label.
        mCustomerCreditTitleTextView.setText(customer.balance < 0 ? R.string.customer_balance : R.string.payment_method_StoreCredit);
        mCustomerCreditTextView.setText(credit);

        mCustomerRewardLayout.setVisibility(TextUtils.isEmpty(rewards) ? View.GONE : View.VISIBLE);
        mCustomerRewardTextView.setText(rewards);

        // Exactly one of reload and save is shown: reload for a synced customer, save for one with
        // local changes.
        mReloadButton.setVisibility(customer.isSynced() ? View.VISIBLE : View.GONE);
        mSaveCustomerView.setVisibility(!customer.isSynced() ? View.VISIBLE : View.GONE);
        mSaveCustomerProgressBar.setVisibility(View.GONE);

        DBFormFieldSettings inactiveFieldSettings = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Inactive, 3);
        mCustomerInactiveTextView.setText(inactiveFieldSettings == null ? "" : inactiveFieldSettings.name);
        // The label text comes from the Inactive field settings, and it is shown only for an
        // archived customer.
        mCustomerInactiveTextView.setVisibility(customer.isArchived ? View.VISIBLE : View.GONE);

        // Shown only for a sub-contact in the pet industry that has a non-empty customer code.
        mPetTagRegisteredTextView.setVisibility(DBCompany.isPetIndustry() && !isRootContact && !TextUtils.isEmpty(customer.customerCode) ? View.VISIBLE : View.GONE);
        mSharedCompanyNameTextView.setText(mSharedCompanyName);
        mSharedCompanyNameTextView.setVisibility(!TextUtils.isEmpty(mSharedCompanyName) ? View.VISIBLE : View.GONE);

        loadCustomerAvatar(customer);

        // Notes shows a warning glyph when the customer has alerts, Membership when a membership
        // has failed.
        invalidateTabForAlertIcon(Subpage.Notes, customer.hasAlerts);
        invalidateTabForAlertIcon(Subpage.Membership, customer.hasFailedMembership());
    }

    /**
     * Handles the data-change and permission broadcasts. If this in-memory customer is flagged
     * deleted, it shows an error and tells the host. Otherwise it reloads the row by id and passes
     * it to setCustomer. The reloaded row keeps its mobileId, so the current tab is kept.
     */
    private BroadcastReceiver mModulesRelatedDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBCustomer customer = getCustomer();
            if (customer == null) {
                return;
            }

            if (customer.isDeleted) {
                ICAlertDialog.error(LocalizationManager.getString(R.string.customer_no_available));
                if (getListener() != null) {
                    getListener().onCustomerDeleted();
                }
            } else {
                setCustomer(DBCustomer.load(DBCustomer.class, customer.getId()));
            }
        }
    };
    /**
     * Tag definitions or assignments changed; only the header needs redrawing.
     */
    private final BroadcastReceiver mCustomIconDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * Newly created customer tag assignments are queued for sync through the custom-icon sync
     * scenario.
     */
    private final BroadcastReceiver mNewCustomerCustomIconsCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncManager.getInstance().addSyncScenario(ICSyncScenario.customerCustomIconsSyncScenario());
        }
    };

    /**
     * Completes the deposit history flow started in onDepositHistoryItemSelected. It dismisses the
     * loading dialog, then shows the first downloaded order id. A missing id list or an order
     * absent from the database shows an error instead.
     */
    private final BroadcastReceiver mDepositOrderDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ICProgressDialog.dismiss();

            ArrayList<Integer> orderIdsList = intent.getIntegerArrayListExtra("ENTITIES_IDS");
            if (orderIdsList == null || orderIdsList.isEmpty()) {
                ICAlertDialog.warning(LocalizationManager.getString(R.string.error_original_order_not_found));
                return;
            }

            DBOrder depositOrder = SyncableEntity.findById(DBOrder.class, orderIdsList.get(0));
            if (depositOrder == null) {
                ICAlertDialog.toastError(LocalizationManager.getString(R.string.error_original_order_not_found));
                return;
            }

            showOrderDetailsDialog(depositOrder);
        }
    };

    /**
     * Set when a camera permission request is made from the avatar click;
     * permissionGrantedReceiver opens the camera only while it is true and resets it after a
     * granted result.
     */
    boolean isCameraOpenRequested = false;

    private final BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores grants while the fragment is hidden or when this fragment did not ask to
            // open the camera.
            if (getView() == null || !isVisible() || !isCameraOpenRequested) {
                return;
            }

            int requestCode = intent != null ? intent.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0) : 0;

            // Other runtime permission results share the sticky action; only the camera request id
            // is handled, and other ids are left in place.
            if (requestCode != FranposCamera.REQUEST_CAMERA_PERMISSION_ID) {
                return;
            }

            // Cleared once matched so the same sticky grant is not handled again on the next
            // registration.
            BroadcastManager.clearStickyBroadcast("RUNTIME_PERMISSION_GRANTED");

            int[] grantResults = intent.getIntArrayExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS");
            if (grantResults == null) {
                return;
            }

            // One granted entry is enough to open the camera; for example, results {DENIED,
            // GRANTED} count as granted.
            boolean anyPermissionGranted = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    anyPermissionGranted = true;
                    break;
                }
            }

            if (!anyPermissionGranted) {
                ICAlertDialog.toastMessage(R.string.camera_permission_not_granted);
            } else {
                mFranposCamera = new FranposCamera(mView.getContext(), CustomerDetailFragment.this, CustomerDetailFragment.this);
                mFranposCamera.show();
                isCameraOpenRequested = false;
            }
        }
    };

    /**
     * Order matters: the header is redrawn, the tabs are rebuilt from settings, and only then can
     * the pending tab be found and selected.
     */
    private void invalidateViewAndSelectInitialTab() {
        invalidateView();
        updateTabsSettings();
        selectInitialTab();
    }

    /**
     * Selects the pending tab when the view exists and the fragment is resumed. If the tab is
     * hidden, the pending value stays for a later attempt rather than being dropped.
     */
    private void selectInitialTab() {
        if (getView() == null || !isResumed()) {
            return;
        }

        TabLayout.Tab tab = getTabForSubpage(getSubpageToSelect());
        if (tab != null) {
            tab.select();
            setSubpageToSelect(null);
        }
    }

    /**
     * Finds the visible tab tagged with the given Subpage by identity comparison, which is exact
     * for enum constants; returns null for a null subpage, before the view exists, or when the tab
     * is hidden.
     */
    private TabLayout.Tab getTabForSubpage(Subpage subpage) {
        if (subpage == null || mTabLayout == null) {
            return null;
        }

        int tabCount = mTabLayout.getTabCount();
        if (tabCount > 0) {
            for (int i = 0; i < tabCount; i++) {
                TabLayout.Tab aTab = mTabLayout.getTabAt(i);
                if (aTab != null && aTab.getTag() == subpage) {
                    return aTab;
                }
            }
        }

        return null;
    }

    /**
     * Sets the floating action button for the selected tab. Info shows an edit button only if the
     * user has permissions 15 and 17. Receipts, Orders and Packages start a sale; Membership,
     * Notes, Appointments and Boarding add one of their items. Discount Progress, Special Orders,
     * an untagged tab or a null tab hide it.
     */
    public void setupActionFab(TabLayout.Tab tab) {
        if (mActionFab == null) {
            return;
        }
        mActionFabLabel.setVisibility(View.GONE);

        if (tab != null) {
            Object tag = tab.getTag();
            if (tag instanceof Subpage) {
                Subpage subpage = (Subpage) tag;

                boolean shouldShow = true;
                // Default add icon; only the Info case replaces it with the edit icon.
                int iconResId = android.R.drawable.ic_input_add;
                View.OnClickListener listener = null;
                switch (subpage) {
                    case Info: {
                        boolean canEditCustomer = DBEmployee.hasPermissionForCurrentUser(15)
                                && DBEmployee.hasPermissionForCurrentUser(17);

                        shouldShow = canEditCustomer;
                        if (canEditCustomer) {
                            iconResId = R.drawable.ic_edit;
                            listener = v -> onEditProfilePressed();
                        }
                        break;
                    }
                    case Orders:
                    case Receipts:
                    case Packages:
                        listener = v -> onMakeSale();
                        break;
                    case Membership:
                        listener = v -> onCreateMembership();
                        break;
                    case Notes:
                        listener = v -> onAddNotePressed();
                        break;
                    case Appointments:
                        listener = v -> addNewBooking(DBBooking.Type.Appointment);
                        break;
                    case Boarding:
                        listener = v -> addNewBooking(DBBooking.Type.Boarding);
                        break;
                    default:
                        shouldShow = false;
                        break;
                }

                if (shouldShow) {
                    // show() is called only when the button is not already visible.
                    if (mActionFab.getVisibility() != View.VISIBLE) {
                        mActionFab.show();
                    }
                    mActionFab.setImageResource(iconResId);
                    // The text label next to the button appears only with the edit icon, so only
                    // on the Info tab.
                    mActionFabLabel.setVisibility(iconResId == R.drawable.ic_edit ? View.VISIBLE : View.GONE);
                    mActionFab.setOnClickListener(listener);
                } else {
                    // The click listener is removed too, so a hidden button keeps no action from
                    // an earlier tab.
                    mActionFab.hide();
                    mActionFab.setOnClickListener(null);
                }

                return;
            }
        }

        mActionFab.hide();
    }

    /**
     * Clears the previous image first, so a customer without an imageUrl does not keep the last
     * customer's photo; the initials placeholder is always set.
     */
    private void loadCustomerAvatar(DBCustomer customer) {
        mCustomerIcon.getImageView().setImageUrl(null, null);
        if (customer.imageUrl != null) {
            mCustomerIcon.getImageView().setImageUrl(customer.imageUrl, ImageLoadingManager.getImageLoader());
        }
        mCustomerIcon.setPlaceholderText(customer.getInitials());
    }

    private void notifyListenerOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        EventListener listener = getListener();
        if (listener != null) {
            listener.onOrderItemCreated(customer, orderItem);
        }
    }

    /**
     * A card added through the online dialog is fetched by downloading the customer again.
     */
    @Override
    public void onCreditCardAdded() {
        reloadCustomer();
    }

    /**
     * Chooses how a card is saved. If the company uses token processing and the default device
     * supports tokenizing, the user chooses between terminal and online entry. Otherwise online
     * entry is used if allowed, and if not an error is shown. A missing device or company ends
     * with an error first.
     */
    @Override
    public void onAddCardOnFilePressed() {
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice == null) {
            ICAlertDialog.error(R.string.no_default_payment_device);
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            ICAlertDialog.error(R.string.no_current_company);
            return;
        }

        final boolean isTerminalTokenizationSupported = company.isTokenCreditCardProcessingEnabled() && paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.TOKENIZE);
        boolean onlineAddCardEnabled = true;
        // Online entry is turned off when AdyenManager reports itself as the payment provider on
        // Android below API level R.
        if (AdyenManager.isPaymentProvider() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            onlineAddCardEnabled = false;
        }
        if (isTerminalTokenizationSupported) {
            showTokenizationMethodPopup(onlineAddCardEnabled);

        } else if (onlineAddCardEnabled) {
            requestAddCardOnline();

        } else {
            ICAlertDialog.error(R.string.operation_is_not_supported);
        }
    }

    /**
     * The first button always tokenizes on the terminal with a card present. The second button
     * opens online entry when it is supported, and otherwise uses terminal manual entry without a
     * card.
     */
    private void showTokenizationMethodPopup(boolean isOnlineTokenizationSupported) {
        int secondTitle = isOnlineTokenizationSupported ? R.string.tokenization_manual_entry : R.string.tokenization_use_payment_terminal_no_card;
        DialogInterface.OnClickListener onClickOk = (dialog, id) -> {
            if (isOnlineTokenizationSupported) {
                requestAddCardOnline();
            } else {
                requestAddCardOnDevice(true);
            }
        };
        ICAlertDialog.confirm(R.string.pinpad_tokenize_card, R.string.how_would_you_like_to_save_card, R.string.tokenization_use_payment_terminal_with_card, secondTitle, (dialog, id) -> requestAddCardOnDevice(false), onClickOk);
    }

    private void requestAddCardOnline() {
        AddCreditCardOnlineDialog.requestAddCardOnline(getCustomer(), getChildFragmentManager(), this);
    }

    /**
     * Runs a tokenize operation on the default payment device while a progress dialog is shown. On
     * success the card token is extracted from the transaction data and uploaded, after the
     * customer is uploaded first if it is not yet synced. Only one such operation runs at a time.
     */
    public void requestAddCardOnDevice(boolean isManualEntry) {
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice == null) {
            ICAlertDialog.error("No payment device available.");
            return;
        }
        if (mCustomer == null) {
            ICAlertDialog.error("Invalid customer.");
            return;
        }
        if (mCardTokenizationDialog != null) {
            // another operation in progress
            return;
        }

        // The listener uses this captured customer, so a later setCustomer does not redirect the
        // resulting token to another customer.
        final DBCustomer customer = mCustomer;
        String customerName = customer.getFullName(false);
        if (!TextUtils.isEmpty(customer.customerCode)) {
            customerName += String.format("\n\n%s: %s", LocalizationManager.getString(R.string.customer_code), customer.customerCode);
        }

        // The dialog shows the customer name, the customer code on its own line when present, and
        // a processing message.
        mCardTokenizationDialog = ICProgressDialog.createDialog(LocalizationManager.getString(R.string.add_card_on_file), String.format("%s\n\n\n%s\n", customerName, LocalizationManager.getString(R.string.pinpad_processing)), null);
        mCardTokenizationDialog.show();

        // The listener is set before performOperation so the completion callback is in place
        // before the device starts.
        paymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
            @Override
            public void onPinPadOperationCompleted(boolean completed, String message, Object resultObject) {
                // The dialog is dismissed and the busy marker cleared before any other check, so a
                // failed or company-less completion still allows a new attempt.
                if (mCardTokenizationDialog != null && mCardTokenizationDialog.isShowing()) {
                    mCardTokenizationDialog.dismiss();
                }
                mCardTokenizationDialog = null;
                DBCompany company = DBCompany.currentCompany();
                if (company == null) {
                    return;
                }
                // The transaction info is wrapped in a credit-card payment only to produce
                // externalTransactionData, from which the token is extracted for the company's
                // card provider.
                if (completed && resultObject instanceof TransactionInfo) {
                    TransactionInfo info = (TransactionInfo) resultObject;
                    DBPayment payment = new DBPayment();
                    payment.paymentMethodId = PaymentMethod.Type.CreditCard.getId();
                    payment.setPaymentTransactionInfo(info);

                    DBCreditCardToken token = DBCreditCardToken.extract(customer, company.getCreditCardProvider(), payment.externalTransactionData);
                    if (token == null) {
                        LogManager.log("Failed to extract token");
                        ICAlertDialog.error(message != null ? message : LocaleHelper.ERROR);
                        return;
                    }
                    ICAlertDialog.success(message != null ? message : LocaleHelper.SUCCESS);
                    // An unsynced customer is uploaded first, and CreditCardTokenPutTask runs only
                    // if that upload completes; a failed customer upload leaves the token unsent.
                    if (customer.isSynced()) {
                        new CreditCardTokenPutTask().execute();
                    } else {
                        new SingleCustomerPutTask(customer, new SingleCustomerPutTask.OnFinishListener() {
                            @Override
                            public void onCustomerSyncFinish(boolean completed, String message, DBCustomer syncedCustomer) {
                                if (completed) {
                                    new CreditCardTokenPutTask().execute();
                                }
                            }
                        }).execute();
                    }
                } else {
                    ICAlertDialog.error(message != null ? message : LocaleHelper.ERROR);
                }
            }
        });
        PaymentDeviceController.DeviceOperation.TokenizationParams tokenParams = new PaymentDeviceController.DeviceOperation.TokenizationParams(mCustomer, isManualEntry);
        paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.TOKENIZE, tokenParams);
    }

    @Override
    public void onAddMoneyPressed() {
        // Loading money uses the prepaid account flow in LoadMoney mode.
        performAccountOperation(HouseAccountFragment.FormMode.LoadMoney);
    }

    /**
     * PrepaidAccountHelper drives the operation. A missing phone opens the edit form focused on
     * the cell-phone field, errors show their message, and a created order item is passed to the
     * host. Callbacks that arrive after the fragment leaves its activity are ignored.
     */
    private void performAccountOperation(HouseAccountFragment.FormMode formMode) {
        PrepaidAccountHelper accountHelper = new PrepaidAccountHelper(getCustomer(), new PrepaidAccountHelper.EventListener() {
            @Override
            public void onCustomerPhoneMissing(DBCustomer customer) {
                if (getActivity() == null || mEditFormHelper == null) {
                    return;
                }
                mEditFormHelper.showEditFormForCustomer(getActivity(), customer, DBFormFieldSettings.CustomerFormField.CellPhone);
            }

            @Override
            public void onError(Exception e) {
                if (e != null) {
                    ICAlertDialog.error(e.getMessage());
                }
            }

            @Override
            public void onAccountOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
                if (getActivity() == null) {
                    return;
                }
                notifyListenerOrderItemCreated(customer, orderItem);
            }
        });

        accountHelper.performAccountOperation(formMode);
    }

    /**
     * Adding loyalty rewards takes three steps: a manager-permission check (permission 87 through
     * the pincode dialog), an amount popup, and an AddBonusAmountTask of type Loyalty. The
     * processing dialog shown before the task is dismissed in both callbacks. A successful
     * response reports the new available amount.
     */
    @Override
    public void onAddRewardsPressed() {
        Callback<DBEmployee> employeePermissionValidateCallback = new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee approvedBy) {
                final CustomerAddBonusesPopUpFragment amountSelectionPopup = new CustomerAddBonusesPopUpFragment();
                CustomerAddBonusesPopUpFragment.EventListener selectionListener = new CustomerAddBonusesPopUpFragment.EventListener() {
                    @Override
                    public void onAmountSelected(Double amount) {
                        amountSelectionPopup.dismiss();
                        // Null, zero or negative amounts are rejected; for example 0.0 shows the
                        // invalid-amount error and no task runs.
                        if (amount == null || amount <= 0) {
                            ICAlertDialog.error(LocalizationManager.getString(R.string.invalid_amount_requested));
                            return;
                        }

                        Callback<AddBonusAmountTask.Response> addAmountCallback = new Callback<AddBonusAmountTask.Response>() {
                            @Override
                            public void onSuccess(AddBonusAmountTask.Response data) {
                                ICProgressDialog.dismiss();
                                if (data == null) {
                                    return;
                                }

                                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.available_rewards_amount_format), Money.formatCurrency(data.currentAmount)));
                            }

                            @Override
                            public void onError(Exception e) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.unable_to_add_rewards_amount), e.getMessage()));
                            }
                        };

                        AddBonusAmountTask addLoyaltyAmountTask = new AddBonusAmountTask(mCustomer.id, DBCustomer.BonusType.Loyalty, amount, addAmountCallback);
                        ICProgressDialog.processing();
                        addLoyaltyAmountTask.execute();
                    }

                    // Cancelling the amount popup does nothing further.
                    @Override
                    public void onAmountSelectionCanceled() {

                    }
                };
                amountSelectionPopup.setListener(selectionListener);
                PopupFragment.show(getFragmentManager(), amountSelectionPopup);
            }

            @Override
            public void onError(Exception e) {
                if (e != null) {
                    ICAlertDialog.error(e.getMessage());
                }
            }
        };
        checkEmployeePermissionsForBonuses(employeePermissionValidateCallback);
    }

    /**
     * Fetches the customer's deposit history with a processing dialog. A failure or null result
     * shows an error including the task's message; otherwise the history popup opens.
     */
    @Override
    public void onDepositHistoryPressed() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        TaskWithResultCompletionListener<List<DepositHistoryTask.DepositHistory>> depositHistoryCallback = (task, completed, errorMessage, results) -> {
            ICProgressDialog.dismiss();
            if (!completed || results == null) {
                ICAlertDialog.error(LocalizationManager.getString(R.string.unable_to_retrieve_deposit_history, errorMessage));
                return;
            }

            showDepositHistoryPopup(results);
        };

        DepositHistoryTask depositHistoryTask = new DepositHistoryTask(customer.id, depositHistoryCallback);
        ICProgressDialog.processing();
        depositHistoryTask.execute();
    }

    /**
     * The task may finish after the fragment is detached; the popup is shown only while it is
     * still added.
     */
    private void showDepositHistoryPopup(List<DepositHistoryTask.DepositHistory> depositHistoryList) {
        if (!isAdded()) {
            return;
        }
        mDepositHistoryPopup = new DepositHistoryPopupFragment();
        mDepositHistoryPopup.setDepositHistory(depositHistoryList);
        mDepositHistoryPopup.setListener(this::onDepositHistoryItemSelected);
        PopupFragment.show(getChildFragmentManager(), mDepositHistoryPopup);
    }

    /**
     * Dismisses and forgets the history popup if this fragment opened one.
     */
    private void dismissDepositHistoryPopupIfShown() {
        if (mDepositHistoryPopup == null) {
            return;
        }
        mDepositHistoryPopup.dismiss();
        mDepositHistoryPopup = null;
    }

    /**
     * An order already in the local database opens at once. Otherwise a download task is queued,
     * and the result arrives later through mDepositOrderDownloadedReceiver under
     * DEPOSIT_ORDER_DOWNLOADED, which also dismisses the loading dialog shown here.
     */
    private void onDepositHistoryItemSelected(Integer orderId) {
        if (orderId == null) {
            return;
        }
        DBOrder order = SyncableEntity.findById(DBOrder.class, orderId);
        if (order != null) {
            showOrderDetailsDialog(order);
        } else {
            ICProgressDialog.loading();
            DBRegisterTask.createDownloadOrderTask(orderId, "order deposit", DEPOSIT_ORDER_DOWNLOADED);
        }
    }

    /**
     * Orders on hold render as a receipt preview, all others as a receipt display.
     */
    private void showOrderDetailsDialog(DBOrder order) {
        OrderDetailsDialog fragment = new OrderDetailsDialog();
        fragment.setListener(this);
        fragment.setOrder(order);
        fragment.setCancelable(true);
        fragment.setReceiptSettings(new ReceiptSettings(order.isOnHold() ? ReceiptSettings.RenderMode.RECEIPT_PREVIEW : ReceiptSettings.RenderMode.RECEIPT_DISPLAY));
        fragment.show(getParentFragmentManager(), "orderDetailsShow");
    }

    /**
     * The deposit history popup is dismissed before the refund dialog is shown.
     */
    @Override
    public void onOrderRefundRequested(DBOrder order) {
        dismissDepositHistoryPopupIfShown();
        RefundDialogHelper.showRefundDialogForOrder(getParentFragmentManager(), order);
    }

    @Override
    public void onOrderChanged() {
    }

    /**
     * Same flow as onAddRewardsPressed, but the task adds store credit and the messages refer to
     * store credit.
     */
    @Override
    public void onAddStoreCreditPressed() {
        Callback<DBEmployee> employeePermissionValidateCallback = new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee approvedBy) {
                final CustomerAddBonusesPopUpFragment amountSelectionPopup = new CustomerAddBonusesPopUpFragment();
                CustomerAddBonusesPopUpFragment.EventListener selectionListener = new CustomerAddBonusesPopUpFragment.EventListener() {
                    @Override
                    public void onAmountSelected(Double amount) {
                        amountSelectionPopup.dismiss();
                        if (amount == null || amount <= 0) {
                            ICAlertDialog.error(LocalizationManager.getString(R.string.invalid_amount_requested));
                            return;
                        }

                        Callback<AddBonusAmountTask.Response> addAmountCallback = new Callback<AddBonusAmountTask.Response>() {
                            @Override
                            public void onSuccess(AddBonusAmountTask.Response data) {
                                ICProgressDialog.dismiss();
                                if (data == null) {
                                    return;
                                }

                                ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.available_store_credit_amount), Money.formatCurrency(data.currentAmount)));
                            }

                            @Override
                            public void onError(Exception e) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.unable_to_add_store_credit_amount), e.getMessage()));
                            }
                        };

                        AddBonusAmountTask addStoreCreditAmountTask = new AddBonusAmountTask(mCustomer.id, DBCustomer.BonusType.StoreCredit, amount, addAmountCallback);

                        ICProgressDialog.processing();
                        addStoreCreditAmountTask.execute();
                    }

                    @Override
                    public void onAmountSelectionCanceled() {

                    }
                };
                amountSelectionPopup.setListener(selectionListener);
                PopupFragment.show(getFragmentManager(), amountSelectionPopup);
            }

            @Override
            public void onError(Exception e) {
                if (e != null) {
                    ICAlertDialog.error(e.getMessage());
                }
            }
        };
        checkEmployeePermissionsForBonuses(employeePermissionValidateCallback);
    }

    /**
     * Runs the pincode permission check (permission 87) for the current user. Only onSuccess is
     * forwarded to the caller; the caller's onError is not invoked through this wrapper.
     */
    private void checkEmployeePermissionsForBonuses(Callback<DBEmployee> callback) {
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 87, R.string.enter_managers_pincode_to_change_bonuses, R.string.user_has_no_permissions_to_change_bonuses,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedBy) {
                        if (callback != null) {
                            callback.onSuccess(approvedBy);
                        }
                    }
                }, getFragmentManager());
    }

    /**
     * Starts a new note for the current customer, with the default note type when one exists, and
     * opens the editor titled "new note".
     */
    @Override
    public void onAddNotePressed() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }
        DBCustomerNote newNote = new DBCustomerNote();
        DBCustomerNoteType type = DBCustomerNoteType.getDefaultNoteType();
        if (type != null) {
            newNote.setType(type);
        }
        newNote.setCustomer(customer);
        showEditFromForNote(newNote, R.string.new_note);
    }

    @Override
    public void onAddAppointmentPressed() {
        addNewBooking(DBBooking.Type.Appointment);
    }

    /**
     * Builds an unsaved booking of the given type with a fresh header and not-checked-in status.
     * It then broadcasts a module activation carrying it; the customer may be null.
     */
    public void addNewBooking(DBBooking.Type type) {
        DBBooking booking = new DBBooking();
        booking.setHeader(new DBBookingHeader());
        booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        booking.typeId = type.getId();
        booking.setCustomer(getCustomer());
        // Appointments map to the booking module and boarding to the boarding module, then
        // getTypeForCompany picks the company-specific variant.
        com.velmeren.Configuration.Module.Type moduleType = type == DBBooking.Type.Appointment ? com.velmeren.Configuration.Module.Type.BOOKING : com.velmeren.Configuration.Module.Type.BOARDING;
        moduleType = com.velmeren.Configuration.Module.getTypeForCompany(moduleType);
        IntentBuilder.activateModule(moduleType).putUserInfo("booking", booking).broadcast();
    }

    /**
     * Opens the waiver viewer for this customer with sign history enabled.
     */
    @Override
    public void onViewWaiverPressed() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        ViewWaiverDialog signDialog = new ViewWaiverDialog();
        signDialog.setCustomerId(customer.id);
        signDialog.setSignHistory(true);
        signDialog.show(getFragmentManager(), "VIEW_WAIVER");
    }

    /**
     * Creates a new customer linked to the current one as parent and opens the edit dialog for it.
     */
    @Override
    public void onAddSubContact() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        DBCustomer subContact = DBCustomer.createNew();
        subContact.setParentCustomer(customer);
        CustomerEditDialog.show(subContact, getChildFragmentManager());
    }

    /**
     * Activates the company's register module with the current customer attached.
     */
    @Override
    public void onMakeSale() {
        com.velmeren.Configuration.Module.Type moduleType = com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.REGISTER);
        IntentBuilder.activateModule(moduleType).putUserInfo("customer", getCustomer()).broadcast();
    }

    /**
     * Opens the membership creation dialog. A membership whose next charge date is today is sent
     * to the register to be charged now. One charged later is saved as an activation and queued
     * for upload with a special-memberships sync for that customer. A null next charge date does
     * nothing.
     */
    public void onCreateMembership() {
        if (!isAdded()) {
            return;
        }

        MembershipEditDialog.show(getChildFragmentManager(), new MembershipEditDialog.EventListener() {
            @Override
            public void onCreateMembershipDone(DBMembershipInfo membershipInfo) {
                if (membershipInfo.nextChargeDate == null) return;

                if (DateUtil.isSameDate(membershipInfo.nextChargeDate, DateUtil.now())) {
                    com.velmeren.Configuration.Module.Type moduleType = com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.REGISTER);
                    IntentBuilder.activateModule(moduleType).putUserInfo("membershipInfo", membershipInfo).broadcast();
                } else {
                    DBMembershipActivation activation = new DBMembershipActivation(membershipInfo);
                    activation.saveWithoutRelations();
                    ICSyncScenario syncScenario = ICSyncScenario.uploadMembershipActivationSyncScenario();
                    syncScenario.addTask(new SpecialMembershipsSyncTask(Collections.singletonList(membershipInfo.customerId)));
                    SyncManager.getInstance().addSyncScenario(syncScenario);
                }
            }
        }, MembershipEditFragment.State.CREATE, getCustomer());
    }

    /**
     * Activates the company's messages module with the current customer attached.
     */
    @Override
    public void onSendMessage() {
        com.velmeren.Configuration.Module.Type moduleType = com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.MESSAGES);
        IntentBuilder.activateModule(moduleType).putUserInfo("customer", getCustomer()).broadcast();
    }

    @Override
    public void onViewSubscriptionPressed() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        ViewSubscriptionDialog signDialog = new ViewSubscriptionDialog();
        signDialog.setCustomer(customer);
        signDialog.show(getFragmentManager(), "VIEW_SUBSCRIPTION");
    }

    /**
     * Opens the profile dialog through AstroHelper; no-op without a customer.
     */
    @Override
    public void onAstroProfilePressed() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }
        AstroHelper.showAstroProfileDialog(this, customer);
    }

    /**
     * Pushes the note editor with cancel and done buttons. Notes is made the pending tab first, so
     * the notes page is selected again when this fragment resumes after the editor closes.
     */
    private void showEditFromForNote(DBCustomerNote note, int titleStringId) {
        if (note == null) {
            return;
        }

        final CustomerNoteEditFragment noteEditFragment = new CustomerNoteEditFragment();

        final FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        final Button doneButton = new Button(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteEditFragment.getNavigationFragment().popFragmentAnimated(false);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNoteEditDonePressed(noteEditFragment);
            }
        });

        noteEditFragment.setNote(note);
        noteEditFragment.setListener(this);
        noteEditFragment.getNavigationItem().setTitle(titleStringId);
        noteEditFragment.getNavigationItem().setLeftButton(cancelButton);
        noteEditFragment.getNavigationItem().setRightButton(doneButton);
        noteEditFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        setSubpageToSelect(Subpage.Notes);
        getNavigationFragment().pushFragmentAnimated(noteEditFragment, false);
    }

    /**
     * Saves the edited note only after validation passes and the form produces a model. It then
     * broadcasts note and order-customer changes and pops the editor. A failed validation leaves
     * the editor open.
     */
    private void onNoteEditDonePressed(CustomerNoteEditFragment noteEditFragment) {
        if (!noteEditFragment.validateItemValues()) {
            return;
        }

        DBCustomerNote note = noteEditFragment.formToModel();
        if (note == null) {
            return;
        }
        note.saveWithRelations();
        BroadcastManager.broadcastEntityChanges(DBCustomerNote.class);
        BroadcastManager.sendBroadcast(new Intent("ORDER_CUSTOMER_CHANGED"));

        NavigationFragment navigationFragment = noteEditFragment.getNavigationFragment();
        if (navigationFragment == null) {
            return;
        }
        navigationFragment.popFragmentAnimated(false);
    }

    /**
     * Called when leaving the note editor. With unsaved form or photo changes it asks whether to
     * discard (pop), save (the done path, which may stay open if invalid) or cancel (no action).
     * Without changes it simply pops.
     */
    @Override
    public void showSaveFormDialog(final CustomerNoteEditFragment noteEditFragment) {
        if (noteEditFragment == null || noteEditFragment.getNavigationFragment() == null || noteEditFragment.getForm() == null) {
            return;
        }

        noteEditFragment.getForm().clearFocus();
        if (noteEditFragment.getForm().isDirty() || noteEditFragment.photoPickersIsChanged()) {
            ICAlertDialog.confirm(null,
                    LocalizationManager.getString(R.string.save_unsaved),
                    R.string.app_general_discard,
                    R.string.save,
                    R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            noteEditFragment.getNavigationFragment().popFragmentAnimated(false);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onNoteEditDonePressed(noteEditFragment);
                        }
                    },
                    null);
        } else {
            noteEditFragment.getNavigationFragment().popFragmentAnimated(false);
        }
    }

    @Override
    public void onNoteSelected(DBCustomerNote note) {
        showEditFromForNote(note, R.string.note_edit);
    }

    @Override
    public void onNoteEditSelected(DBCustomerNote note) {
        showEditFromForNote(note, R.string.note_edit);
    }

    @Override
    public void onNoteDeleteSelected(DBCustomerNote note) {
        deleteNote(note);
    }

    /**
     * Deletion is a soft delete: the note is marked deleted and saved, then the same change
     * broadcasts as a save are sent.
     */
    private void deleteNote(DBCustomerNote note) {
        if (note == null) {
            return;
        }
        note.markAsDeleted();
        note.saveWithoutRelations();
        BroadcastManager.broadcastEntityChanges(DBCustomerNote.class);
        BroadcastManager.sendBroadcast(new Intent("ORDER_CUSTOMER_CHANGED"));
    }

    /**
     * Opens the profile edit form, setting form type 3 for a sub-contact and 0 for a root customer
     * first.
     */
    @Override
    public void onEditProfilePressed() {
        final DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        int customerType = customer.hasParent() ? 3 : 0;
        mEditFormHelper.setModelFormType(customerType);

        mEditFormHelper.showEditFormForCustomer(getActivity(), customer, null);
    }

    /**
     * After a pet tag is registered the customer is downloaded again to show the new code.
     */
    @Override
    public void onRegisterPetTagPressed() {
        PetTagScannerDialog.show(getChildFragmentManager(), mCustomer, () -> reloadCustomer());
    }

    /**
     * Only acts when prepaid packages are enabled. If the fragment is not resumed, Packages stays
     * pending until selectInitialTab next runs.
     */
    public void openPackagesTab() {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.enableKitPrepaidPackage) {
            setSubpageToSelect(Subpage.Packages);
            selectInitialTab();
        }
    }

    /**
     * Requests cancellation and no-show counts for the last bookings of one type. Any earlier
     * request is stopped first. The limit of 6 is passed to the task and shown in the text, for
     * example "1 cancelled, 0 no-show of 5 (last 6)". Unsynced customers never execute the task,
     * and a failed request clears the text.
     */
    public void requestAppointmentStatistic(DBBooking.Type bookingType) {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        if (mAppointmentStatisticsGetTask != null) {
            mAppointmentStatisticsGetTask.stop();
            mAppointmentStatisticsGetTask = null;
        }

        final int statisticLimit = 6;

        mAppointmentStatisticsGetTask = new AppointmentStatisticsGetTask(customer, statisticLimit, bookingType, (task, success, errorMessage, result) -> {
            // A result arriving after the view is gone or while paused is dropped, and the field
            // is left set until the next request stops it.
            if (getView() == null || !isResumed()) {
                return;
            }
            mAppointmentStatisticsGetTask = null;
            if (success && result != null) {
                String statistic = String.format(LocalizationManager.getString(R.string.appointments_statistic), result.getCancelledAppointments(),
                        result.getNoShowAppointments(), result.getTotalAppointments(), statisticLimit);

                mCustomerApptsStatisticTextView.setText(statistic);
            } else {
                mCustomerApptsStatisticTextView.setText("");
            }
        });

        if (customer.isSynced()) {
            mAppointmentStatisticsGetTask.execute();
        }
    }

    /**
     * Resets the label and, for a customer whose company id differs from the session's company,
     * builds "shared from <name>" when that company is known locally with a non-empty name. A null
     * company id counts as local.
     */
    private void setSharedCompanyNameIfNeeded(DBCustomer customer) {
        mSharedCompanyName = null;
        if (customer == null) {
            return;
        }

        boolean isForeignCustomer = customer.companyId != null && !customer.companyId.equals(UserSession.getInstance().getCurrentCompanyId());

        if (isForeignCustomer) {
            DBCompany customerCompany = DBCompany.findById(DBCompany.class, customer.companyId);
            if (customerCompany != null && !TextUtils.isEmpty(customerCompany.name)) {
                mSharedCompanyName = LocalizationManager.getString(R.string.customer_shared_from_name, customerCompany.name);
            }
        }
    }

    /**
     * Saves selected tags. A synced customer gets them immediately. An unsynced one is uploaded
     * first, then reloaded, and tagged only if it is now synced. The header is redrawn at once,
     * before any upload finishes.
     */
    @Override
    public void onSaveSelectedCustomIcons(List<DBCustomIcon> selectedCustomIcons) {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        if (customer.isSynced()) {
            DBCustomIcon.setCustomIconsFor(customer, selectedCustomIcons);
        } else {
            ICProgressDialog.loading();

            new CustomersPutTask() {
                @Override
                protected void notifyListenerOfFinish() {
                    super.notifyListenerOfFinish();

                    ICProgressDialog.dismiss();
                    DBCustomer updatedCustomer = DBCustomer.load(DBCustomer.class, customer.getId());
                    if (updatedCustomer != null && updatedCustomer.isSynced()) {
                        DBCustomIcon.setCustomIconsFor(updatedCustomer, selectedCustomIcons);
                    }
                }
            }.execute();
        }
        invalidateView();
    }

    /**
     * Implemented by the host to handle navigation to another customer, a created order item and
     * deletion of the shown customer.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onNavigateToCustomer(DBCustomer customer);

        void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);

        void onCustomerDeleted();
    }

}
