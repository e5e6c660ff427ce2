/*
 * Compound view that inflates its own layout into itself and shows a company's name and address,
 * with a progress bar that callers reach through getProgressBar and drive themselves. setCompany
 * accepts null, which clears both texts and hides the address line.
 */
package com.velmeren.UI.Modules.Settings.Master;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;

/**
 * The company's name and address, with a progress bar under them for an operation running on
 * the company's data.
 */
public class CompanyInfoHolder extends LinearLayout {

    private final TextView mNameTextView;
    private final TextView mAddressTextView;
    private final ProgressBar mProgressBar;

    public CompanyInfoHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true puts the layout's views inside this LinearLayout, so the findViewById
        // calls below search its own children.
        LayoutInflater.from(context).inflate(R.layout.view_company_info_holder, this, true);
        mNameTextView = findViewById(R.id.company_name_text_view);
        mAddressTextView = findViewById(R.id.company_address_text_view);
        mProgressBar = findViewById(R.id.progress_bar);
    }

    public void setCompany(DBCompany company) {
        mNameTextView.setText(company != null ? company.name : null);
        String address = company != null ? company.address : null;
        mAddressTextView.setText(address);
        // The address line is hidden when the address is null or empty, including when company is
        // null, so no blank row takes space.
        mAddressTextView.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }
}
