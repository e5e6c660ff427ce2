/*
 * Base for payment pages that show a fixed layout and run one web task built by a subclass. The
 * task starts when the view is created unless a tip prompt is shown; after tips it starts unless a
 * charity request is needed, in which case it starts once charity is received.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.isskit.Webservice.WebTask;

public abstract class WebPaymentWithoutUiFragment extends PaymentMethodPageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_payment_without_ui, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!promptForTips()) {
            startWebRequest();
        }
    }

    @Override
    protected void onTipsReceived(double tips) {
        super.onTipsReceived(tips);

        if (!DBCompany.isCharityRequestNeeded(getOrder())) {
            startWebRequest();
        }
    }

    @Override
    protected void onCharityReceived(double charity) {
        super.onCharityReceived(charity);
        startWebRequest();
    }

    protected void startWebRequest() {
        createWebTask().execute();
    }

    /**
     * Called on every start, so each run executes the task this method returns.
     */
    protected abstract WebTask createWebTask();
}
