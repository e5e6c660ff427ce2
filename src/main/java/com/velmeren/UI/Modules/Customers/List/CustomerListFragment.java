/*
 * Shows a searchable, selectable list of customers from a raw SQLite query, with child contacts
 * grouped and ordered under their parent customer. Typed text is trimmed and turned into a SQL
 * condition by searchSelectionFromSearchString, which getDataCursor embeds in a subquery so a
 * match on any family member brings the whole family into the list. A footer button runs a server
 * search through CustomerSearchSyncManager, and its callback re-runs the local search with the
 * current text. Several fields shape every query and row bind: mDefaultCustomer pins the search to
 * one customer, mAllowedCustomerIds restricts rows, and mSelectedCustomer decides which row is
 * checked. Customer, permission and custom icon broadcasts trigger reloads.
 */
package com.velmeren.UI.Modules.Customers.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCustomIcon;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerCustomIcon;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.Helpers.CustomIconHelper;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditDialog;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchFooter;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Selection is reported through getListener(), which casts the base listener to EventListener, so
 * a host whose listener does not implement that interface causes a ClassCastException on the first
 * tap.
 */
public class CustomerListFragment extends RemoteSearchCursorFragment {
    private ClearableEditText mSearchEditText;
    private Button mInfoButton;
    /**
     * Only read in onCreateView, so it must be set before the view is created to hide the search
     * row.
     */
    private boolean mFamilyOnly;
    /**
     * When true, taps on rows whose customer has no parent are rejected and the row is unchecked.
     */
    private boolean mOtherContactOnly;
    private CustomersWebSearchListener mWebSearchListener;
    /**
     * When false, bindView leaves the subtitle view untouched.
     */
    private boolean mShowCustomersPhone = true;
    private final PhoneNumberValidator mPhoneNumberValidator = new PhoneNumberValidator();
    private final EmailValidator mEmailValidator = new EmailValidator();
    /**
     * While set, getSearchText returns this customer's full name, the local filter matches only
     * its id or mobileId, and the server search button is disabled. The clear icon or focusing the
     * search field drops it.
     */
    private DBCustomer mDefaultCustomer;
    /**
     * Each pair holds a server id (first) or a mobile id (second), and first wins when both are
     * set. A non-empty list restricts the query to these customers and blocks deselecting the
     * current row.
     */
    private List<Pair<Integer, Long>> mAllowedCustomerIds;

    /**
     * bindView checks the row whose mobileId equals this customer's mobileId; the click listener
     * compares it by reference to toggle selection.
     */
    protected DBCustomer mSelectedCustomer;

    /**
     * A null list and an empty list both mean no restriction.
     */
    public boolean hasAllowedCustomers() {
        return mAllowedCustomerIds != null && !mAllowedCustomerIds.isEmpty();
    }

    /**
     * An invalid customer is stored as null; the list is then scrolled to the top and all checks
     * are cleared.
     */
    public void selectCustomer(DBCustomer customer) {
        mSelectedCustomer = DBCustomer.isValidCustomer(customer) ? customer : null;
        resetCustomerSelection();
    }

    public void setFamilyOnly(boolean familyOnly) {
        this.mFamilyOnly = familyOnly;
    }

    public void setOtherContactOnly(boolean otherContactOnly) {
        this.mOtherContactOnly = otherContactOnly;
    }

