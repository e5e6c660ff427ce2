/*
 * Adapts the shared customer list for the register. Each row shows the email, hidden when empty, a
 * contact number, and a detail button. The button reloads the row's customer by mobile id and asks
 * the listener to show its details. The row inflater is cached across rows and dropped along with
 * the view.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.isskit.DB.SyncableEntity;

public class RegisterCustomersListFragment extends CustomerListFragment {

    private LayoutInflater mLayoutInflater;

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        final TextView subtitleTextView = (TextView) view.findViewById(R.id.customer_subtitle);
        TextView customerEmailTextView = (TextView)view.findViewById(R.id.customer_email);
        View viewDetailButton = view.findViewById(R.id.viewDetail);

        // The mobile id is read while binding and captured by the click handler, because the
        // cursor will have moved to other rows by the time the button is tapped.
        final long mobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));
        DBCustomer.ContactDisplayDetails contactDisplayDetails = this.getCachedCustomerContactDisplayDetails(cursor);

        String email = contactDisplayDetails.email;
        customerEmailTextView.setText(email);
        customerEmailTextView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        if (subtitleTextView != null) {
            // The cell phone is preferred over the phone, and the text is empty when both are
            // null.
            String contact = contactDisplayDetails.cellPhone != null ? contactDisplayDetails.cellPhone : contactDisplayDetails.phone;
            subtitleTextView.setText(contact != null ? contact : "");
        }

        viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = getListener();
                if (listener != null) {
                    // The customer is fetched fresh at click time; the container ignores a result
                    // that is not a valid customer.
                    DBCustomer customer = SyncableEntity.findByMobileId(DBCustomer.class, mobileId);
                    listener.showCustomerDetails(customer);
                }
            }
        });
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        // The inflater is created from the first context seen and reused for later rows.
        if (mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(context);
        }
        return mLayoutInflater.inflate(R.layout.item_customer, parent, false);
    }

    //
    // EventListener
    //

    public interface EventListener extends CustomerListFragment.EventListener {
        void showCustomerDetails(DBCustomer customer);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public void onDestroyView() {
        // Clearing it makes a recreated view build a new inflater from its own context.
        mLayoutInflater = null;
        super.onDestroyView();
    }
}
