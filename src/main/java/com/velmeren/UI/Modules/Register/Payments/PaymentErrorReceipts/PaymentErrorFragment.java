/*
 * Renders a printable receipt of a payment error: a header with the current company's logo, name,
 * address, email and phone, followed by the error lines. onCreateView inflates the layout, binds
 * the views, then fills them in one pass. The error lines are joined with HTML line breaks so each
 * shows on its own line.
 */
package com.velmeren.UI.Modules.Register.Payments.PaymentErrorReceipts;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that is used for printing payment error data.
 */
public class PaymentErrorFragment extends PrintableFormFragment {
    private NetworkImageView mImageView;
    private TextView mCompanyNameTextView;
    private TextView mCompanyAddress1TextView;
    private TextView mCompanyEmailTextView;
    private TextView mCompanyPhoneTextView;
    private TextView mDescriptionTextView;
    /**
     * Starts empty so the description is blank if no details are set; setErrorDetails replaces the
     * list reference.
     */
    private List<String> mErrorDetails = new ArrayList<>();

    public PaymentErrorFragment() { }

    @Override
    public void setPrinters(List<Printer> printers) {
        // Stores the list in the field inherited from PrintableFormFragment.
        this.mPrinters = printers;
    }
    public void setErrorDetails(List<String> errorDetails) {
        mErrorDetails = errorDetails;
    }

    @Override
    protected boolean isPrintMode() {
        return true;
    }

    @Override
    protected View getPrintableView() {
        // The fragment's root view is what gets printed; getView returns null until onCreateView
        // has returned.
        return getView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false so the container only supplies layout params, and the fragment
        // framework attaches the view itself.
        View rootView = inflater.inflate(R.layout.fragment_payment_error, container, false);
        mImageView = rootView.findViewById(R.id.image_view);
        mCompanyNameTextView = rootView.findViewById(R.id.companyNameTextView);
        mCompanyAddress1TextView = rootView.findViewById(R.id.companyAddressTextView);
        mCompanyEmailTextView = rootView.findViewById(R.id.companyEmailTextView);
        mCompanyPhoneTextView = rootView.findViewById(R.id.companyPhoneTextView);
        mDescriptionTextView = rootView.findViewById(R.id.descriptionTextView);

        // Must follow the lookups above, since invalidateView writes into those fields.
        invalidateView();

        return rootView;
    }

    private void invalidateView() {
        DBCompany company = DBCompany.currentCompany();
        // With no current company, only the error details are shown.
        if (company == null) {
            mDescriptionTextView.setText(Html.fromHtml(ListHelper.join(mErrorDetails, "<br/>")));
            return;
        }

        DBStateProvince state = company.getState();
        String cityStateZip = "";
        // The city gets a ", " suffix. State and zip are separated by a space, e.g.
        // "Springfield", "IL", "62701" gives "Springfield, IL 62701".
        String city = company.city != null ? company.city + ", " : "";
        String stateAbbreviation = state != null && state.abbreviation != null ? state.abbreviation : "";
        // The space before the zip is added only when a state abbreviation precedes it, so city
        // "Springfield", no state and zip "62701" give "Springfield, 62701".
        String zip = company.zip != null ? (stateAbbreviation.isEmpty() ? "" : " ") + company.zip : "";

        // A street address goes on its own line above city, state and zip, e.g. "12 Main
        // St\nSpringfield, IL 62701".
        if (TextUtils.isEmpty(company.address)) {
            cityStateZip = String.format("%s%s%s", city, stateAbbreviation, zip);
        } else {
            cityStateZip = String.format("%s\n%s%s%s", company.address, city, stateAbbreviation, zip);
        }
        // A non-empty receipt address replaces the whole composed address.
        String companyAddress = TextUtils.isEmpty(company.receiptAddress) ? cityStateZip : company.receiptAddress;

        mCompanyNameTextView.setText(company.name);
        mCompanyAddress1TextView.setText(companyAddress);
        mCompanyEmailTextView.setText(company.adminEmail);
        mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));

        // The logo stays hidden unless the loader delivers a bitmap; a load error leaves it
        // hidden.
        mImageView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(company.getReceiptLogoUrl())) {
            ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
            imageLoader.get(company.getReceiptLogoUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        mImageView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) { }
            });
            // The listener above only toggles visibility; NetworkImageView fetches and draws the
            // image itself through the same loader.
            mImageView.setImageUrl(company.getReceiptLogoUrl(), imageLoader);
        }

        // Entries are parsed as HTML, so markup inside an entry is rendered rather than printed
        // literally; e.g. ["Declined", "Code 51"] shows as two lines.
        String errorDescription = ListHelper.join(mErrorDetails, "<br/>");
        Spanned errorDescriptionHtml = Html.fromHtml(errorDescription);
        mDescriptionTextView.setText(errorDescriptionHtml);
    }
}
