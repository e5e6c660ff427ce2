/*
 * Lists a customer's memberships in a grid and runs actions on a selected membership: edit, cancel
 * with or without refund, cancel and start new, resume, suspend, change balance, change next
 * charge date and transfer balance. Rows come from a raw SQL cursor over the customer's family
 * memberships, optionally filtered by a status picked in the header. Each action is a
 * MembershipOperation subclass that first passes a chain of pincode permission checks, then
 * optionally collects input in MembershipOperationDialog, then runs as a MembershipOperationTask.
 * mSelectedMembershipInfo is set by a row tap or the row's more-options pop-up, and every action
 * callback reads it, so a selection must happen before any action. After a successful task the
 * list refreshes and an optional follow-up runs, such as opening the register for a refund.
 */
package com.velmeren.UI.Modules.Customers.Memberships;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.ActiveAndroid;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.SpecialMembershipsSyncTask;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDataListBaseFragment;
import com.velmeren.UI.RootPage.Info.InfoWebView.ViewMembershipHistoryDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Acts as the listener for the row pop-up, the edit dialog and the header's status filter, so all
 * of their callbacks land on this fragment.
 */
public class CustomerMembershipsFragment extends CustomerDataListBaseFragment
        implements MoreOptionsPopUp.EventListener,
        MembershipEditDialog.EventListener,
        CustomerMembershipsHeaderFragment.EventListener {
    /**
     * Returned by getAdapterView so the inherited list code works against this grid.
     */
    private GridView mGridView;
    private boolean mApplyMask;
    /**
     * Read once when the view is created; bindView uses it to show or hide the balance in every
     * row.
     */
    private boolean isMembershipEnabled;

    /**
     * Null means no status filter; otherwise getDataCursor adds a bound status condition.
     */
    private DBMembershipInfo.Status mSelectedStatus;
    /**
     * Set by a row tap or by showMoreOptions and read by every action callback, each of which
     * returns early when it is null.
     */
    private DBMembershipInfo mSelectedMembershipInfo;

    @Override
    protected AdapterView getAdapterView() {
        return mGridView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The swipe layout and header view are inherited fields that must be assigned here before
        // the base class uses them.
        View view = inflater.inflate(R.layout.fragment_memberships, container, false);
        mGridView = view.findViewById(R.id.grid);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mListHeaderTextView = view.findViewById(R.id.header_view);

        // A swipe calls onRefresh on this fragment, the same path the activation broadcast and
        // successful tasks use.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        TextView emptyView = view.findViewById(R.id.empty_view);
        emptyView.setText(getEmptyViewText());
        // The grid shows this text view on its own whenever the adapter has no rows, including
        // when getDataCursor returns null.
        mGridView.setEmptyView(emptyView);
        isMembershipEnabled = PaymentMethod.Type.Membership.isEnabled(DBCompany.currentCompany());
        // A tap reloads the full record by membershipId rather than reading fields from the
        // cursor, so later operations work on the database copy.
        mGridView.setOnItemClickListener((parent, clickedView, position, id) -> {
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            if (cursor == null) {
                return;
            }
            // The membershipId column comes from DBMembershipInfo.* in the query in getDataCursor.
            String membershipId = cursor.getString(cursor.getColumnIndex("membershipId"));
            DBMembershipInfo info = DBMembershipInfo.findByMembershipId(membershipId);
            // Assigned before the null check, so a failed lookup also clears any earlier selection
            // and later callbacks do nothing.
            mSelectedMembershipInfo = info;
            if (info == null) {
                return;
            }

            // Objects.equals tolerates a null status, which is treated like any non-active status
            // and shows the error toast.
            if (!Objects.equals(info.status, DBMembershipInfo.Status.Active.name())) {
                ICAlertDialog.toastError(LocalizationManager.getString(R.string.unable_edit_non_active_membership));
            } else {
                // Editing still goes through the permission chain before the edit dialog opens.
                onEditPressed();
            }
        });

        // Customer names are masked unless the current employee holds permission 15
        mApplyMask = !DBEmployee.hasPermissionForCurrentUser(15);

        return view;
    }

    @Override
    protected void observeBroadcasts(boolean isObserving) {
        // The base receivers stay registered; the two membership receivers are added or removed
        // alongside them with the same flag.
        super.observeBroadcasts(isObserving);

        BroadcastManager.observeBroadcasts(isObserving,
                mDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBMembershipActivation.class));

        BroadcastManager.observeBroadcasts(isObserving,
                mMembershipInfoDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBMembershipInfo.class));
    }

    /**
     * Changes to activation records take the full refresh path through onRefresh.
     */
    private final BroadcastReceiver mDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CustomerMembershipsFragment.this.onRefresh();
        }
    };

    /**
     * Changes to membership info only call reloadData, not onRefresh.
     */
    private final BroadcastReceiver mMembershipInfoDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    /**
     * Supplies no CursorRequest; this list's SQL is built in getDataCursor.
     */
    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected Cursor getDataCursor(String filter) {
        // The clause selects the memberships of the customer's family; when it is null or empty
        // there is nothing to query and the list shows its empty view.
        String customerClause = DBMembershipInfo.getFamilyMembershipsClause(getCustomer());
        if (TextUtils.isEmpty(customerClause)) {
            return null;
        }

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT DBMembershipInfo.*, ");
        // When a membership has no name of its own, the linked product's name is shown, e.g. a
        // null name with product "Gold" gives displayName "Gold".
        sqlBuilder.append("IFNULL(DBMembershipInfo.name, DBProductService.name) AS displayName, ");
        sqlBuilder.append("DBCustomer.firstName AS customerFirstName, ");
        sqlBuilder.append("DBCustomer.lastName AS customerLastName ");
        sqlBuilder.append("FROM DBMembershipInfo ");
        // LEFT JOINs keep memberships whose product or customer row is missing locally; their
        // joined columns come back null.
        sqlBuilder.append("LEFT JOIN DBProductService ON DBMembershipInfo.productId = DBProductService.Id ");
        sqlBuilder.append("LEFT JOIN DBCustomer ON DBMembershipInfo.customerId = DBCustomer.Id ");
        // The family clause is appended as text, while the status value below is bound as a
        // parameter.
        sqlBuilder.append("WHERE ").append(customerClause);

        List<String> selectionArgs = new ArrayList<>();

        if (mSelectedStatus != null) {
            sqlBuilder.append(" AND DBMembershipInfo.status = ?");
            selectionArgs.add(mSelectedStatus.name());
        }

        // Newest start date first, so the latest memberships appear at the top of the grid.
        sqlBuilder.append(" ORDER BY DBMembershipInfo.startDate DESC");

        // Passes null instead of an empty array when no status filter is set.
        return ActiveAndroid.rawQuery(sqlBuilder.toString(), selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]));
    }

    @Override
    protected int getEmptyViewTextId() {
        return R.string.empty_customer_memberships;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        // Only inflates the row layout; bindView fills it for each cursor position.
        return LayoutInflater.from(context).inflate(R.layout.item_customer_membership_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView membershipIdTextView = view.findViewById(R.id.membership_id_text_view);
        TextView nameTextView = view.findViewById(R.id.name_text_view);
        TextView balanceTextView = view.findViewById(R.id.balance_text_view);
        TextView balanceTitleTextView = view.findViewById(R.id.balance_title_text_view);
        TextView priceFrequencyTextView = view.findViewById(R.id.price_frequency_text_view);
        TextView startDateTextView = view.findViewById(R.id.start_date_text_view);
        TextView finishDateTextView = view.findViewById(R.id.finish_date_text_view);
        TextView statusColorTextView = view.findViewById(R.id.status_color_text_view);
        TextView statusTextView = view.findViewById(R.id.status_text_view);
        TextView productDiscountTextView = view.findViewById(R.id.product_discount_text_view);
        TextView serviceDiscountTextView = view.findViewById(R.id.service_discount_text_view);
        TextView customerTextView = view.findViewById(R.id.customer_text_view);

        View moreOptionsButton = view.findViewById(R.id.more_button);


        String membershipId = cursor.getString(cursor.getColumnIndex("membershipId"));
        String name = cursor.getString(cursor.getColumnIndex("displayName"));
        double balance = cursor.getDouble(cursor.getColumnIndex("balance"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        // Start and finish dates are stored as epoch milliseconds and wrapped in java.sql.Date
        // here.
        long startDateLong = cursor.getLong(cursor.getColumnIndex("startDate"));
        Date startDate = new Date(startDateLong);
        long finishDateLong = cursor.getLong(cursor.getColumnIndex("finishDate"));
        Date finishDate = new Date(finishDateLong);
        double price = cursor.getDouble(cursor.getColumnIndex("price"));
        String frequencyType = cursor.getString(cursor.getColumnIndex("frequencyType"));
        String productDiscountCode = cursor.getString(cursor.getColumnIndex("productDiscountCode"));
        String serviceDiscountCode = cursor.getString(cursor.getColumnIndex("serviceDiscountCode"));
        String firstName = cursor.getString(cursor.getColumnIndex("customerFirstName"));
        String lastName = cursor.getString(cursor.getColumnIndex("customerLastName"));
        int isAutoRenew = cursor.getInt(cursor.getColumnIndex("autoRenew"));

        // The sql Date is copied into a java.util.Date before it is passed to
        // LocalizationManager.formatDate.
        String formattedStartDate = LocalizationManager.formatDate(new java.util.Date(startDate.getTime()), 20);
        String formattedFinishDate = LocalizationManager.formatDate(new java.util.Date(finishDate.getTime()), 20);

        membershipIdTextView.setText(membershipId);
        nameTextView.setText(name);
        startDateTextView.setText(formattedStartDate);
        // Auto-renewing memberships (autoRenew equal to 1) show a blank finish date; any other
        // value shows the stored finish date.
        finishDateTextView.setText(isAutoRenew == 1 ? "" : formattedFinishDate);
        balanceTextView.setText(Money.formatCurrency(balance));
        statusColorTextView.setBackgroundColor(DBMembershipInfo.Status.getColor(getContext(), status));
        statusTextView.setText(status);
        productDiscountTextView.setText(getDiscountName(productDiscountCode));
        serviceDiscountTextView.setText(getDiscountName(serviceDiscountCode));
        // mApplyMask decides whether the full name is masked, as set in onCreateView.
        customerTextView.setText(DBCustomer.formatFullName(firstName, lastName, mApplyMask));
        // Without a frequency only the price is shown; with one, a price formatted as P and
        // frequency "Monthly" gives "P / Monthly".
        priceFrequencyTextView.setText(frequencyType == null
                ? Money.formatCurrency(price)
                : String.format("%s / %s", Money.formatCurrency(price), frequencyType));
        // With the membership payment method disabled, the balance and its title are removed from
        // the layout with GONE rather than left blank.
        balanceTextView.setVisibility(isMembershipEnabled ? View.VISIBLE : View.GONE);
        balanceTitleTextView.setVisibility(isMembershipEnabled ? View.VISIBLE : View.GONE);
        // The listener is set again on every bind because row views are reused, so each one
        // captures the membershipId of the row it currently shows.
        moreOptionsButton.setOnClickListener(v -> showMoreOptions(membershipId, moreOptionsButton));
    }

    /**
     * Gives an empty string when no discount matches the code, when it has expired or when it has
     * no name, so the text view is simply blank.
     */
    private @NonNull String getDiscountName(String discountCode) {
        DBDiscount discount = DBDiscount.findByCouponCode(discountCode);
        if (discount == null || discount.isExpired()) {
            return "";
        }
        String name = discount.getName();
        return name != null ? name : "";
    }

    /**
     * Selects the membership and shows its action pop-up next to the button, with this fragment
     * receiving the chosen action.
     */
    private void showMoreOptions(String membershipId, View moreOptionsButton) {
        if (membershipId == null) return;
        mSelectedMembershipInfo = DBMembershipInfo.findByMembershipId(membershipId);
        if (mSelectedMembershipInfo == null) return;

        MoreOptionsPopUp moreOptionsPopUp = new MoreOptionsPopUp(getActivity(), mSelectedMembershipInfo);
        moreOptionsPopUp.setListener(this);

        int[] location = new int[2];

        // Screen coordinates are needed because showAtLocation positions the pop-up relative to
        // the whole window.
        moreOptionsButton.getLocationOnScreen(location);

        int x = location[0];
        int buttonY = location[1];
        int buttonHeight = moreOptionsButton.getHeight();

        View popupView = moreOptionsPopUp.getContentView();
        // The pop-up is measured before it is shown so its height is known for the placement
        // below.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupHeight = popupView.getMeasuredHeight();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        // The pop-up goes below the button unless it would pass the screen bottom; e.g. button top
        // 1800, height 60, pop-up 300 and screen 1920 give 1860 + 300 > 1920, so y becomes 1800 -
        // 300 = 1500, above the button.
        int y = buttonY + buttonHeight;
        if (y + popupHeight > screenHeight) {
            y = buttonY - popupHeight;
        }

        moreOptionsPopUp.showAtLocation(moreOptionsButton, Gravity.NO_GRAVITY, x, y);
    }

    @Override
    public void requestRemoteDataIfNeeded() {
        // Does nothing when the base class says to skip the refresh.
        if (skipDataRefresh()) return;

        DBCustomer customer = getCustomer();
        // By default only this customer's memberships are synced.
        List<Integer> customerIds = Collections.singletonList(customer.id);

        // A customer without a parent gets the memberships of every family member returned by
        // getFamilyMembers(false) synced instead.
        if (!customer.hasParent()) {
            customerIds = ListHelper.select(customer.getFamilyMembers(false), familyCustomer -> familyCustomer.id);
        }

        // One sync task carries all the chosen customer ids.
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new SpecialMembershipsSyncTask(customerIds));

        startRemoteDataSync(scenario);
    }

    @Override
    public void onMembershipStatusSelected(DBMembershipInfo.Status selectedStatus) {
        // A null status clears the filter, because getDataCursor adds the status condition only
        // when this is set.
        mSelectedStatus = selectedStatus;
        reloadData();
    }

    @Override
    public void onCancelAndStartNew() {
        // Needs CANCEL, plus shared-access permission for a shared membership; the dialog then
        // opens in CANCEL state and the operation itself starts later from onEditMembershipDone.
        final List<MembershipOperation.RequiredPermission> permissions = withSharedAccessPermissionIfNeeded(
                Collections.singletonList(MembershipOperation.RequiredPermission.CANCEL)
        );
        this.checkMembershipPermissions(permissions, () -> showEditDialog(MembershipEditFragment.State.CANCEL));
    }

    public void onEditPressed() {
        // Plain editing needs no permission of its own, so for a non-shared membership the empty
        // list opens the dialog at once.
        final List<MembershipOperation.RequiredPermission> permissions = withSharedAccessPermissionIfNeeded(Collections.emptyList());
        this.checkMembershipPermissions(permissions, () -> showEditDialog(MembershipEditFragment.State.EDIT));
    }

    public void showEditDialog(MembershipEditFragment.State state) {
        // Called after the asynchronous pincode chain, so the fragment may no longer be attached;
        // getChildFragmentManager throws when it is not.
        if (!isAdded() || mSelectedMembershipInfo == null) return;

        MembershipEditDialog.show(getChildFragmentManager(), this, state, mSelectedMembershipInfo);
    }

    /**
     * Called by the pop-up with the chosen activation type; this overload is separate from the
     * Fragment lifecycle onResume.
     */
    @Override
    public void onResume(MembershipOperation.MembershipActivationType activationType) {
        if (mSelectedMembershipInfo == null) return;

        // The factory picks the dialog strings for the activation type and computes the suggested
        // next charge date when it is built.
        ResumeOperation resumeOperation = ResumeOperation.create(mSelectedMembershipInfo.id, activationType);
        
        // After a successful RenewNow where the user picked a date other than the calculated one,
        // a second operation in force mode sends that date; it runs through startOperation, so it
        // asks for no pincode and shows no dialog.
        Runnable onComplete = () -> {
            if (activationType == MembershipOperation.MembershipActivationType.RenewNow
                    && resumeOperation.wasDateChangedByUser()) {
                ChangeNextChargeDateOperation changeNextChargeDateOperation =
                        new ChangeNextChargeDateOperation(mSelectedMembershipInfo.id, resumeOperation.getNextChargeDate());
                startOperation(changeNextChargeDateOperation, null);
            }
        };
        
        startOperationIfPermitted(resumeOperation, onComplete);
    }

    @Override
    public void onViewHistory() {
        // Opens the history dialog for the selected membership's row id.
        if (mSelectedMembershipInfo == null) return;

        ViewMembershipHistoryDialog.show(getChildFragmentManager(), mSelectedMembershipInfo.id);
    }

    @Override
    public void onChangeNextChargeDate() {
        if (mSelectedMembershipInfo == null) return;

        // This operation asks for a date in the operation dialog before it runs.
        startOperationIfPermitted(new ChangeNextChargeDateOperation(mSelectedMembershipInfo.id), null);
    }

    @Override
    public void onTransferBalance() {
        if (mSelectedMembershipInfo == null) return;

        // The user confirms before any pincode is asked; the operation itself needs no further
        // input.
        ICAlertDialog.confirm(
                LocalizationManager.getString(R.string.transfer_balance_to_store_credit),
                LocalizationManager.getString(R.string.transfer_balance_question),
                R.string.app_general_cancel,
                R.string.app_general_yes,
                null,
                (dialog, which) -> {
                    // Only the Yes button starts the transfer; cancelling the dialog does nothing.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startOperationIfPermitted(new TransferBalanceOperation(mSelectedMembershipInfo.id), null);
                    }
                }
        );
    }

    @Override
    public void onSuspend() {
        if (mSelectedMembershipInfo == null) return;

        startOperationIfPermitted(new SuspendOperation(mSelectedMembershipInfo.id), null);
    }

    @Override
    public void onCancel(boolean withRefund) {
        if (mSelectedMembershipInfo == null) return;

        // The refundable amount decides the path: with a refund asked for and nothing refundable,
        // the user is offered a plain cancellation instead.
        double price = DBMembershipInfo.getAmountForRefund(mSelectedMembershipInfo);
        if (withRefund && price <= 0) {
            ICAlertDialog.confirm(
                    LocalizationManager.getString(R.string.unable_membership_refund),
                    LocalizationManager.getString(R.string.do_you_want_to_cancel_membership),
                    R.string.app_general_no,
                    R.string.app_general_yes,
                    null,
                    (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // A cancellation without refund asks only for CANCEL, not REFUND.
                            startOperationIfPermitted(new CancelOperation(mSelectedMembershipInfo.id, false), null);
                        }
                    }
            );
            return;
        }
        Runnable onComplete = null;
        // E.g. a refundable amount of 12.5 with a refund asked for cancels with CANCEL and REFUND
        // permissions, then broadcasts to open the register module with this membership for the
        // refund.
        if (withRefund && price > 0) {
            onComplete = () -> IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("membershipForRefund", mSelectedMembershipInfo)
                    .broadcast();
        }
        startOperationIfPermitted(new CancelOperation(mSelectedMembershipInfo.id, withRefund), onComplete);
    }

    @Override
    public void onChangeBalance(boolean withRefund) {
        // A balance refund is refused when the balance is zero or negative, before any permission
        // is asked.
        if (mSelectedMembershipInfo == null) return;
        double balance = mSelectedMembershipInfo.getBalance();

        if (withRefund && balance <= 0) {
            ICAlertDialog.warning(R.string.unable_membership_refund);
            return;
        }

        ChangeBalanceOperation operation = new ChangeBalanceOperation(mSelectedMembershipInfo.id, withRefund);

        Runnable onComplete = null;
        if (withRefund) {
            // The lambda reads operation.mRefundAmount when it runs after the task, so it carries
            // the amount entered in the dialog, not the value at creation.
            onComplete = () -> IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("membershipForRefund", mSelectedMembershipInfo)
                    .putUserInfo("balanceForRefund", operation.mRefundAmount)
                    .broadcast();
        }
        startOperationIfPermitted(operation, onComplete);
    }

    @Override
    public void onEditMembershipDone(MembershipOperation.RequestDetails requestDetails) {
        // The selection is copied once so both branches use the same record.
        DBMembershipInfo memberInfo = mSelectedMembershipInfo;
        if (memberInfo == null) return;
        
        // Null details mean a plain edit: the local record is saved first and EditOperation then
        // sends it; otherwise the details from the dialog drive a cancel-and-start-new request.
        if (requestDetails == null) {
            memberInfo.saveWithoutRelations();
            // Uses startOperation directly because permissions were already checked before the
            // edit dialog opened.
            startOperation(new EditOperation(memberInfo.id), null);
        } else {
            startOperation(new CancelAndStartNewOperation(memberInfo.id, requestDetails), null);
        }
    }

    /**
     * Asks for every permission the operation declares, plus shared access when needed, and only
     * then starts it with its follow-up.
     */
    private void startOperationIfPermitted(final MembershipOperation operation, @Nullable final Runnable onComplete) {
        final List<MembershipOperation.RequiredPermission> permissions =
                withSharedAccessPermissionIfNeeded(operation.getRequiredPermissions());
        this.checkMembershipPermissions(permissions, () -> startOperation(operation, onComplete));
    }

    /**
     * For a shared membership MANAGE_SHARED_ACCESS is put first, e.g. [CANCEL, REFUND] becomes
     * [MANAGE_SHARED_ACCESS, CANCEL, REFUND]; otherwise the given list is returned as it is.
     */
    private List<MembershipOperation.RequiredPermission> withSharedAccessPermissionIfNeeded(
            final List<MembershipOperation.RequiredPermission> permissions
    ) {
        if (mSelectedMembershipInfo != null && mSelectedMembershipInfo.isSharedMembership()) {
            final List<MembershipOperation.RequiredPermission> result = new ArrayList<>();
            result.add(MembershipOperation.RequiredPermission.MANAGE_SHARED_ACCESS);
            result.addAll(permissions);
            return result;
        } else {
            return permissions;
        }
    }

    /**
     * Starts the chain with the current employee.
     */
    private void checkMembershipPermissions(final List<MembershipOperation.RequiredPermission> permissions,
                                            final Runnable onGranted) {
        this.checkMembershipPermissions(permissions, DBEmployee.getCurrentUser(), onGranted);
    }

    /**
     * Checks the permissions one at a time: the first goes to PincodeDialog and, on success, the
     * rest are checked with the approving employee, so onGranted runs only after every permission
     * is approved; an empty list runs it at once.
     */
    private void checkMembershipPermissions(final List<MembershipOperation.RequiredPermission> permissions,
                                            final DBEmployee employee,
                                            final Runnable onGranted) {
        if (permissions.isEmpty()) {
            onGranted.run();
        } else {
            final MembershipOperation.RequiredPermission permission = permissions.get(0);
            final List<MembershipOperation.RequiredPermission> remainingPermissions =
                    permissions.subList(1, permissions.size());

            PincodeDialog.runActionWithPermission(
                    employee,
                    permission.permissionId,
                    permission.pincodeTitleRes,
                    permission.deniedMessageRes,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee approvedBy) {
                            checkMembershipPermissions(remainingPermissions, approvedBy, onGranted);
                        }
                    },
                    getChildFragmentManager()
            );
        }
    }

    public void startOperation(final MembershipOperation operation, @Nullable final Runnable onComplete) {
        // Operations that need no input run at once; the others first show the dialog built from
        // getArguments.
        if (!operation.requiresUserInput()) {
            executeTask(operation, onComplete);
            return;
        }
        MembershipOperationDialog dialog = MembershipOperationDialog.newInstance(operation.getArguments());
        dialog.setListener(new MembershipOperationDialog.Listener() {
            @Override
            public void onInputConfirmed(MembershipOperation.RequestDetails requestDetails) {
                // The input is applied to the operation before the task starts, so request values
                // such as dates or amounts are set in time.
                operation.processUserInput(requestDetails);
                executeTask(operation, onComplete);
            }

            @Override
            public void onInputCancelled() {
            }
        });

        dialog.show(getChildFragmentManager(), "generic_operation_dialog");
    }

    /**
     * Shows a progress dialog, runs the operation task and, when it finishes, dismisses the
     * progress dialog and reports the result.
     */
    private void executeTask(final MembershipOperation operation, @Nullable final Runnable onComplete) {
        MembershipOperationTask operationTask = new MembershipOperationTask(operation, (task, success, message) -> {
            ICProgressDialog.dismiss();
            if (success) {
                ICAlertDialog.toastMessage(operation.getSuccessMessageRes());
                // The list refreshes before the follow-up runs; a failed task shows the error
                // message and skips the follow-up.
                onRefresh();
                if (onComplete != null) {
                    onComplete.run();
                }
            } else {
                ICAlertDialog.error(message);
            }
        });
        ICProgressDialog.loading(operation.getProgressMessageRes());
        operationTask.execute();
    }

    /**
     * Sets a new balance directly, or with a refund, lowers the balance by the refunded amount.
     */
    public static class ChangeBalanceOperation extends MembershipOperation {
        /**
         * Public so the fragment can pass the refunded amount to the register after the task.
         */
        public double mRefundAmount;
        private double mNewBalance;
        private final boolean mWithRefund;

        public ChangeBalanceOperation(Integer membershipId, boolean withRefund) {
            super(R.string.change_balance,
                    R.string.save,
                    R.string.changing_balance,
                    R.string.change_balance_successful);
            mMembershipId = membershipId;
            mWithRefund = withRefund;
        }

        @Override
        public void processUserInput(RequestDetails requestDetails) {
            // With a refund the entered amount is subtracted, e.g. balance 50 and refund 20 give a
            // new balance of 30; without one the entered amount becomes the new balance.
            if (mWithRefund) {
                mRefundAmount = requestDetails.mAmount;
                DBMembershipInfo info = getMembershipInfo();
                if (info == null) return;
                double balance = info.getBalance();
                mNewBalance = Money.subtract(balance, mRefundAmount);
            } else {
                mNewBalance = requestDetails.mAmount;
            }
        }

        @Override
        public OperationType getType() {
            return OperationType.CHANGE_BALANCE;
        }

        @Override
        public List<RequiredPermission> getRequiredPermissions() {
            // Needs REFUND in refund mode and CHANGE_BALANCE otherwise.
            return Collections.singletonList(
                    mWithRefund ? RequiredPermission.REFUND : RequiredPermission.CHANGE_BALANCE
            );
        }

        @Override
        public String getEndpoint() {
            return "memberships/changeBalance";
        }

        @Override
        public String getResourcePath() {
            // The resource path is built by the inherited helper from this operation's values.
            return buildChangeBalanceOperationPath(this);
        }

        @Override
        public Double getNewBalance() {
            return mNewBalance;
        }

        @Override
        public Boolean isRefund() {
            return mWithRefund;
        }

        @Override
        public OperationArgs getArguments() {
            return new OperationArgs(getMembershipId(), getType(), mWithRefund);
        }

        @Override
        public FormConfig getFormConfig() {
            DBMembershipInfo info = getMembershipInfo();
            // Falls back to the inherited default form when the membership record is not found.
            if (info == null) return getDefaultConfig(getClass().getName());
            double balance = info.getBalance();
            // Shows the current balance as text and pre-fills the amount field with it; the text
            // and date fields are hidden.
            return new FormConfig.Builder()
                    .setTextFieldVisible(false)
                    .setDateFieldVisible(false)
                    .setMessage("")
                    .setBalanceVisible(true)
                    .setAmountFieldVisible(true)
                    .setInitialBalanceTextValue(LocalizationManager.getString(R.string.current_membership_balance, Money.formatCurrency(balance)))
                    .setInitialAmountValue(balance)
                    .build();
        }
    }

    /**
     * Sends the whole membership record as JSON with no dialog; in this file it only runs after
     * onEditMembershipDone has saved the record.
     */
    public static class EditOperation extends MembershipOperation {
        public EditOperation(Integer membershipId) {
            super(R.string.app_general_edit, R.string.save);
            mMembershipId = membershipId;
        }

        @Override
        public boolean requiresUserInput() {
            return false;
        }

        @Override
        public String getResourcePath() {
            // The resource path is just the endpoint, and the data goes in the request body.
            return getEndpoint();
        }

        @Override
        public String getRequestBody() {
            DBMembershipInfo info = this.getMembershipInfo();
            // The body is null when the membership record cannot be found.
            return info != null ? new JSONObject(info.toMapRepresentation()).toString() : null;
        }

        @Override
        public String getEndpoint() {
            return "memberships/edit";
        }
    }

    /**
     * Either asks the user for a new next charge date or, through the second constructor, sends a
     * date fixed in advance.
     */
    public static class ChangeNextChargeDateOperation extends MembershipOperation {
        private boolean mIsForceMode = false;
        private Date mChargeDate;

        public ChangeNextChargeDateOperation(Integer membershipId) {
            super(R.string.membership_change_next_charge_date,
                    R.string.app_general_cancel,
                    R.string.changing_next_charge_date,
                    R.string.change_next_charge_date_successful,
                    R.string.current_charge_date_is,
                    R.string.next_charge_date_is);
            mMembershipId = membershipId;
        }
        
        /**
         * Force mode skips the dialog; the fragment uses it to apply the date chosen during a
         * RenewNow resume.
         */
        public ChangeNextChargeDateOperation(Integer membershipId, Date chargeDate) {
            this(membershipId);
            mChargeDate = chargeDate;
            mIsForceMode = true;
        }

        @Override
        public boolean requiresUserInput() {
            return !mIsForceMode;
        }

        @Override
        public void processUserInput(RequestDetails requestDetails) {
            // In force mode the preset date is kept and any input is ignored.
            if (!mIsForceMode) {
                mChargeDate = new Date(requestDetails.mDate.getTime());
            }
        }

        @Override
        public OperationType getType() {
            return OperationType.CHANGE_NEXT_CHARGE_DATE;
        }

        @Override
        public List<RequiredPermission> getRequiredPermissions() {
            return Collections.singletonList(RequiredPermission.CHANGE_NEXT_CHARGE_DATE);
        }

        @Override
        public OperationArgs getArguments() {
            return new OperationArgs(getMembershipId(), getType());
        }

        @Override
        public String getResourcePath() {
            return buildMembershipOperationPath(this);
        }

        @Override
        public Date getNextChargeDate() {
            return mChargeDate;
        }

        @Override
        public String getEndpoint() {
            return "memberships/changeNextChargeDate";
        }

        @Override
        public FormConfig getFormConfig() {
            DBMembershipInfo info = getMembershipInfo();
            if (info == null) return getDefaultConfig(getClass().getName());
            // The picker starts at tomorrow, and tomorrow at UTC start of day is the earliest date
            // it allows.
            java.util.Date nextDay = DateUtil.addDaysToDate(DateUtil.beginningOfDay(), 1);

            // The message shows the membership's current next charge date.
            return new FormConfig.Builder()
                    .setMessage(LocalizationManager.getString(getBodyMessageRes(), getFormattedDate(info.nextChargeDate)))
                    .setDateHint(LocalizationManager.getString(getDateHintRes(), ""))
                    .setInitialDateValue(nextDay)
                    .setMinDateValue(DateUtil.utcStartOfDayMillis(nextDay))
                    .setTextFieldVisible(false)
                    .setDateFieldVisible(true)
                    .build();
        }

    }
    /**
     * Cancels a membership with a date, a reason and a choice about moving the balance to store
     * credit, all taken from the dialog.
     */
    public static class CancelOperation extends MembershipOperation {
        private String mStopReason;
        private java.util.Date mCancellationDate;
        private boolean mTransferBalanceToStoreCredit;
        private final boolean mWithRefund;

        public CancelOperation(Integer membershipId, boolean withRefund) {
            super(R.string.cancel_membership,
                    R.string.app_general_cancel,
                    R.string.canceling_membership,
                    R.string.membership_cancellation_successful,
                    R.string.membership_cancel_reason,
                    R.string.cancellation_date);
            mMembershipId = membershipId;
            mWithRefund = withRefund;
        }

        @Override
        public void processUserInput(RequestDetails requestDetails) {
            mCancellationDate = requestDetails.mDate;
            mStopReason = requestDetails.mText;
            mTransferBalanceToStoreCredit = requestDetails.mTransferBalanceToStoreCredit;
        }

        @Override
        public OperationType getType() {
            return OperationType.CANCEL;
        }

        @Override
        public List<RequiredPermission> getRequiredPermissions() {
            // Needs CANCEL, plus REFUND when the cancellation includes a refund.
            if (!mWithRefund) {
                return Collections.singletonList(RequiredPermission.CANCEL);
            }
            return Arrays.asList(RequiredPermission.CANCEL, RequiredPermission.REFUND);
        }

        @Override
        public OperationArgs getArguments() {
            return new OperationArgs(getMembershipId(), getType(), mWithRefund);
        }

        @Override
        public String getResourcePath() {
            return getEndpoint();
        }

        @Override
        public String getRequestBody() {
            // The body carries the membership id, the cancellation date formatted with the sync
            // send formatter, the reason and the store-credit flag.
            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("membershipId", mMembershipId);
            requestParams.put("cancellationDate", SyncableEntity.getSendDateFormatter().format(mCancellationDate));
            requestParams.put("stopReason", mStopReason);
            requestParams.put("TransferBalanceToStoreCredit", mTransferBalanceToStoreCredit);

            return new JSONObject(requestParams).toString();
        }

        @Override
        public String getEndpoint() {
            return "memberships/cancel";
        }

        @Override
        public FormConfig getFormConfig() {
            // In refund mode the form does not read the membership and shows no balance; the
            // reason is pre-filled in both modes.
            if (mWithRefund) {
                return new FormConfig.Builder()
                        .setMessage(getBodyMessage())
                        .setDateHint(getDateHint())
                        .setTextFieldVisible(true)
                        .setInitialTextValue(LocalizationManager.getString(R.string.stopped_by_employee))
                        .setDateFieldVisible(true)
                        .build();
            }
            // Without a refund the current balance is shown, and a missing record falls back to
            // the default form.
            DBMembershipInfo info = getMembershipInfo();
            if (info == null) return getDefaultConfig(getClass().getName());
            return new FormConfig.Builder()
                    .setMessage(getBodyMessage())
                    .setDateHint(getDateHint())
                    .setTextFieldVisible(true)
                    .setInitialTextValue(LocalizationManager.getString(R.string.stopped_by_employee))
                    .setInitialBalanceTextValue(LocalizationManager.getString(R.string.current_membership_balance,
                            Money.formatCurrency(info.getBalance())))
                    .setDateFieldVisible(true)
                    .setBalanceVisible(true)
                    .build();
        }
    }
    /**
     * Cancels one membership and creates a new one in a single request built from the edit
     * dialog's details, with no operation dialog of its own.
     */
    public static class CancelAndStartNewOperation extends MembershipOperation {
        private RequestDetails mRequestDetails;

        public CancelAndStartNewOperation(Integer membershipId, RequestDetails details) {
            super(R.string.cancel_and_start_new, R.string.save);
            mMembershipId = membershipId;
            mRequestDetails = details;
        }

        @Override
        public boolean requiresUserInput() {
            return false;
        }

        @Override
        public String getResourcePath() {
            return getEndpoint();
        }

        @Override
        public List<RequiredPermission> getRequiredPermissions() {
            // Needs only CANCEL, which the fragment asked for before opening the edit dialog.
            return Collections.singletonList(RequiredPermission.CANCEL);
        }

        @Override
        public String getEndpoint() {
            return "/memberships/cancelAndStartNew";
        }

        @Override
        public String getRequestBody() {
            // The new membership is sent as the map from the details, next to the cancellation
            // date, reason and balance action id.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("CancellingMembershipId", mMembershipId);
            requestBody.put("CancellationDate", SyncableEntity.getSendDateFormatter().format(mRequestDetails.mDate));
            requestBody.put("CancellationReason", mRequestDetails.mText);
            requestBody.put("BalanceTransferAction", mRequestDetails.mBalanceActionId);
            requestBody.put("NewMembershipInfo", mRequestDetails.mInfoAsMap);
            return new JSONObject(requestBody).toString();
        }
    }

    /**
     * Resumes a membership as renew now, reschedule renewal or reactivate, each with its own
     * strings and required permission.
     */
    public static class ResumeOperation extends MembershipOperation {
        private final MembershipActivationType mActivationType;
        private Date mChargeDate;
        private final Date mCalculatedNextChargeDate;

        /**
         * Private so instances come only from create, which supplies the strings for the
         * activation type.
         */
        private ResumeOperation(int membershipId, MembershipActivationType activationType, int titleRes, int buttonTitleRes, int progressMessageRes, int successMessageRes, int bodyMessageRes, int dateHintRes) {
            super(titleRes, buttonTitleRes, progressMessageRes, successMessageRes, bodyMessageRes, dateHintRes);
            mMembershipId = membershipId;
            mActivationType = activationType;
            // The suggested next charge date is computed once, when the operation is built, and
            // stored as a java.sql.Date, or null when none is computed.
            java.util.Date calcDate = calculateNextChargeDate(true);
            mCalculatedNextChargeDate = calcDate != null ? new Date(calcDate.getTime()) : null;
        }

        public static ResumeOperation create(int membershipId, MembershipActivationType activationType) {
            switch (activationType) {
                case RenewNow:
                    return new ResumeOperation(
                            membershipId,
                            activationType,
                            R.string.membership_renew,
                            R.string.membership_renew,
                            R.string.renewing_membership,
                            R.string.membership_renewal_successful,
                            R.string.customer_charged_membership,
                            R.string.next_charge_date_is);

                case RescheduleRenewal:
                    return new ResumeOperation(
                            membershipId,
                            activationType,
                            R.string.reschedule_membership,
                            R.string.reschedule,
                            R.string.rescheduling_membership,
                            R.string.reschedule_membership_successful,
                            R.string.current_charge_date_is,
                            R.string.next_charge_date_is);
                case Reactivate:
                    return new ResumeOperation(
                            membershipId,
                            activationType,
                            R.string.membership_reactivate,
                            R.string.membership_reactivate,
                            R.string.membership_reactivating,
                            R.string.membership_reactivate_successful,
                            R.string.expire_cancel_date,
                            R.string.next_charge_date_is);
                default:
                    // Any activation type other than the three handled ones is rejected.
                    throw new IllegalArgumentException("Unsupported activation type: " + activationType);
            }
        }

        @Override
        public void processUserInput(RequestDetails requestDetails) {
            mChargeDate = new Date(requestDetails.mDate.getTime());
        }

        @Override
        public OperationType getType() {
            return OperationType.RESUME;
        }

        @Override
        public List<RequiredPermission> getRequiredPermissions() {
            // The required permission comes from the activation type itself.
            return Collections.singletonList(mActivationType.getRequiredPermission());
        }

        @Override
        public OperationArgs getArguments() {
            return new OperationArgs(getMembershipId(), getType(), getActivationType());
        }

        @Override
        public String getResourcePath() {
            return buildResumeOperationPath(this);
        }

        @Override
        public String getEndpoint() {
            return "memberships/resume";
        }

        @Override
        public MembershipActivationType getActivationType() {
            return mActivationType;
        }

        @Override
        public Date getNextChargeDate() {
            return mChargeDate;
        }
        
        /**
         * True only when both dates exist and fall on different days, e.g. calculated the 10th and
         * picked the 12th; keeping the 10th gives false, so no follow-up date change is sent.
         */
        public boolean wasDateChangedByUser() {
            return mCalculatedNextChargeDate != null 
                    && mChargeDate != null 
                    && !DateUtil.isSameDate(mCalculatedNextChargeDate, mChargeDate);
        }

        @Override
        public FormConfig getFormConfig() {
            DBMembershipInfo info = getMembershipInfo();
            if (info == null) return getDefaultConfig(getClass().getName());
            FormConfig.Builder builder = new FormConfig.Builder();
            builder.setTextFieldVisible(false);
            java.util.Date nextDay = DateUtil.addDaysToDate(DateUtil.beginningOfDay(), 1);

            // Reschedule shows the current next charge date and allows dates from tomorrow on;
            // reactivate shows the finish date with no minimum; renew now uses the plain body
            // message with a minimum of tomorrow. All three start at the calculated date.
            switch (getActivationType()) {

                case RescheduleRenewal:
                    builder.setMessage(LocalizationManager.getString(getBodyMessageRes(), getFormattedDate(info.nextChargeDate)))
                            .setDateHint(LocalizationManager.getString(getDateHintRes(), ""))
                            .setInitialDateValue(mCalculatedNextChargeDate)
                            .setMinDateValue(DateUtil.utcStartOfDayMillis(nextDay))
                            .setDateFieldVisible(true);
                    break;
                case Reactivate:
                    builder.setMessage(LocalizationManager.getString(getBodyMessageRes(), getFormattedDate(info.finishDate)))
                            .setDateHint(LocalizationManager.getString(getDateHintRes(), ""))
                            .setInitialDateValue(mCalculatedNextChargeDate)
                            .setDateFieldVisible(true);
                    break;
                default:
                    builder.setMessage(getBodyMessage())
                            .setDateHint(LocalizationManager.getString(getDateHintRes(), ""))
                            .setInitialDateValue(mCalculatedNextChargeDate)
                            .setMinDateValue(DateUtil.utcStartOfDayMillis(nextDay))
                            .setDateFieldVisible(true);
                    break;
            }

            return builder.build();
        }
    }
    /**
     * Suspends a membership until a date picked in the dialog.
     */
    public static class SuspendOperation extends MembershipOperation {
        private Date mChargeDate;

        public SuspendOperation(Integer membershipId) {
            super(R.string.membership_suspend,
                    R.string.app_general_cancel,
                    R.string.membership_suspending,
                    R.string.membership_suspend_successful,
                    R.string.current_charge_date_is,
                    R.string.next_charge_date_is);
            mMembershipId = membershipId;
        }

        @Override
        public void processUserInput(RequestDetails requestDetails) {
            // The picked date is copied into a java.sql.Date for the request.
            mChargeDate = new Date(requestDetails.mDate.getTime());
        }

        @Override
        public OperationType getType() {
            return OperationType.SUSPEND;
        }

        @Override
        public List<RequiredPermission> getRequiredPermissions() {
            // Uses the same permission as reactivation.
            return Collections.singletonList(RequiredPermission.SUSPEND_REACTIVATE);
        }

        @Override
        public OperationArgs getArguments() {
            return new OperationArgs(getMembershipId(), getType());
        }

        @Override
        public String getResourcePath() {
            return buildMembershipOperationPath(this);
        }

        @Override
        public Date getNextChargeDate() {
            return mChargeDate;
        }

        @Override
        public String getEndpoint() {
            return "memberships/suspend";
        }

        @Override
        public FormConfig getFormConfig() {
            DBMembershipInfo info = getMembershipInfo();
            if (info == null) return getDefaultConfig(getClass().getName());
            // The picker starts at tomorrow and allows nothing earlier; the message shows the
            // current next charge date.
            java.util.Date nextDay = DateUtil.addDaysToDate(DateUtil.beginningOfDay(), 1);

            return new FormConfig.Builder()
                    .setMessage(LocalizationManager.getString(getBodyMessageRes(), getFormattedDate(info.nextChargeDate)))
                    .setDateHint(LocalizationManager.getString(getDateHintRes(), ""))
                    .setInitialDateValue(nextDay)
                    .setMinDateValue(DateUtil.utcStartOfDayMillis(nextDay))
                    .setTextFieldVisible(false)
                    .setDateFieldVisible(true)
                    .build();
        }

    }

    /**
     * Moves the membership balance to store credit with no input; the fragment has the user
     * confirm before it starts.
     */
    public static class TransferBalanceOperation extends MembershipOperation {
        public TransferBalanceOperation(Integer membershipId) {
            super(R.string.transfer_balance_to_store_credit,
                    R.string.app_general_cancel,
                    R.string.transfer_balance_to_store_credit,
                    R.string.transfer_balance_successful);
            mMembershipId = membershipId;
        }

        @Override
        public boolean requiresUserInput() {
            return false;
        }

        @Override
        public OperationType getType() {
            return OperationType.TRANSFER_BALANCE;
        }

        @Override
        public List<RequiredPermission> getRequiredPermissions() {
            // Needs CHANGE_BALANCE, the same permission as a balance change without refund.
            return Collections.singletonList(RequiredPermission.CHANGE_BALANCE);
        }

        @Override
        public OperationArgs getArguments() {
            return new OperationArgs(getMembershipId(), getType());
        }

        @Override
        public String getResourcePath() {
            return buildMembershipOperationPath(this);
        }

        @Override
        public String getEndpoint() {
            return "memberships/transferBalance";
        }
    }
}
