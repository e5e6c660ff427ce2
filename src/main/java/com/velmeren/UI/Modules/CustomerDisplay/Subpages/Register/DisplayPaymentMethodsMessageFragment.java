/*
 * Shows the balance due as a title with the amount in the theme accent color, and under it a grid
 * of discounted payment methods. setOrderInfo stores the order and calls invalidateView.
 * invalidateView does nothing until both the view and the order exist, and onViewCreated calls it
 * again, so the order can be set before or after the view is built. The nested adapter turns each
 * PaymentMethodInfo into a recycled icon-and-title cell.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.PaymentMethodInfo;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class DisplayPaymentMethodsMessageFragment extends ICFragment {

    private TextView mDiscountInfoTextView;
    private TextView mTitleTextView;
    private GridView mDiscountedPaymentsGridView;

    /**
     * Source for every redraw; setOrderInfo replaces it as a whole and this class never edits it.
     */
    private OrderInfo mOrderInfo;
    public OrderInfo getOrderInfo() { return mOrderInfo; }
    public void setOrderInfo(OrderInfo value) {
        mOrderInfo = value;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_customer_display_payment_message_fragment, container,
                false);

        mTitleTextView = view.findViewById(R.id.title_text_view);
        mDiscountInfoTextView = view.findViewById(R.id.discount_info_text_view);
        mDiscountedPaymentsGridView = view.findViewById(R.id.discountedPaymentMethodsGridView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ICAppearanceManager.updateTextSizes(view);

        invalidateView();
    }

    public void invalidateView() {
        OrderInfo orderInfo = getOrderInfo();
        // Both checks are needed: setOrderInfo may run before onCreateView has assigned the text
        // views, and onViewCreated may run before any order was set.
        if (getView() == null || orderInfo == null) {
            return;
        }

        String balanceDueAmount = Money.formatCurrency(orderInfo.getBalanceDue());
        String titleString = LocalizationManager.getString(R.string.customer_display_balance_due, balanceDueAmount);
        SpannableString titleSpannableString = new SpannableString(titleString);
        // The formatted amount is found inside the localized title so only that part is colored;
        // for "Balance due: $12.50" and "$12.50" the span covers 13 to 19. If the amount does not
        // appear verbatim, indexOf gives -1 and the title stays uncolored.
        int startIndex = titleString.indexOf(balanceDueAmount);
        int endIndex = startIndex + balanceDueAmount.length();
        if (startIndex >= 0) {
            int accentColor = ContextCompat.getColor(getActivity(), com.velmeren.isskit.R.color.ic_theme_accent_color);
            titleSpannableString.setSpan(new ForegroundColorSpan(accentColor), startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mTitleTextView.setText(titleSpannableString);

        List<PaymentMethodInfo> discountedPaymentMethods = orderInfo.getDiscountedPaymentMethods();
        boolean hasDiscountedPayments = discountedPaymentMethods != null && !discountedPaymentMethods.isEmpty();

        // The grid and its caption show only when there is at least one discounted method and a
        // positive balance; a zero or negative balance hides them, even though the adapter below
        // is still set.
        int visibility = hasDiscountedPayments && orderInfo.getBalanceDue() > 0 ? View.VISIBLE : View.GONE;

        mDiscountedPaymentsGridView.setVisibility(visibility);
        mDiscountInfoTextView.setVisibility(visibility);

        if (hasDiscountedPayments) {
            PaymentMethodsAdapter adapter = new PaymentMethodsAdapter(discountedPaymentMethods);
            mDiscountedPaymentsGridView.setAdapter(adapter);
            // A single method gets the full width in one column; any larger count is laid out two
            // per row, so five methods fill three rows.
            mDiscountedPaymentsGridView.setNumColumns(discountedPaymentMethods.size() == 1 ? 1 : 2);
        }
    }

    /**
     * Keeps a reference to the list it is given rather than a copy, and reads it on every getCount
     * and getItem.
     */
    private static class PaymentMethodsAdapter extends BaseAdapter {
        private final List<PaymentMethodInfo> mPaymentMethods;

        public PaymentMethodsAdapter(List<PaymentMethodInfo> paymentMethods) {
            mPaymentMethods = paymentMethods;
        }

        @Override
        public int getCount() {
            return mPaymentMethods.size();
        }

        @Override
        public PaymentMethodInfo getItem(int position) {
            return mPaymentMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        /**
         * Declares the ids from getItemId, taken from PaymentMethodInfo.getId, as stable, so the
         * grid can match items across data changes by id.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A null convertView means no recycled cell is available. New cells get their
            // ViewHolder from inflateViews, and recycled cells already carry it in their tag,
            // which the cast below relies on.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            PaymentMethodInfo paymentMethod = getItem(position);

            Integer iconId = paymentMethod.getIcon();
            // Visibility is set in both branches because a recycled cell may still show another
            // method's icon.
            if (iconId != null) {
                viewHolder.iconView.setIcon(iconId, paymentMethod.getIconFontName());
                viewHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so a title takes the same
                // place whether or not its method has an icon.
                viewHolder.iconView.setVisibility(View.INVISIBLE);
            }

            viewHolder.textView.setText(AppearanceManager.stringAdaptedForClumsyAndroidRendering(paymentMethod.getTitle()));

            return convertView;
        }

        private View inflateViews(@NonNull ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discounted_payment_method, parent, false);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.iconView = view.findViewById(R.id.iconView);
            viewHolder.textView = view.findViewById(R.id.textView);

            // Storing the holder in the tag lets getView skip findViewById for recycled cells.
            view.setTag(viewHolder);
            return view;
        }

        protected static class ViewHolder {
            public MaterialGlyphView iconView;
            public TextView textView;
        }
    }
}
