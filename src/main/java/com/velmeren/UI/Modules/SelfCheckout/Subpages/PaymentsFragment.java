/*
 * Lists the payment methods the order may use at the kiosk and reports the one the customer taps
 * to the host's listener. invalidateView rebuilds the list from
 * PaymentMethod.getMethodsAvailableForSelfCheckout, and both setOrder and onViewCreated call it,
 * so setOrder may come before or after the view exists. Subclasses can swap the page and row
 * layouts through getLayoutResId and getItemLayoutResId, as long as those layouts keep the view
 * ids this code looks up.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

/**
 * The kiosk's payment methods for the order; a tap reports the method. Subclasses give the
 * layouts and fill the list in invalidateView.
 */
public class PaymentsFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onPaymentMethodSelected(PaymentMethod paymentMethod);
    }

    /**
     * Read only when the list is rebuilt; a changed order needs setOrder again to refresh the
     * list.
     */
    protected DBOrder mOrder;
    /**
     * Null until onCreateView, which lets invalidateView skip the work before the view exists.
     */
    protected RecyclerView mPaymentMethodsView;

    public void setOrder(DBOrder order) {
        mOrder = order;
        // Does nothing visible until the view exists; onViewCreated repeats the call then.
        invalidateView();
    }

    protected int getLayoutResId() {
        return R.layout.fragment_so_payment_methods;
    }

    protected int getItemLayoutResId() {
        return R.layout.item_so_payment_method;
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain payment_methods_recycler_view, or the next line throws.
        View view = inflater.inflate(getLayoutResId(), container, false);
        mPaymentMethodsView = view.findViewById(R.id.payment_methods_recycler_view);
        mPaymentMethodsView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /** Shows every method the order may be paid with at the kiosk. */
    public void invalidateView() {
        if (mPaymentMethodsView == null) {
            return;
        }
        // A new adapter replaces the old one, so the rows match the methods available for the
        // order at the time of this call.
        mPaymentMethodsView.setAdapter(new PaymentMethodsAdapter(PaymentMethod.getMethodsAvailableForSelfCheckout(mOrder), getItemLayoutResId()));
    }

    protected class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder> {
        private final List<PaymentMethod> mPaymentMethods;
        private final int mItemLayoutResId;

        public PaymentMethodsAdapter(List<PaymentMethod> paymentMethods, int itemLayoutResId) {
            // The list is used as given, not copied.
            mPaymentMethods = paymentMethods;
            mItemLayoutResId = itemLayoutResId;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView titleTextView;

            ViewHolder(View itemView) {
                super(itemView);
                // Each row layout must carry payment_method_title_text_view.
                titleTextView = itemView.findViewById(R.id.payment_method_title_text_view);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(mItemLayoutResId, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final PaymentMethod paymentMethod = mPaymentMethods.get(position);
            holder.titleTextView.setText(paymentMethod.getName());
            // The listener is read at tap time, so a listener set after binding still receives the
            // choice.
            holder.itemView.setOnClickListener(v -> {
                if (getListener() != null) {
                    getListener().onPaymentMethodSelected(paymentMethod);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPaymentMethods.size();
        }
    }
}