    public void setWebSearchListener(CustomersWebSearchListener webSearchListener) {
        this.mWebSearchListener = webSearchListener;
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public void setShowCustomersPhone(boolean showCustomersPhone) {
        this.mShowCustomersPhone = showCustomersPhone;
    }

    /**
     * Before onCreateView the field is null, so the cursor is simply reloaded; afterwards the
     * current query is re-run so the filter and the footer button stay in step with the text.
     */
    private void reloadSearchResults() {
        if (mSearchEditText == null) {
            reloadData();
        } else {
            onSearchQueryChanged(getSearchText());
        }
    }

    /**
     * Customer data and permission changes go to a receiver that re-runs the search and resets the
     * display cache; custom icon changes only reload the cursor.
     */
    @Override
    protected void observeBroadcasts(boolean isObserving) {
        IntentActionsGroup customerActionsGroup = new IntentActionsGroup();
        customerActionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        customerActionsGroup.addActions(SyncableEntity.getDataDidChangeEventName(DBCustomer.class));

        BroadcastManager.observeBroadcasts(isObserving, mCustomerDataChangeReceiver, customerActionsGroup.toArray());

        BroadcastManager.observeBroadcasts(isObserving, mCustomIconDataChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCustomIcon.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerCustomIcon.class),
                "CUSTOMER_CUSTOM_ICONS_UPDATED"
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focusing while a default customer is set would fire the focus listener, which clears
        // that customer and empties the field, so focus is requested only when none is set.
        if (mDefaultCustomer == null)
            mSearchEditText.requestFocus();

        reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_list, container, false);

        // Assigns the inherited listView field, which getAdapterView, bindView and the selection
        // helpers all rely on.
        listView = view.findViewById(R.id.listView);
        LinearLayout searchLayout = view.findViewById(R.id.searchLayout);
        mSearchEditText = view.findViewById(R.id.searchEditText);
        mInfoButton = view.findViewById(R.id.info_button);


        listView.setOnItemClickListener(mOnItemClickListener);
        // Family-only lists have no search row at all.
        searchLayout.setVisibility(mFamilyOnly ? View.GONE : View.VISIBLE);

        mSearchEditText.setHint(getSearchHint());
        mSearchEditText.setSingleLine();
        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        // Clearing the text also drops the default customer, so getSearchText falls back to the
        // typed text before the search is re-run.
        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                mDefaultCustomer = null;
                reloadSearchResults();
            }
        });

        // Entering the field replaces a pinned default customer with an empty query; leaving it
        // only hides the keyboard.
        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mDefaultCustomer != null) {
                        mDefaultCustomer = null;
                        setSearchText("");
                        reloadSearchResults();
                    }
                } else {
                    hideKeyboard();
                }
            }
        });

        // Writes the default customer's name into the field when one is set, otherwise the current
        // base search text, with the caret placed at the end.
        setSearchText(getSearchText());

        // The info button is optional in the layout; when present it shows the localized search
        // tip as a tooltip.
        if (mInfoButton != null) {
            mInfoButton.setVisibility(View.VISIBLE);
            mInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Line breaks become <br/> tags for the tooltip's HTML text.
                    String toolTipMessage = LocalizationManager.getString(R.string.customer_search_tip).replace("\n","<br/>");
                    ICAlertDialog.showTooltip(mInfoButton, toolTipMessage, R.style.ICToolTipLightStyle);
                }
            });
        }
        return view;
    }

    /**
     * For example, text that passes the phone validator gives a hint built from the Phone filter's
     * own hint string; text matching neither validator gives the generic customer search hint.
     */
    protected String getSearchHint() {
        CustomerSearchTask.SearchFilter searchFilter = getSelectedSearchFilter();
        if (searchFilter == CustomerSearchTask.SearchFilter.All) {
            return LocalizationManager.getString(R.string.search_customers);
        } else {
            String searchFilterHint = LocalizationManager.getString(searchFilter.searchHint);
            return LocalizationManager.getString(R.string.customer_search_filter_hint, searchFilterHint);
        }
    }

    /**
     * Does nothing until the list exists and has a valid cursor.
     */
    public void resetCustomerSelection() {
        if (listView != null && DBManager.isValidCursor(getCursor())) {
            listView.setSelection(0);
            listView.clearChoices();
            listView.requestLayout();
        }
    }

    /**
     * The footer title depends on whether the cursor is empty, so it is recomputed after every
     * data change.
     */
    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();
        invalidateRemoteSearchView();
    }

    /**
     * A null query is ignored. When parseCustomerQrCode returns true the field is cleared and no
     * search runs; otherwise the trimmed query clears the empty-screen message and refreshes the
     * footer before the base class searches.
     */
    @Override
    protected void onSearchQueryChanged(String searchQuery) {
        if (searchQuery == null) {
            return;
        }

        if (ScannerSearchView.parseCustomerQrCode(searchQuery)) {
            getSearchTextView().setText("");
            return;
        }

        searchQuery = searchQuery.trim();

        setEmptyScreenMessage("");

        invalidateRemoteSearchView();

        super.onSearchQueryChanged(searchQuery);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateRemoteSearchView();
    }

    /**
     * Rows are resolved to customers through the cursor's _id. Tapping the already selected
     * customer deselects it and reports null to the listener, except while an allowed-customer
     * list is set, when the tap is ignored.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Without a listener the tap has no effect on selection.
            if (getListener() == null) return;

            DBCustomer customer = getCurrentCustomer(getCursor(), position);
            if (customer == null || (mOtherContactOnly && !customer.hasParent())) {
                listView.setItemChecked(position, false);
                return;
            }
            boolean hasAllowedCustomers = hasAllowedCustomers();
            boolean deselectCustomer = customer == mSelectedCustomer;
            if (deselectCustomer && hasAllowedCustomers) {
                return;
            }
            if (deselectCustomer) {
                mSelectedCustomer = null;
                listView.setItemChecked(position, false);
            } else {
                mSelectedCustomer = customer;
            }

            hideKeyboard();

            getListener().onCustomerListCustomerSelected(CustomerListFragment.this, mSelectedCustomer);
        }
    };

    /**
     * The confirmation uses a localized template when the customer has children; otherwise "%s
     * %s?" yields the delete label followed by the full name. The dialog shows regardless of
     * permission; the permission check runs only on confirm and toasts an error when it fails.
     */
    private void deleteCustomer(final DBCustomer customer) {
        final List<DBCustomer> children = customer.getChildren();
        final boolean hasChildren = !children.isEmpty();
        String localizedDeleteText = hasChildren ? LocalizationManager.getString(R.string.delete_customer_and_all_children) : "%s %s?";
        String dialogMessageText = String.format(localizedDeleteText, LocalizationManager.getString(R.string.app_general_delete), customer.getFullName());

        new CustomDialogBuilder(getActivity())
                .setMessage(dialogMessageText)
                .setPositiveButton(R.string.app_general_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!DBEmployee.hasPermissionForCurrentUser(16)) {
                            ICAlertDialog.toastError(R.string.check_access_delete_customer);
                            return;
                        }

                        // The parent is saved with its relations, each child only by itself, after
                        // all are marked deleted.
                        customer.markAsDeleted();
                        customer.saveWithRelations();

                        for (DBCustomer child : children) {
                            child.markAsDeleted();
                            child.saveWithoutRelations();
                        }

                        // After the reload the first row is selected; the data-change broadcast is
                        // sent 400 ms later and reaches the customer receiver, which re-runs the
                        // search and resets the display cache.
                        reloadData();
                        selectInitialCustomer();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                IntentBuilder.dataDidChange(DBCustomer.class).broadcast();
                            }
                        }, 400);

                    }
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .show();
    }

    /**
     * Selects the first row through the delayed click path of selectItem.
     */
    public void selectInitialCustomer() {
        final int selectedPosition = 0;
        selectItem(selectedPosition);
    }

    /**
     * After 300 ms, checks the row and calls the list's own click listener with a null parent and
     * view, so a programmatic selection goes through the same rules and listener notification as a
     * tap. Nothing happens if the view is gone or the list is empty.
     */
    public void selectItem(final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listView == null) return;

                int itemCount = listView.getCount();
                if (itemCount > 0 && position <= itemCount) {
                    listView.setItemChecked(position, true);
                    listView.getOnItemClickListener().onItemClick(null, null, position, position);
                }
            }
        }, 300);
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    /**
     * Builds the full list query. The base selection excludes admins, service providers, guests
     * and deleted customers. A filter is applied through groupKey: the subquery collects the group
     * keys of matching customers, and every row sharing one is returned. Example: a child with
     * parentCustomerId 7 matches "ann", the subquery yields 7, and so the parent with id 7 and all
     * its children are listed.
     */
    @Override
    protected Cursor getDataCursor(final String filter) {
        // %1$s is the table prefix: "C." for the outer query and "" for the unaliased subquery
        // over DBCustomer.
        String customerSelectionPattern = "(%1$sisAdmin == 0 AND %1$sisServiceProvider == 0 AND %1$sisDeleted == 0 AND %1$sisGuest == 0)";
        // Groups child contacts together with their parent customer
        String groupKeyPattern = "COALESCE ( %1$sparentCustomerId, %1$sparentCustomerMobileId, %1$sid, %1$smobileId)";
        String selection = String.format(customerSelectionPattern, "C.");

        // An empty filter lists every customer passing the base selection.
        if (!TextUtils.isEmpty(filter)) {
            selection = String.format("%s AND groupKey IN (SELECT %s FROM DBCustomer WHERE %s AND (%s) )",
                    selection, String.format(groupKeyPattern, ""), String.format(customerSelectionPattern,""), filter);
        }

        // Allowed customers are joined with OR and ANDed onto the selection, so the search can
        // only narrow within them.
        if(hasAllowedCustomers()) {
            String allowedCustomersFilter = ListHelper.join(mAllowedCustomerIds, " OR ", pair -> {
                if(pair.first != null) {
                    return String.format("C.id = %s", pair.first);
                }
                if(pair.second != null) {
                    return String.format("C.mobileId = %s", pair.second);
                }
                return null;
            });
            if(!TextUtils.isEmpty(allowedCustomersFilter)) {
                selection += " AND (" + allowedCustomersFilter + ")";
            }
        }

        // orderColumn concatenates the parent's fullName and mobileId (empty without a parent)
        // with the row's own, so children sort right after their parent: parent "Ann"+5 gives
        // "Ann5", its child "Bob"+9 gives "Ann5Bob9". parentDeleted is NULL when no parent row
        // joins; bindView and showChildIndicator read it, and getCurrentCustomer reads C._id.
        return ActiveAndroid.rawQuery(
                    String.format(
                            "SELECT C.fullName, C.firstName, C.lastName, C.imageUrl, C.email, C.cellPhone, C.phone, C.companyId, C._id, C.id, C.mobileId, C.parentCustomerMobileId, C.parentCustomerId, C.isArchived, C.phoneCountryId, loc.name as companyName, \n" +
                            "(%s) AS groupKey, \n" +
                            "(IFNULL(P.fullName || P.mobileId, '') || C.fullName || C.mobileId) AS orderColumn, \n" +
                            "P.isDeleted AS parentDeleted \n" +
                            "FROM DBCustomer C LEFT JOIN DBCustomer P ON C.parentCustomerMobileId = P.mobileId OR C.parentCustomerId = P.id \n" +
                            "LEFT JOIN DBCompany loc ON C.companyId = loc.id \n" +
                            "WHERE %s \n" +
                            "ORDER BY orderColumn COLLATE NOCASE",
                            String.format(groupKeyPattern, "C."),
                            selection),
                null

        );
    }

    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    /**
     * The row layout can be replaced through the "ITEM_LAYOUT_ID_KEY" argument; bindView
     * null-checks most views, so a replacement layout may omit them.
     */
    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        int customerItemId = R.layout.item_customer_list;

        Bundle arguments = getArguments();
        if (arguments != null) {
            customerItemId = arguments.getInt("ITEM_LAYOUT_ID_KEY", customerItemId);
        }

        return LayoutInflater.from(context).inflate(customerItemId, parent, false);
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    /**
     * Detects the filter from the text alone: the phone validator is tried before the email
     * validator, and anything else is All.
     */
    private CustomerSearchTask.SearchFilter getSelectedSearchFilter() {
        String searchQuery = getSearchText();

        if (mPhoneNumberValidator.validate(searchQuery)) {
            return CustomerSearchTask.SearchFilter.Phone;
        } else if (mEmailValidator.validate(searchQuery)) {
            return CustomerSearchTask.SearchFilter.Email;
        }

        return CustomerSearchTask.SearchFilter.All;
    }

    /**
     * Returns null for empty text. With a default customer the clause matches only that customer.
     * Otherwise single quotes are doubled so the text fits SQL literals, e.g. O'Neil becomes
     * O''Neil. Unprefixed column names and DBCustomer.id work because getDataCursor runs the
     * clause in a subquery FROM DBCustomer with no alias.
     */
    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        if (TextUtils.isEmpty(searchString)) {
            return null;
        }

        if (mDefaultCustomer != null) {
            return String.format("id = %s OR mobileId = %s", mDefaultCustomer.id, mDefaultCustomer.mobileId);
        }

        // Escape quotes so the text can be embedded in SQL literals
        searchString = searchString.replace("'", "''");

        String whereClause = null;
        // The numeric form is used only by the Phone clause.
        String numericQuery = LocalizationManager.getNumericString(searchString);

        switch (getSelectedSearchFilter()) {
            case All:
                whereClause = getUniversalFilterClause(searchString);
                break;
            case Phone:
                // Prefix match on formatting-free numbers: a stored "(555) 010-0199" is compared
                // as "5550100199", so the query "555" matches it.
                whereClause = String.format(digitsOnly("cellPhone") + " LIKE '%s%%' OR " + digitsOnly("phone") + " LIKE '%s%%'", numericQuery, numericQuery);
                break;
            case Name:
                whereClause = String.format("firstName LIKE '%s%%' OR lastName LIKE '%s%%' OR fullName LIKE '%s%%'", searchString, searchString, searchString);
                break;
            case CustomerCode:
                whereClause = String.format("customerCode LIKE '%s%%'", searchString);
                break;
            case Email:
                // Email matches anywhere in the address, unlike the prefix matches used for names
                // and codes.
                whereClause = String.format("email LIKE '%%%s%%'", searchString);
                break;
        }

        return whereClause;
    }

    /**
     * Splits the text on whitespace and ANDs one clause per word, so "Ann 555" must match both
     * words. A word with an empty numeric form matches name or customer-code prefixes, email
     * substrings, or the name of a non-deleted custom icon linked to the customer by id or mobile
     * id. A word with digits matches phone, customer code, or formatting-free phone substrings.
     */
    private String getUniversalFilterClause(String input) {
        if (input == null) {
            return null;
        }

        StringBuilder filterBuilder = new StringBuilder();

        String[] parts = input.split("\\s+");
        for (String part : parts) {
            if (filterBuilder.length() > 0) {
                filterBuilder.append(" AND ");
            }

            String numericPart = LocalizationManager.getNumericString(part);

            if (TextUtils.isEmpty(numericPart)) {
                String partFilter = String.format("(firstName LIKE '%s%%' OR lastName LIKE '%s%%' OR fullName LIKE '%s%%' OR customerCode LIKE '%s%%' OR email LIKE '%%%s%%'" +
                                " OR EXISTS (SELECT 1 FROM DBCustomerCustomIcon CCI INNER JOIN DBCustomIcon CI ON CI.iconCode = CCI.iconCode WHERE (CCI.customerId = DBCustomer.id OR CCI.customerMobileId = DBCustomer.mobileId) AND CCI.isDeleted = 0 AND CI.isDeleted = 0 AND CI.name LIKE '%%%s%%'))",
                        part, part, part, part, part, part);
                filterBuilder.append(partFilter);
            } else {
                String partFilter = String.format("(cellPhone LIKE '%%%s%%' OR phone LIKE '%%%s%%' OR customerCode LIKE '%%%s%%' OR " + digitsOnly("cellPhone") + " LIKE '%%%s%%' OR " + digitsOnly("phone") + " LIKE '%%%s%%')",
                        part, part, part, numericPart, numericPart);
                filterBuilder.append(partFilter);
            }
        }

        return filterBuilder.toString();
    }

    // SQLite replace() is literal, so each common phone formatting character is stripped in turn.
    private static String digitsOnly(String column) {
        // For example "+1 (555) 010-0199" becomes "15550100199".
        return "replace(replace(replace(replace(replace(replace(" + column
                + ", ' ', ''), '-', ''), '(', ''), ')', ''), '+', ''), '.', '')";
    }

    /**
     * Binds one row: image or initials, title, subtitle, custom icons, child-group indicator,
     * shared-company label and the checked state. Every view except the one from findViewById for
     * the child indicator's sibling is null-checked here or in showChildIndicator, so optional
     * layouts work.
     */
    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        ImageTextPlaceholderView imageView = view.findViewById(R.id.customer_icon);
        TextView titleTextView = view.findViewById(R.id.customer_title);
        TextView subTitleTextView = view.findViewById(R.id.customer_subtitle);
        View childIndicatorView = view.findViewById(R.id.child_customer_indicator_view);

        TextView sharedCompanyNameTextView = view.findViewById(R.id.shared_company_name);

        TextView addOtherContactButton = view.findViewById(R.id.add_other_contact_text_view);

        LinearLayout customIconsLayout = view.findViewById(R.id.custom_icons_layout);

        if (addOtherContactButton != null) {
            // The position is captured now because the cursor moves on; the click handler passes
            // the cursor itself and getCurrentCustomer moves it back to this position.
            final int position = cursor.getPosition();
            addOtherContactButton.setText(DBFormFieldSettings.getSubContactsTitle());
            addOtherContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddSubContact(cursor, position);
                }
            });
        }

        String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        int sharedCompanyId = cursor.getInt(cursor.getColumnIndex("companyId"));
        boolean isArchived = cursor.getInt(cursor.getColumnIndex("isArchived")) != 0;

        if (imageView != null) {
            // The image is reset first so a recycled row never keeps the previous customer's
            // picture when this customer has no URL.
            imageView.getImageView().setImageUrl(null, null);
            imageView.setPlaceholderText(NameFormatter.formatInitials(firstName, lastName));

            String imageURL = cursor.getString(cursor.getColumnIndex("imageUrl"));
            if (imageURL != null) {
                imageView.getImageView().setImageUrl(imageURL, ImageLoadingManager.getImageLoader());
            }
        }

        String companyName = "";
        int companyNameColumnIndex = cursor.getColumnIndex("companyName");
        // getColumnIndex returns -1 when the column is absent, which leaves the company name
        // empty.
        if (companyNameColumnIndex >= 0) {
            companyName = cursor.getString(companyNameColumnIndex);
        }

        String fullName = NameFormatter.formatMaskedFullName(firstName, lastName);

        final long customerMobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));
        // Matching is by mobileId, so a selected customer without a mobile id never appears
        // checked.
        boolean isItemChecked = mSelectedCustomer != null && mSelectedCustomer.mobileId != null &&
                mSelectedCustomer.mobileId.equals(customerMobileId);

        // Setting the check state on every bind keeps the list's checked rows in line with
        // mSelectedCustomer as rows are recycled.
        listView.setItemChecked(cursor.getPosition(), isItemChecked);


        if (titleTextView != null) {
            if (isArchived) {
                String textToStroke = LocalizationManager.getSafeString(fullName);
                SpannableString spanText = new SpannableString(textToStroke);
                spanText.setSpan(new StrikethroughSpan(), 0, textToStroke.length(), 0);
                titleTextView.setText(spanText);
            } else {
                titleTextView.setText(LocalizationManager.getSafeString(fullName));
            }
        }

        int parentDeletedIndex = cursor.getColumnIndex("parentDeleted");
        // NULL means no parent row joined and 1 means the parent is deleted; both treat the row as
        // standalone.
        boolean parentCustomerMissing = cursor.isNull(parentDeletedIndex) || cursor.getInt(parentDeletedIndex) == 1;

        // Details are cached per id and mobileId; the customer data-change receiver resets the
        // cache.
        DBCustomer.ContactDisplayDetails displayDetails = getCachedCustomerContactDisplayDetails(cursor);

        if (subTitleTextView != null && mShowCustomersPhone) {
            String subTitle;
            // Standalone rows show any available contact detail, while child rows show their child
            // description.
            if (parentCustomerMissing) {
                subTitle = DBCustomer.ContactDisplayDetails.getAnyAvailableContact(displayDetails);
            } else {
                subTitle = displayDetails.childDescription;
            }

            subTitleTextView.setText(LocalizationManager.getSafeString(subTitle));
        }

        if (customIconsLayout != null) {
            int customerId = cursor.getInt(cursor.getColumnIndex("id"));
            // The icon cache is keyed by the customer's server id.
            List<DBCustomIcon> customIcons = DBCustomIcon.getCacheCustomIcons().get(customerId);
            boolean hasCustomIcons = customIcons != null && !customIcons.isEmpty();
            if (hasCustomIcons) {
                CustomIconHelper.setupCustomIconsLayout(customIconsLayout, customIcons, 14f, true);
            }
            // Hidden when empty so a recycled row does not keep another customer's icons.
            customIconsLayout.setVisibility(hasCustomIcons ? View.VISIBLE : View.GONE);
        }

        showChildIndicator(cursor, childIndicatorView, addOtherContactButton);

        if (sharedCompanyNameTextView != null) {
            String sharedFromText = LocalizationManager.getString(R.string.customer_shared_from_name, companyName);
            sharedCompanyNameTextView.setText(sharedFromText);
            // The "shared from" label appears only for customers whose company differs from the
            // session's current company.
            sharedCompanyNameTextView.setVisibility(sharedCompanyId == UserSession.getInstance().getCurrentCompanyId() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Protected so a subclass can change how display details are looked up for a row.
     */
    protected DBCustomer.ContactDisplayDetails getCachedCustomerContactDisplayDetails(Cursor cursor) {
        return DBCustomer.ContactDisplayDetails.getFromCacheOrCreate(
                cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getLong(cursor.getColumnIndex("mobileId")),
                cursor
        );
    }

    /**
     * Scans the cursor from the first row for a customer whose server id or mobile id matches,
     * then selects that row through selectItem's delayed click path. No match, or a closed cursor,
     * leaves the selection unchanged.
     */
    public void onNavigateToCustomer(DBCustomer customer) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        boolean checked = cursor.moveToFirst();
        if (!checked) return;

        do {
            int customerServerId = cursor.getInt(cursor.getColumnIndex("id"));
            long customerMobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));

            if (Objects.equals(customerServerId, customer.id)
                    || customerMobileId == customer.mobileId) {
                break;
            }
            checked = cursor.moveToNext();
        } while (checked);

        // The loop ended without a break, so no row matched.
        if (!checked) return;

        selectItem(cursor.getPosition());
    }

    /**
     * Draws the family connector. Example with group keys 7, 7, 7, 9: the parent and first child
     * are not last in group 7, the second child is. The add-contact button shows only on the last
     * row of a group, and a child's sibling connector shows only when another row of its group
     * follows.
     */
    protected void showChildIndicator(Cursor cursor, View childIndicatorView, View addOtherContactButton) {
        if (childIndicatorView == null) return;

        int groupKeyColumnIndex = cursor.getColumnIndex("groupKey");
        int parentMissingColumnIndex = cursor.getColumnIndex("parentDeleted");

        // Cursors without these columns never show the indicator.
        if (groupKeyColumnIndex == -1 || parentMissingColumnIndex == -1) {
            childIndicatorView.setVisibility(View.GONE);
            return;
        }

        // The indicator is shown only for children whose parent still exists.
        boolean parentCustomerMissing = cursor.isNull(parentMissingColumnIndex) || cursor.getInt(parentMissingColumnIndex) == 1;

        childIndicatorView.setVisibility(parentCustomerMissing ? View.GONE : View.VISIBLE);

        int groupId = cursor.getInt(groupKeyColumnIndex);
        boolean isLastCallback;

        // Peek at the next row to see whether it belongs to the same group
        int position = cursor.getPosition();
        boolean nextCallbackExists = cursor.moveToNext();
        isLastCallback = !nextCallbackExists || cursor.getInt(groupKeyColumnIndex) != groupId;
        cursor.moveToPosition(position);

        if (addOtherContactButton != null) {
            addOtherContactButton.setVisibility(isLastCallback ? View.VISIBLE : View.GONE);
        }

        // Standalone rows stop here; the sibling connector sits inside the indicator, which is
        // already hidden for them.
        if (parentCustomerMissing) return;

        View siblingView = childIndicatorView.findViewById(R.id.next_sibling_view);
        siblingView.setVisibility(isLastCallback ? View.GONE : View.VISIBLE);
    }

    /**
     * Moves the cursor to the position and loads the customer by the local _id column. Returns
     * null for a null or closed cursor, a position out of range, or a cursor without _id.
     */
    private DBCustomer getCurrentCustomer(Cursor cursor, int position) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }

        boolean positionChanged = cursor.moveToPosition(position);
        if (!positionChanged) {
            return null;
        }

        int idColumnIndex = cursor.getColumnIndex("_id");
        if (idColumnIndex < 0) {
            return null;
        }

        return DBCustomer.load(DBCustomer.class, cursor.getLong(idColumnIndex));
    }

    /**
     * The new contact is parented to the result of getParentOrSelf on the tapped row's customer
     * and is only handed to the edit dialog; nothing is saved here.
     */
    public void onAddSubContact(Cursor cursor, int position) {
        if (cursor == null) return;

        DBCustomer customer = getCurrentCustomer(cursor, position);

        if (customer == null) return;

        customer = customer.getParentOrSelf();

        DBCustomer subContact = DBCustomer.createNew();
        subContact.setParentCustomer(customer);

        CustomerEditDialog.show(subContact, getChildFragmentManager());
    }

    /**
     * Server search needs at least three characters of untrimmed text. When the cursor is invalid
     * or empty, the title gains a "no records" prefix only for a valid cursor with one or two
     * characters. Example: "ab" with no rows gives NO_RECORDS_FOUND + SEARCH_ON_SERVER_MIN_CHAR
     * and a disabled button; "abc" with no rows gives SEARCH_ON_SERVER and an enabled button.
     */
    protected void invalidateRemoteSearchView() {
        if (mDefaultCustomer != null) {
            setSearchButtonEnabled(false);
            setSearchButtonTitle("");
            return;
        }

        String searchString = getSearchText();
        int length = searchString == null ? 0 : searchString.length();
        boolean canSearchOnServer = length >= 3;

        String searchButtonTitle = canSearchOnServer ? LocaleHelper.SEARCH_ON_SERVER : LocaleHelper.SEARCH_ON_SERVER_MIN_CHAR;
        Cursor cursor = getCursor();

        if (DBManager.isCursorInvalidOrEmpty(cursor)) {
            boolean noRecordsFound = DBManager.isValidCursor(cursor) && length > 0 && !canSearchOnServer;
            searchButtonTitle = String.format("%s%s", noRecordsFound ? LocaleHelper.NO_RECORDS_FOUND : "", searchButtonTitle);
        }

        setSearchButtonEnabled(canSearchOnServer);
        setSearchButtonTitle(searchButtonTitle);
    }

    @Override
    protected boolean allowSearchWithOptions() {
        return true;
    }

    /**
     * The options variant lets the user pick a filter; the plain button uses the filter detected
     * from the text.
     */
    @Override
    public void onSearchButtonPressed(boolean withOptions) {
        if (withOptions) {
            showSearchOptions();
        } else {
            CustomerSearchTask.SearchFilter searchFilter = getSelectedSearchFilter();
            startSearch(searchFilter);
        }
    }

    /**
     * Does nothing for empty text. The CustomerCode option is removed unless the customer code
     * form field is configured to show. Each menu item's id is the filter's value, which fromValue
     * maps back on click.
     */
    private void showSearchOptions() {
        String searchQuery = getSearchText();
        if (TextUtils.isEmpty(searchQuery)) {
            return;
        }

        PopupMenu popup = new PopupMenu(mSearchEditText.getContext(), searchFooter.optionsButton);
        Menu menu = popup.getMenu();

        List<CustomerSearchTask.SearchFilter> searchOptions = new ArrayList<>(CustomerSearchTask.SearchFilter.getSupportedSearchOptions());
        DBFormFieldSettings formFieldSettings = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.CustomerCode, 0);
        boolean isCustomerCodeFilterAvailable = formFieldSettings != null && formFieldSettings.show;
        if (!isCustomerCodeFilterAvailable) {
            searchOptions.remove(CustomerSearchTask.SearchFilter.CustomerCode);
        }

        for (int i = 0; i < searchOptions.size(); i++) {
            CustomerSearchTask.SearchFilter filter = searchOptions.get(i);
            menu.add(1, filter.value, i, filter.getSearchBy());
        }

        popup.setOnMenuItemClickListener(menuItem -> {
            CustomerSearchTask.SearchFilter searchFilter = CustomerSearchTask.SearchFilter.fromValue(menuItem.getItemId());
            startSearch(searchFilter);
            return true;
        });

        popup.show();
    }

    /**
     * Phone searches send the numeric form of the trimmed text; other filters send the trimmed
     * text. The fragment stays in the Loading state until the callback runs.
     */
    private void startSearch(CustomerSearchTask.SearchFilter searchFilter) {
        String searchQuery = getSearchText();
        if (TextUtils.isEmpty(searchQuery)) return;

        searchQuery = searchQuery.trim();
        String numericQuery = LocalizationManager.getNumericString(searchQuery);
        searchQuery = searchFilter == CustomerSearchTask.SearchFilter.Phone ? numericQuery : searchQuery;

        setState(State.Loading);

        Map<String, Object> searchTaskParams = CustomerSearchTask.prepareParams(searchQuery, searchFilter);
        // Whether shared customers are included depends only on the chosen filter.
        searchTaskParams.put("includeShared", searchFilter.isAllowedCompanyWide());

        CustomerSearchSyncManager.performCustomerSearch(searchTaskParams, mCustomersSearchCallback);
    }

    @Override
    protected boolean isThrottleSearchEnabled() {
        return true;
    }

    /**
     * Both outcomes leave the Loading state. On success the local search is re-run with the
     * current text, and an Integer result of 0 shows the "no result" message while any other count
     * clears it. The web search listener receives the raw result or the exception.
     */
    private final Callback<Object> mCustomersSearchCallback = new Callback<Object>() {
        @Override
        public void onSuccess(Object objectReceivedCount) {
            setState(State.Default);
            String searchQuery = getSearchText();
            runSearch(searchQuery);

            if (objectReceivedCount instanceof Integer) {
                String emptyScreenMessage = LocalizationManager.getString(R.string.no_result_for, searchQuery);
                setEmptyScreenMessage((int) objectReceivedCount == 0 ? emptyScreenMessage : "");
            }

            if (mWebSearchListener != null) {
                mWebSearchListener.onWebSearchFinished(objectReceivedCount);
            }
        }

        @Override
        public void onError(Exception e) {
            setState(State.Default);
            if (e != null) {
                setErrorMessage(e.getMessage());
            }
            if (mWebSearchListener != null) {
                mWebSearchListener.onWebSearchFinished(e);
            }
        }
    };

    /**
     * Re-runs the current search and then clears the cached contact display details.
     */
    private final BroadcastReceiver mCustomerDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadSearchResults();
            DBCustomer.ContactDisplayDetails.resetCache();
        }
    };
    private final BroadcastReceiver mCustomIconDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    /**
     * Does not reload by itself; onResume's reloadData or the next search applies it.
     */
    public void setDefaultCustomer(DBCustomer defaultCustomer) {
        mDefaultCustomer = defaultCustomer;
    }

    /**
     * The query is rebuilt at once with the new restriction.
     */
    public void setAllowedCustomers(List<Pair<Integer, Long>> allowedCustomerIds) {
        this.mAllowedCustomerIds = allowedCustomerIds;
        reloadData();
    }

    public void resetAllowedCustomers () {
        this.mAllowedCustomerIds = null;
        reloadData();
    }

    /**
     * A default customer's full name overrides whatever is typed, which is what the filter, hint
     * and footer logic read.
     */
    @Override
    protected String getSearchText() {
        return mDefaultCustomer == null ? super.getSearchText() : mDefaultCustomer.getFullName();
    }

    /**
     * Places the caret at the end of the new text, or at 0 when the text is null.
     */
    private void setSearchText(String text) {
        mSearchEditText.setText(text);
        mSearchEditText.setSelection(text == null ? 0 : mSearchEditText.getText().length());
    }

    /**
     * The customer is null when the current selection is tapped again.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCustomerListCustomerSelected(CustomerListFragment fragment, DBCustomer customer);
    }

    /**
     * Receives the received-count object on success or the exception on failure.
     */
    public interface CustomersWebSearchListener {
        void onWebSearchFinished(Object result);
    }

    /**
     * Looks at laid-out child views rather than the cursor: the list counts as empty when no
     * visible child other than the remote search footer exists. getChildAt returns null past the
     * laid-out rows, which the null check skips.
     */
    public boolean isEmpty() {
        if (listView == null) {
            return true;
        }

        int count = listView.getCount();
        for (int i = 0; i < count; i++) {
            View child = listView.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE && !(child instanceof RemoteSearchFooter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the numeric form of the search text only when the list shows no rows and the text is
     * detected as a phone number; otherwise null.
     */
    public String getCellPhone() {
        if (!isEmpty()) {
            return null;
        }

        CustomerSearchTask.SearchFilter searchFilter = getSelectedSearchFilter();
        if (searchFilter != CustomerSearchTask.SearchFilter.Phone) {
            return null;
        }

        return LocalizationManager.getNumericString(this.getSearchText());
    }
}
