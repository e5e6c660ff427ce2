/*
 * Inflates the order-complete screen of the customer display, lets its message text scroll when it
 * outgrows the view, and applies the app's text-size settings once the view exists.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayOrderCompleteFragment extends ICFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_order_complete, container, false);
        TextView textView = view.findViewById(R.id.order_compete_message_text_view);
        // ScrollingMovementMethod lets a long completion message scroll inside the TextView
        // instead of being cut off.
        textView.setMovementMethod(new ScrollingMovementMethod());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ICAppearanceManager.updateTextSizes(view);
    }
}
