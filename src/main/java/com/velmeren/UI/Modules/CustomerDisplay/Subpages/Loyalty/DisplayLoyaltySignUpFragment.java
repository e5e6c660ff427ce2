/*
 * Drives the loyalty screen on a customer-facing display, showing one of four panels at a time: a
 * sign-up prompt, a sign-up success message, a member info panel with a rewards summary, or an
 * error panel. The host pushes the state, customer info and order info through setters, and each
 * setter calls invalidateView. invalidateView does nothing until the view exists, and
 * onViewCreated calls it once more, so setters may run before or after view creation. Button
 * presses go back to the host through EventListener. In the info state for point-based programs, a
 * nested adapter builds the discount list for the active loyalty provider; row clicks send a
 * selection, unselection or Thanx reward id through the CustomerDisplayClient singleton, and
 * discount data-change broadcasts reload the list.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DisplayLoyaltySignUpFragment extends ICFragment
{
    private OrderInfo mOrderInfo;
    private CustomerInfo mCustomerInfo;

    private View mSignUpSuccessLayout;
    private View mInfoLayout;
    private View mErrorLayout;
    private TextView mSuccessTitleTextView;
    private TextView mInfoTitleTextView;
    private TextView mInfoSubTitleTextView;
    private TextView mInfoRewardsSummaryTextView;
    private TextView mInfoRewardsSummaryDisclaimerTextView;
    private ListView mDiscountsList;
    private DiscountsAdapter mDiscountsAdapter;

    private View mSignUpLayout;
    private TextView mSignUpQuestionTextView;
    private TextView mSignUpDisclaimerTextView;
    private TextView mSignUpErrorTextView;
    private Button mSignUpButton;
    private Button mSignUpCancelButton;
    private Button mErrorBackButton;

    /**
     * Selects which panel invalidateView shows; a new fragment starts on the sign-up prompt.
     */
    private @State int mState = STATE_SIGN_UP;

    /**
     * Registered and unregistered through observeBroadcasts; reloadDiscountsIfNeeded ignores
     * events that arrive while there is no view or while the list is hidden.
     */
    private final BroadcastReceiver mDiscountsDidChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadDiscountsIfNeeded();
        }
    };

    /**
     * The host must implement this interface; getListener casts the base listener to it, so a
     * listener of any other type fails with ClassCastException at the cast.
     */
    public interface EventListener extends ICFragment.EventListener
    {
        void onLoyaltySignUpPressed();
        void onLoyaltySignUpDeclined();
        void onLoyaltySignUpDismiss();
    }

    public static final int STATE_SIGN_UP = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_INFO = 3;
    public static final int STATE_ERROR = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface State
    {}

    public DisplayLoyaltySignUpFragment() {
        // Required empty public constructor
    }

    /**
     * No range check; with a value outside the four constants, invalidateView hides all four
     * panels.
     */
    public void setState(@State int state)
    {
        mState = state;
        invalidateView();
    }

    /**
     * Before onCreateView the adapter is null, and onCreateView copies mCustomerInfo into the new
     * adapter, so calling this before the view exists loses nothing.
     */
    public void setCustomerInfo(CustomerInfo customerInfo)
    {
        mCustomerInfo = customerInfo;
        if (mDiscountsAdapter != null) {
            mDiscountsAdapter.setCustomerInfo(customerInfo);
        }
        invalidateView();
    }

    /**
     * Same pattern as setCustomerInfo; the adapter reads applied discounts from this object, so a
     * new OrderInfo is how applied rows change.
     */
    public void setOrderInfo(OrderInfo orderInfo)
    {
        mOrderInfo = orderInfo;
        if (mDiscountsAdapter != null) {
            mDiscountsAdapter.setOrderInfo(orderInfo);
        }
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Keeps the base class subscriptions, and passes the same observe flag through for the
        // DBDiscount data-change event.
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcasts(observe, mDiscountsDidChange,
                SyncableEntity.getDataDidChangeEventName(DBDiscount.class));
    }

    /**
     * The list is shown only in the info state, and only when the loyalty program uses point-based
     * discounts.
     */
    private boolean isDiscountsVisible() {
        return mState == STATE_INFO && DBLoyaltyProgram.isPointBasedDiscount();
    }
    /**
     * A broadcast can arrive before the view is created or after it is destroyed, so every
     * reference is checked first. A hidden list is not reloaded and keeps its old rows until the
     * next invalidateView in the info state.
     */
    private void reloadDiscountsIfNeeded() {
        if (getView() == null ||
                mDiscountsList == null ||
                mDiscountsAdapter == null) {
            return;
        }

        if (isDiscountsVisible()) {
            mDiscountsAdapter.reloadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_customer_display_loyalty_signup, container, false);

        mSignUpSuccessLayout = v.findViewById(R.id.loyalty_sign_up_success_layout);
        mSuccessTitleTextView = (TextView) v.findViewById(R.id.loyalty_success_title_text_view);
        mSignUpLayout = v.findViewById(R.id.loyalty_sign_up_layout);
        mErrorLayout = v.findViewById(R.id.loyalty_error_layout);
        mInfoLayout = v.findViewById(R.id.loyalty_info_layout);
        mInfoTitleTextView = (TextView) v.findViewById(R.id.loyalty_info_title_text_view);
        mInfoSubTitleTextView = (TextView) v.findViewById(R.id.loyalty_info_subtitle_text_view);
        mInfoRewardsSummaryTextView = (TextView) v.findViewById(R.id.loyalty_info_rewards_summary_text_view);
        mInfoRewardsSummaryDisclaimerTextView = (TextView) v.findViewById(R.id.loyalty_info_rewards_disclaimer_text_view);
        mDiscountsList = (ListView) v.findViewById(R.id.discounts_list);

        mSignUpErrorTextView = (TextView) v.findViewById(R.id.loyalty_sign_up_error);
        mSignUpQuestionTextView = (TextView) v.findViewById(R.id.loyalty_sign_up_question);
        mSignUpDisclaimerTextView = (TextView) v.findViewById(R.id.loyalty_sign_up_disclaimer);

        mSignUpButton = (Button) v.findViewById(R.id.loyalty_sign_up_button);
        mSignUpCancelButton = (Button) v.findViewById(R.id.loyalty_cancel_button);
        mErrorBackButton = (Button) v.findViewById(R.id.loyalty_error_button);
        Button dismissButton = (Button) v.findViewById(R.id.loyalty_sign_up_dismiss_button);

        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The listener can be null when the fragment has no host, so presses are dropped
                // rather than crashing.
                EventListener listener = getListener();
                if(listener != null) {
                    listener.onLoyaltySignUpPressed();
                }
            }
        });

        // Cancel on the sign-up panel and Back on the error panel share one handler, and both
        // report a decline.
        mSignUpCancelButton.setOnClickListener(mCancelButtonListener);
        mErrorBackButton.setOnClickListener(mCancelButtonListener);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                EventListener listener = getListener();
                if(listener != null) {
                    listener.onLoyaltySignUpDismiss();
                }
            }
        });

        // A fresh adapter is created for each new view and seeded with whatever order and customer
        // info were set earlier. Its list stays empty until reloadData, which the onViewCreated
        // call to invalidateView triggers when the list is visible.
        mDiscountsAdapter = new DiscountsAdapter();
        mDiscountsAdapter.setOrderInfo(mOrderInfo);
        mDiscountsAdapter.setCustomerInfo(mCustomerInfo);
        mDiscountsList.setAdapter(mDiscountsAdapter);
        mDiscountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The non-Thanx branches of handleDiscountClick dereference mOrderInfo, and every
                // branch sends it, so clicks without order info are ignored.
                if (mDiscountsAdapter == null || mOrderInfo == null) {
                    return;
                }
                DBDiscount discount = (DBDiscount) mDiscountsAdapter.getItem(position);
                if (discount == null) {
                    return;
                }
                handleDiscountClick(discount);
            }
        });

        return v;
    }

    /**
     * For Thanx, only one reward id is held at a time, and a click toggles it: with "A" selected,
     * clicking A clears it and clicking B replaces it with "B". The whole customer info is then
     * resent. For other programs, a click unselects an already applied discount, and selects a new
     * one only when the adapter says enough points remain. Nothing here redraws the list; rows
     * reflect a change only when getView next runs.
     */
    private void handleDiscountClick(DBDiscount discount) {
        if (DBLoyaltyProgram.isThanx()) {
            if (mCustomerInfo == null) {
                return;
            }
            boolean removeDiscount = Objects.equals(mCustomerInfo.getThanxRewardId(), discount.couponCode);
            String rewardId = removeDiscount ? null : discount.couponCode;
            mCustomerInfo.setThanxRewardId(rewardId);

            DBOrder.OrderCustomerInfo customerInfo = new DBOrder.OrderCustomerInfo(mCustomerInfo);
            CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, customerInfo);
        } else if (mOrderInfo.getAppliedLoyaltyDiscounts().contains(discount.id)) {
            CustomerDisplayClient.getInstance().sendUnSelectedDiscount(mOrderInfo, discount.id);
        } else if (mDiscountsAdapter.discountCanBeApplied(discount)){
            CustomerDisplayClient.getInstance().sendSelectedDiscount(mOrderInfo, discount.id);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Text sizes are applied to the whole tree before the first fill, which uses any info set
        // before the view existed.
        ICAppearanceManager.updateTextSizes(view);
        invalidateView();
    }

    @Override
    public EventListener getListener()
    {
        // Narrows the base listener to this fragment's interface; callers still need a null check.
        return (EventListener)super.getListener();
    }

    private final View.OnClickListener mCancelButtonListener = (view) -> {
        EventListener listener = getListener();
        if(listener != null) {
            listener.onLoyaltySignUpDeclined();
        }
    };

    /**
     * Rebuilds the whole screen from mState, mCustomerInfo, mOrderInfo and the loyalty program
     * settings, so it can be called any number of times. The sign-up controls are recomputed only
     * while that panel is visible.
     */
    public void invalidateView()
    {
        if(getView() == null) {
            return;
        }

        // The success and info panels share one title; getSuccessMessageTitle picks its wording
        // from mState.
        final CharSequence message = getSuccessMessageTitle();

        mSuccessTitleTextView.setText(message);
        mInfoTitleTextView.setText(message);

        updateLoyaltySummary();

        boolean isSignUpStep = mState == STATE_SIGN_UP;
        mSignUpLayout.setVisibility(isSignUpStep ? View.VISIBLE : View.GONE);
        if (isSignUpStep) {
            invalidateSignUpLayout();
        }
        mSignUpSuccessLayout.setVisibility(mState == STATE_SUCCESS ? View.VISIBLE : View.GONE);
        mInfoLayout.setVisibility(mState == STATE_INFO ? View.VISIBLE : View.GONE);
        mErrorLayout.setVisibility(mState == STATE_ERROR ? View.VISIBLE : View.GONE);
        mDiscountsList.setVisibility(isDiscountsVisible() ? View.VISIBLE : View.GONE);

        // Runs last so the list visibility set just above already matches isDiscountsVisible.
        reloadDiscountsIfNeeded();
    }

    /**
     * Sign-up is offered only when a loyalty program exists, it is not SumUp, and the company does
     * not require a customer. Otherwise the panel shows a phone-not-found message with a Dismiss
     * button and hides the question, the disclaimer and the sign-up button. Cancel still reports a
     * decline in both cases.
     */
    private void invalidateSignUpLayout() {
        final DBCompany company = DBCompany.currentCompany();
        final boolean customerRequired = company != null && company.isCustomerRequired;
        final boolean allowSignUp = DBLoyaltyProgram.currentProgram() != null && !DBLoyaltyProgram.isSumup() && !customerRequired;
        int errorMessageId = allowSignUp ? R.string.loyalty_customer_phone_not_registered : R.string.customer_phone_not_found;
        int cancelButtonText = allowSignUp ? R.string.not_now : R.string.app_general_dismiss;

        mSignUpErrorTextView.setText(errorMessageId);
        mSignUpCancelButton.setText(cancelButtonText);

        // With no current company, an empty name is formatted into the disclaimer.
        final String signUpDisclaimer = LocalizationManager.getString(R.string.loyalty_join_disclaimer, company != null ? company.name : "");
        mSignUpDisclaimerTextView.setText(signUpDisclaimer);

        mSignUpQuestionTextView.setVisibility(allowSignUp ? View.VISIBLE : View.GONE);
        mSignUpDisclaimerTextView.setVisibility(allowSignUp ? View.VISIBLE : View.GONE);
        mSignUpButton.setVisibility(allowSignUp ? View.VISIBLE : View.GONE);
    }

    /**
     * Upper-cases only the first character and keeps the rest, so "xy" becomes "Xy"; a
     * one-character name is upper-cased whole. Callers pass a non-empty string.
     */
    private static String getNormalizedGreetingName(final String customerName) {
        return customerName.length() > 1
                ? customerName.substring(0, 1).toUpperCase() + customerName.substring(1)
                : customerName.toUpperCase();
    }

    /**
     * In the success state, returns a link-sent message, using the short variant when there is no
     * current program. Otherwise it builds a greeting from the customer's first name, falling back
     * to the loyalty record's name when that is valid, and treating the UNREGISTERED placeholder
     * as no name.
     */
    private CharSequence getSuccessMessageTitle() {
        if (mState == STATE_SUCCESS) {
            DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
            int messageId = program == null ? R.string.loyalty_sign_up_link_sent_short : R.string.loyalty_sign_up_link_sent;
            return LocalizationManager.getString(messageId);
        }

        String customerName = "";
        boolean rewardsAvailable = false;

        if (mCustomerInfo != null) {
            customerName = mCustomerInfo.getFirstName();
            CustomerInfo.LoyaltyInfo loyaltyInfo = mCustomerInfo.getLoyaltyInfo();

            if (TextUtils.isEmpty(customerName) && loyaltyInfo != null && loyaltyInfo.hasValidCustomerName()) {
                customerName = loyaltyInfo.customerFirstName;
            }

            if (CustomerInfo.UNREGISTERED.equals(customerName)) {
                customerName = "";
            }

            final Double availableAmount = loyaltyInfo != null ? loyaltyInfo.availableAmount : null;
            final Double pointsBalance = loyaltyInfo != null ? loyaltyInfo.pointsBalance : null;
            // Rewards count as available when either the amount or the points balance is above
            // zero; a null value counts as none.
            rewardsAvailable = (availableAmount != null && availableAmount > 0) || (pointsBalance != null && pointsBalance > 0);
        }

        if (!TextUtils.isEmpty(customerName)) {
            final String title = getNormalizedGreetingName(customerName);
            final String text = LocalizationManager.getString(R.string.customer_display_loyalty_message, title);
            // The name is located in the formatted text so the span can start at the name. If the
            // localized text does not contain it exactly, the code falls through to the plain
            // message.
            int index = text.indexOf(title);

            if (index != -1) {
                SpannableString spannableText = new SpannableString(text);
                // The second argument true makes the sizes density-independent. If the formatted
                // text were "Welcome back, Xy!", index is 14, so characters 0–14 use 16dp and the
                // name through the end uses 34dp.
                spannableText.setSpan(new AbsoluteSizeSpan(16, true), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableText.setSpan(new AbsoluteSizeSpan(34, true), index, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannableText;
            }
        }
        // Without a usable name, members with rewards get the generic loyalty message and everyone
        // else gets the plain welcome.
        return LocalizationManager.getString(rewardsAvailable
                ? R.string.customer_display_loyalty_message_generic
                : R.string.customer_display_welcome);
    }

    /**
     * Fills the info panel's summary text and minimum-amount disclaimer. The subtitle is hidden
     * unless both a customer and a program exist, and empty strings clear any text left from an
     * earlier customer.
     */
    private void updateLoyaltySummary()
    {
        String rewardDescription = "";
        String rewardMinAmountDescription = "";

        mInfoSubTitleTextView.setVisibility(View.GONE);

        final DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
        if (mCustomerInfo == null || program == null) {
            mInfoRewardsSummaryTextView.setText(rewardDescription);
            mInfoRewardsSummaryDisclaimerTextView.setText(rewardMinAmountDescription);
            return;
        }

        CustomerInfo.LoyaltyInfo loyaltyInfo = mCustomerInfo.getLoyaltyInfo();

        mInfoSubTitleTextView.setVisibility(View.VISIBLE);

        final Double loyaltyRewardsAmount = loyaltyInfo != null ? loyaltyInfo.availableAmount : null;
        final Double loyaltyPointsBalance = loyaltyInfo != null ? loyaltyInfo.pointsBalance : null;
        final Double pointsUntilNextReward = loyaltyInfo != null ? loyaltyInfo.pointsUntilNextReward : null;

        // The amount is compared with INVALID_REWARDS_AMOUNT through Double.equals, so only an
        // exact match with that constant, or null, marks rewards as unavailable.
        final boolean rewardsAvailable = loyaltyRewardsAmount != null && !loyaltyRewardsAmount.equals(DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT);
        final String rewardsNotAvailableText = LocalizationManager.getString(R.string.customer_display_loyalty_message_rewards_not_available);
        final String rewardsText = rewardsAvailable ? DBLoyaltyProgram.formatReward(loyaltyRewardsAmount, true) : rewardsNotAvailableText;

        // Non-built-in programs, and built-in ones without a valid amount, get a single
        // redeemable-today line with either the formatted amount or the not-available text.
        if (!rewardsAvailable || !DBLoyaltyProgram.isBuiltIn(program)) {
            rewardDescription += LocalizationManager.getString(R.string.customer_display_loyalty_message_redeemable_today_format, rewardsText);
        } else { // Built-in programs
            // Built-in programs count the full balance as redeemable today only if the program
            // accepts that amount; otherwise redeemable is 0.
            final double redeemableRewardsToday = program.isRewardRedeemable(loyaltyRewardsAmount)
                    ? loyaltyRewardsAmount
                    : 0;

            // When the points balance is shown, the details format is used, which carries both the
            // redeemable part and the full balance.
            int messageKey = DBCustomerDisplay.shouldShowLoyaltyPointsBalance()
                    ? R.string.customer_display_loyalty_message_rewards_details_format
                    : R.string.customer_display_loyalty_message_redeemable_today_format;

            if (redeemableRewardsToday > 0) { // Show redeemable credit
                // The maximum cap applies only outside point-based discount programs. With a
                // balance of 30 and a max of 20, the line formats 20 as redeemable and 30 as the
                // balance.
                if (!DBLoyaltyProgram.isPointBasedDiscount(program) && program.maxRedeemableAmount != null && redeemableRewardsToday > program.maxRedeemableAmount) {
                    rewardDescription += LocalizationManager.getString(messageKey,
                            DBLoyaltyProgram.formatReward(program.maxRedeemableAmount, true),
                            rewardsText);
                } else {
                    rewardDescription += LocalizationManager.getString(R.string.customer_display_loyalty_message_redeemable_today_format, rewardsText);
                }
            } else if (loyaltyRewardsAmount == 0) { // No credit at all
                rewardDescription += LocalizationManager.getString(R.string.customer_display_loyalty_message_reward_format,
                        DBLoyaltyProgram.formatReward(loyaltyRewardsAmount, true));
            } else { // Show full credit and minimum redeemable amount message
                // A balance the program will not redeem yet is shown as 0 redeemable next to the
                // full balance. The disclaimer then gives the program's minimal redeemable amount.
                rewardDescription += LocalizationManager.getString(messageKey,
                        DBLoyaltyProgram.formatReward(redeemableRewardsToday, true),
                        rewardsText);

                rewardMinAmountDescription = LocalizationManager.getString(R.string.customer_display_loyalty_message_min_redeemable_format,
                        DBLoyaltyProgram.formatReward(program.minimalRedeemableAmount, false));
            }
        }

        //  Show loyalty points balance even for Custom programs
        if (loyaltyPointsBalance != null && DBCustomerDisplay.shouldShowLoyaltyPointsBalance()) {
            // Appended after a blank line for any program type whenever the display setting allows
            // it and the balance is known.
            rewardDescription += "\n\n" + LocalizationManager.getString(R.string.customer_display_loyalty_message_point_balance_format,
                    Money.formatDecimal(loyaltyPointsBalance));
        }

        if (pointsUntilNextReward != null) {
            // Appended whenever the loyalty record provides a value, with no setting check.
            rewardDescription += "\n\n" + LocalizationManager.getString(R.string.customer_display_loyalty_message_next_reward_format, Money.formatDecimal(pointsUntilNextReward));
        }

        mInfoRewardsSummaryTextView.setText(rewardDescription);
        mInfoRewardsSummaryDisclaimerTextView.setText(rewardMinAmountDescription);
    }

    /**
     * Static, so it holds no reference to the fragment. The fragment must push order and customer
     * info through the setters, and the list starts empty until reloadData.
     */
    private static class DiscountsAdapter extends BaseAdapter {
        private OrderInfo mOrderInfo;
        private CustomerInfo mCustomerInfo;
        private List<DBDiscount> mAvailableDiscounts = new ArrayList<>();

        public void setOrderInfo(OrderInfo orderInfo) {
            mOrderInfo = orderInfo;
        }

        public void setCustomerInfo(CustomerInfo customerInfo) {
            mCustomerInfo = customerInfo;
        }

        /**
         * Compares the discount's point cost with availableAmount minus the costs of listed
         * discounts the order already applies. With 100 available and one applied discount costing
         * 60, a cost of 50 gives 40 remaining and returns false, while a cost of 40 returns true.
         * A null cost counts as 0, and without order info nothing can be applied.
         */
        public boolean discountCanBeApplied(DBDiscount discount) {
            if (mOrderInfo == null) {
                return false;
            }

            double requiredPoints = discount.pointCost != null
                    ? discount.pointCost
                    : 0;

            CustomerInfo.LoyaltyInfo loyaltyInfo =
                    mCustomerInfo == null ? null : mCustomerInfo.getLoyaltyInfo();

            final List<Integer> appliedLoyaltyDiscounts = mOrderInfo.getAppliedLoyaltyDiscounts();

            // Only discounts in the current list are summed; applied ids that are missing from it
            // add no cost.
            int pointsUsedForDiscounts = ListHelper.sumInt(mAvailableDiscounts, (aDiscount) -> {
                if (!appliedLoyaltyDiscounts.contains(aDiscount.id)) {
                    return 0;
                }
                return aDiscount.pointCost != null ? aDiscount.pointCost : 0;
            });

            final double pointsRemaining = Money.subtract(loyaltyInfo == null || loyaltyInfo.availableAmount == null ? 0 : loyaltyInfo.availableAmount, pointsUsedForDiscounts);
            return requiredPoints <= pointsRemaining;
        }

        /**
         * Chooses the rows for the active provider. Punchh gets none. SumUp gets point-based
         * discounts matched to the customer's rewards, or none without rewards. Thanx gets rewards
         * matched against the available amount, or none without rewards or when the order total is
         * zero or less. Any other program gets every point-based discount.
         */
        public List<DBDiscount> getBaseDiscounts() {
            final CustomerInfo.LoyaltyInfo loyaltyInfo = mCustomerInfo != null
                    ? mCustomerInfo.getLoyaltyInfo()
                    : null;

            boolean hasNoRewards = loyaltyInfo == null || loyaltyInfo.rewards == null || loyaltyInfo.rewards.isEmpty();

            if (DBLoyaltyProgram.isPunchh()) {
                return new ArrayList<>();
            }

            if (DBLoyaltyProgram.isSumup()) {
                if (hasNoRewards) {
                    return new ArrayList<>();
                }
                return CustomerInfo.getRewardDiscounts(DBDiscount.getPointBasedDiscounts(), loyaltyInfo.rewards);
            }

            if (DBLoyaltyProgram.isThanx()) {
                if (hasNoRewards || (mOrderInfo != null && mOrderInfo.getTotal() <= 0)) {
                    return new ArrayList<>();
                }
                return CustomerInfo.getRewardDiscounts(loyaltyInfo.availableAmount, loyaltyInfo.rewards);
            }

            return DBDiscount.getPointBasedDiscounts();
        }

        public void reloadData() {
            // Replaces the list wholesale and then notifies, so the ListView asks for rows again.
            mAvailableDiscounts = getBaseDiscounts();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mAvailableDiscounts.size();
        }

        @Override
        public Object getItem(int position) {
            return mAvailableDiscounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it does not identify a discount across reloads.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row already carries its ViewHolder in its tag from inflateViews.
            if (view == null) {
                view = inflateViews(viewGroup);
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            DBDiscount discount = (DBDiscount) getItem(position);
            String discountName;
            // The template with points is used only for a positive cost; the other template
            // receives the same arguments, and pointCost may be null.
            if (discount.pointCost != null && discount.pointCost > 0) {
                discountName = LocalizationManager.getString(R.string.loyalty_discount_name_template_with_points,
                        discount.discountName, discount.pointCost);
            } else {
                discountName = LocalizationManager.getString(R.string.loyalty_discount_name_template,
                        discount.discountName, discount.pointCost);
            }
            viewHolder.nameTextView.setText(discountName);
            // An applied discount's own cost is included in the points used, so this may be false
            // for it; that does not matter, because applied rows hide the apply button anyway.
            final boolean discountCanBeApplied = discountCanBeApplied(discount);
            final boolean discountAppliedViaDefault = mOrderInfo != null && mOrderInfo.getAppliedLoyaltyDiscounts().contains(discount.id);
            // A Thanx match requires a non-empty selected reward id equal to this discount's
            // coupon code.
            final boolean discountAppliedViaThanx = mCustomerInfo != null && !TextUtils.isEmpty(mCustomerInfo.getThanxRewardId()) && Objects.equals(mCustomerInfo.getThanxRewardId(), discount.couponCode);
            final boolean discountApplied = discountAppliedViaDefault || discountAppliedViaThanx;

            // The apply control shows only for affordable, unapplied rows, and the applied badge
            // shows for rows applied through either path.
            viewHolder.applyButton.setVisibility(discountApplied || !discountCanBeApplied ? View.GONE : View.VISIBLE);
            viewHolder.appliedButton.setVisibility(discountApplied ? View.VISIBLE : View.GONE);

            return view;
        }

        private View inflateViews(ViewGroup viewGroup) {
            Context context = viewGroup.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false because the ListView adds the row itself.
            View view = inflater.inflate(R.layout.item_loyalty_discount, viewGroup, false);

            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);

            return view;
        }

        /**
         * Caches the three lookups per row so getView does not call findViewById on every bind;
         * the apply and applied controls are TextViews.
         */
        private static class ViewHolder {
            final TextView nameTextView;
            final TextView applyButton;
            final TextView appliedButton;

            public ViewHolder(View view) {
                nameTextView = (TextView) view.findViewById(R.id.name_text_view);
                applyButton = (TextView) view.findViewById(R.id.applyButton);
                appliedButton = (TextView) view.findViewById(R.id.appliedButton);
            }
        }
    }
}
