/*
 * Represents membership changes the app asks the server to make. Subclasses fill in the endpoint,
 * the type, the permissions and the dialog form. OperationArgs holds enough to rebuild an
 * operation: createOperation picks a concrete subclass nested in CustomerMembershipsFragment by
 * type. The dialog shows getFormConfig and returns a RequestDetails, which processUserInput
 * receives. getResourcePath then builds the query from the id and from the getters the subclass
 * overrides. The static path builders all start from buildMembershipOperationPath, so membershipId
 * is always the first parameter and extra ones are appended after it.
 */
package com.velmeren.UI.Modules.Customers.Memberships;

import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A change of a customer's membership made on the server (memberships/*): what it asks the user
 * (the dialog's form), the permissions it needs, and the request it sends. The subclasses in
 * CustomerMembershipsFragment are the single operations.
 */
public abstract class MembershipOperation {

    /** The permissions an operation needs; each is asked for with a PIN when the user lacks it. */
    public enum RequiredPermission {
        /**
         * All seven constants share one denied message. They differ only in their id and in the
         * title of the PIN prompt.
         */
        CANCEL(1150, R.string.membership_pincode_cancel, R.string.membership_permission_denied),
        REFUND(1151, R.string.enter_managers_pincode_to_make_refund, R.string.membership_permission_denied),
        CHANGE_BALANCE(1152, R.string.membership_pincode_change_balance, R.string.membership_permission_denied),
        CHANGE_NEXT_CHARGE_DATE(1153, R.string.membership_pincode_change_charge_date, R.string.membership_permission_denied),
        SUSPEND_REACTIVATE(1154, R.string.membership_pincode_suspend, R.string.membership_permission_denied),
        RENEW(1155, R.string.membership_pincode_renew, R.string.membership_permission_denied),
        MANAGE_SHARED_ACCESS(1156, R.string.membership_pincode_shared, R.string.membership_permission_denied);

        public final int permissionId;
        public final int pincodeTitleRes;
        public final int deniedMessageRes;

        RequiredPermission(int permissionId, int pincodeTitleRes, int deniedMessageRes) {
            this.permissionId = permissionId;
            this.pincodeTitleRes = pincodeTitleRes;
            this.deniedMessageRes = deniedMessageRes;
        }
    }

    /** How a stopped membership starts again. */
    public enum MembershipActivationType {
        /**
         * RenewNow needs the RENEW permission, while the other two activation types both need
         * SUSPEND_REACTIVATE.
         */
        RenewNow(RequiredPermission.RENEW),
        RescheduleRenewal(RequiredPermission.SUSPEND_REACTIVATE),
        Reactivate(RequiredPermission.SUSPEND_REACTIVATE);

        private final RequiredPermission mRequiredPermission;

        MembershipActivationType(RequiredPermission requiredPermission) {
            mRequiredPermission = requiredPermission;
        }

        public RequiredPermission getRequiredPermission() {
            return mRequiredPermission;
        }
    }

    /**
     * Each value maps to one subclass in OperationArgs.createOperation. TRANSFER_BALANCE has no
     * case of its own and is reached through the default branch.
     */
    public enum OperationType {
        CHANGE_BALANCE,
        CHANGE_NEXT_CHARGE_DATE,
        CANCEL,
        RESUME,
        SUSPEND,
        TRANSFER_BALANCE
    }

    /** What the operation dialog needs to build the operation again (it outlives the caller). */
    public static class OperationArgs implements Serializable {
        /**
         * Only CHANGE_BALANCE and CANCEL read withRefund, and only RESUME reads activationType.
         * The others ignore both, which is why the public constructors fill them with false or
         * null.
         */
        public final Integer membershipId;
        public final OperationType type;
        public final boolean withRefund;
        public final MembershipActivationType activationType;

        public OperationArgs(Integer membershipId, OperationType type) {
            this(membershipId, type, false, null);
        }

        public OperationArgs(Integer membershipId, OperationType type, boolean withRefund) {
            this(membershipId, type, withRefund, null);
        }

        public OperationArgs(Integer membershipId, OperationType type, MembershipActivationType activationType) {
            this(membershipId, type, false, activationType);
        }

        private OperationArgs(Integer membershipId, OperationType type, boolean withRefund, MembershipActivationType activationType) {
            this.membershipId = membershipId;
            this.type = type;
            this.withRefund = withRefund;
            this.activationType = activationType;
        }

        /** The operation these arguments describe. */
        public MembershipOperation createOperation() {
            // type must not be null, because a switch on a null enum throws NullPointerException.
            // Any constant without its own case gets a TransferBalanceOperation.
            switch (type) {
                case CHANGE_BALANCE:
                    return new CustomerMembershipsFragment.ChangeBalanceOperation(membershipId, withRefund);
                case CHANGE_NEXT_CHARGE_DATE:
                    return new CustomerMembershipsFragment.ChangeNextChargeDateOperation(membershipId);
                case CANCEL:
                    return new CustomerMembershipsFragment.CancelOperation(membershipId, withRefund);
                case RESUME:
                    return CustomerMembershipsFragment.ResumeOperation.create(membershipId, activationType);
                case SUSPEND:
                    return new CustomerMembershipsFragment.SuspendOperation(membershipId);
                default:
                    return new CustomerMembershipsFragment.TransferBalanceOperation(membershipId);
            }
        }
    }

    /** What the user entered in the operation dialog or the edit dialog. */
    public static class RequestDetails {
        /**
         * mAmount is a primitive, so it stays 0 when the amount field is hidden. mDate and mText
         * stay null when their fields are hidden. MembershipOperationDialog never sets
         * mBalanceActionId or mInfoAsMap.
         */
        public double mAmount;
        public Date mDate;
        public String mText;
        public boolean mTransferBalanceToStoreCredit;
        public Integer mBalanceActionId;
        public Map<String, Object> mInfoAsMap;
    }

    /** Which fields the operation dialog shows, with their first values. */
    public static class FormConfig {
        /**
         * message starts as "" so setText on the message view gets text even when the builder
         * never sets one. Every visibility flag defaults to false, so a field shows only when its
         * setter is called with true. A null minDateValue means the picker has no lower limit.
         */
        public String message = "";
        public boolean textFieldVisible;
        public String initialTextValue;
        public boolean dateFieldVisible;
        public String dateHint;
        public Date initialDateValue;
        public Long minDateValue;
        public boolean amountFieldVisible;
        public Double initialAmountValue;
        public boolean balanceVisible;
        public String initialBalanceTextValue;

        public static class Builder {
            /**
             * build returns this same instance, so setters called after build still change the
             * built config.
             */
            private final FormConfig mConfig = new FormConfig();

            public Builder setMessage(String message) { mConfig.message = message; return this; }
            public Builder setTextFieldVisible(boolean visible) { mConfig.textFieldVisible = visible; return this; }
            public Builder setInitialTextValue(String value) { mConfig.initialTextValue = value; return this; }
            public Builder setDateFieldVisible(boolean visible) { mConfig.dateFieldVisible = visible; return this; }
            public Builder setDateHint(String hint) { mConfig.dateHint = hint; return this; }
            public Builder setInitialDateValue(Date date) { mConfig.initialDateValue = date; return this; }
            /**
             * The value is epoch milliseconds, which is what DatePicker.setMinDate takes.
             */
            public Builder setMinDateValue(long utcMillis) { mConfig.minDateValue = utcMillis; return this; }
            public Builder setAmountFieldVisible(boolean visible) { mConfig.amountFieldVisible = visible; return this; }
            public Builder setInitialAmountValue(double amount) { mConfig.initialAmountValue = amount; return this; }
            public Builder setBalanceVisible(boolean visible) { mConfig.balanceVisible = visible; return this; }
            public Builder setInitialBalanceTextValue(String text) { mConfig.initialBalanceTextValue = text; return this; }

            public FormConfig build() {
                return mConfig;
            }
        }
    }

    /**
     * No constructor here sets this field, so each subclass has to assign it. getMembershipInfo
     * and every path builder read it.
     */
    protected Integer mMembershipId;
    private final int mTitleRes;
    private final int mButtonTitleRes;
    private final int mProgressMessageRes;
    private final int mSuccessMessageRes;
    /**
     * A value of 0 means "no string": getBodyMessage and getDateHint then return "" rather than
     * looking up resource 0.
     */
    private final int mBodyMessageRes;
    private final int mDateHintRes;

    protected MembershipOperation(int titleRes, int buttonTitleRes) {
        // Uses the generic progress and success messages and no body or date hint.
        this(titleRes, buttonTitleRes, R.string.membership_operation_progress, R.string.membership_operation_successful);
    }

    protected MembershipOperation(int titleRes, int buttonTitleRes, int progressMessageRes, int successMessageRes) {
        this(titleRes, buttonTitleRes, progressMessageRes, successMessageRes, 0, 0);
    }

    protected MembershipOperation(int titleRes, int buttonTitleRes, int progressMessageRes, int successMessageRes,
                                  int bodyMessageRes, int dateHintRes) {
        mTitleRes = titleRes;
        mButtonTitleRes = buttonTitleRes;
        mProgressMessageRes = progressMessageRes;
        mSuccessMessageRes = successMessageRes;
        mBodyMessageRes = bodyMessageRes;
        mDateHintRes = dateHintRes;
    }

    public Integer getMembershipId() {
        return mMembershipId;
    }

    public DBMembershipInfo getMembershipInfo() {
        // Reads the local database row on every call. A null id returns null without any lookup.
        return mMembershipId == null ? null : SyncableEntity.findById(DBMembershipInfo.class, mMembershipId);
    }

    public int getTitleRes() { return mTitleRes; }

    public int getButtonTitleRes() { return mButtonTitleRes; }

    public int getProgressMessageRes() { return mProgressMessageRes; }

    public int getSuccessMessageRes() { return mSuccessMessageRes; }

    protected int getBodyMessageRes() { return mBodyMessageRes; }

    protected int getDateHintRes() { return mDateHintRes; }

    protected String getBodyMessage() {
        return mBodyMessageRes == 0 ? "" : LocalizationManager.getString(mBodyMessageRes);
    }

    protected String getDateHint() {
        return mDateHintRes == 0 ? "" : LocalizationManager.getString(mDateHintRes);
    }

    protected static String getFormattedDate(Date date) {
        return date == null ? "" : LocalizationManager.getFormattedDate(date);
    }

    /** Operations ask for input in a dialog unless they say otherwise. */
    public boolean requiresUserInput() {
        return true;
    }

    /**
     * Does nothing by default, so an operation that doesn't override it ignores what the user
     * entered.
     */
    public void processUserInput(RequestDetails requestDetails) {
    }

    public OperationType getType() {
        // With the default null type, getArguments yields args whose createOperation would throw,
        // so any operation that the dialog shows must override this.
        return null;
    }

    public List<RequiredPermission> getRequiredPermissions() {
        // The default operation lists no permissions at all.
        return Collections.emptyList();
    }

    public abstract String getEndpoint();

    /** The endpoint with the query the operation sends; the body stays empty unless getRequestBody says otherwise. */
    public String getResourcePath() {
        // The change-balance and resume builders below add their own parameters on top of this
        // base path.
        return buildMembershipOperationPath(this);
    }

    public String getRequestBody() {
        return null;
    }

    public Double getNewBalance() { return null; }

    public Boolean isRefund() { return null; }

    public Date getNextChargeDate() { return null; }

    public MembershipActivationType getActivationType() { return null; }

    /**
     * Only the id and the type are carried over, so withRefund becomes false and activationType
     * null. An operation that depends on either must override this, or the dialog rebuilds it
     * without them.
     */
    public OperationArgs getArguments() {
        return new OperationArgs(getMembershipId(), getType());
    }

    public FormConfig getFormConfig() {
        return getDefaultConfig(getClass().getName());
    }

    /** A form with only the operation's message, when the membership can't be read. */
    protected FormConfig getDefaultConfig(String operationName) {
        // All visibility flags stay false, so the dialog shows just the body message with a
        // confirm and a cancel button.
        return new FormConfig.Builder().setMessage(getBodyMessage()).build();
    }

    /**
     * The next charge date a resumed membership would get: its own when still ahead, else
     * tomorrow (or, not counting from today, its own as stored).
     */
    protected Date calculateNextChargeDate(boolean fromToday) {
        // tomorrow is midnight at the start of the next day. A stored date three days ahead is
        // kept, and a date exactly at that midnight is also kept because it is not before it. A
        // stored date of yesterday, or a null one, becomes tomorrow.
        DBMembershipInfo info = getMembershipInfo();
        Date tomorrow = DateUtil.addDaysToDate(DateUtil.beginningOfDay(), 1);
        // With no local row, counting from today still gives tomorrow. Otherwise the result is
        // null, so the path then carries no nextChargeDate parameter.
        if (info == null) return fromToday ? tomorrow : null;
        if (!fromToday) return info.nextChargeDate;
        return info.nextChargeDate != null && !info.nextChargeDate.before(tomorrow) ? info.nextChargeDate : tomorrow;
    }

    // region Paths

    public static String buildMembershipOperationPath(MembershipOperation operation) {
        // For membership 42 this gives "<endpoint>?membershipId=42". A null id is appended as the
        // text "null".
        StringBuilder path = new StringBuilder(operation.getEndpoint()).append("?membershipId=").append(operation.getMembershipId());
        Date chargeDate = operation.getNextChargeDate();
        if (chargeDate != null) {
            // The date is formatted with the same formatter used for syncing, then URI-encoded so
            // that any reserved characters in it can't break the query.
            path.append("&nextChargeDate=").append(android.net.Uri.encode(SyncableEntity.getSendDateFormatter().format(chargeDate)));
        }
        return path.toString();
    }

    public static String buildChangeBalanceOperationPath(MembershipOperation operation) {
        // For a new balance of 25.5 with refund this appends "&newBalance=25.5&isRefund=true". A
        // null balance becomes "0.0" and a null refund flag becomes false. String.valueOf(double)
        // always uses a dot, but it switches to exponent form from ten million up, for example
        // "1.0E7".
        return String.format(Locale.US, "%s&newBalance=%s&isRefund=%s", buildMembershipOperationPath(operation),
                String.valueOf(operation.getNewBalance() == null ? 0d : operation.getNewBalance()),
                Boolean.TRUE.equals(operation.isRefund()));
    }

    public static String buildResumeOperationPath(MembershipOperation operation) {
        MembershipActivationType type = operation.getActivationType();
        // The constant name is sent as it stands, for example "&activationType=RenewNow", so
        // renaming a constant changes what the server receives.
        return buildMembershipOperationPath(operation) + (type == null ? "" : "&activationType=" + type.name());
    }

    // endregion
}
