/*
 * Popup that hosts an InfoWebViewFragment inside a NavigationFragment, with a close button and a
 * refresh button, titled and sized according to a Type. Type ties each kind of page to a title
 * string, a default url from Webservice and window dimensions. The constructor creates the web
 * fragment once and makes the dialog non-cancelable, so it closes through the close button or
 * dismiss. onCreateView prefers an explicit url and title, read through overridable getters, over
 * the Type defaults. This means the type, or a url and title, must be set before the view is
 * created.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class InfoWebViewDialog extends PopupFragment {

    /**
     * Each constant carries the title string resource used when no explicit title is set.
     */
    public enum Type {
        Support(R.string.open_support_ticket),
        ReferAndEarn(R.string.info_refer_and_earn),
        ReleaseNotes(R.string.info_release_notes),
        PrivacyPolicy(R.string.privacyPolicy),
        TermsOfUse(R.string.walkin_terms_of_use_title),
        SelfcheckoutHelp(R.string.selfcheckout_help),
        PAXSetupManual(R.string.pinpad_setup_manual),
        LinearTerms(R.string.linear_terms_and_conditions),
        ProductAddEdit(R.string.product_edit),
        ProductAddSku(R.string.product_add),
        AppointmentHistory(R.string.appointment_history),
        MembershipHistory(R.string.membership_history),
        AddCreditCardOnline(R.string.add_credit_card_online);

        private int mTitleId;

        Type(int titleId) {
            this.mTitleId = titleId;
        }

        public int getTitleId() {
            return mTitleId;
        }

        /**
         * LinearTerms returns null, and so do the constants with no case (AppointmentHistory,
         * MembershipHistory, AddCreditCardOnline). Those pages need a url from the caller or a
         * subclass, or the fragment loads its html instead.
         */
        public String getUrl() {
            switch (this) {
                case Support:
                    return Webservice.getInstance().getSupportURL();
                case ReferAndEarn:
                    return Webservice.getInstance().getReferUrl();
                case ReleaseNotes:
                    return Webservice.getInstance().getReleaseNotesUrl();
                case PrivacyPolicy:
                    return Webservice.getInstance().getPrivacyPolicyUrl();
                case TermsOfUse:
                    return Webservice.getInstance().getTermsOfUseUrl();
                case SelfcheckoutHelp:
                    return Webservice.getInstance().getSelfCheckoutHelpUrl();
                case PAXSetupManual:
                    return Webservice.getInstance().getPAXSetupManualUrl();
                case LinearTerms:
                    return null;
                case ProductAddEdit:
                    return Webservice.getInstance().getProductEditURL();
                case ProductAddSku:
                    return Webservice.getInstance().getAddProductSkuUrl();
                default:
                    return null;
            }
        }

        /**
         * Support, ProductAddEdit and ProductAddSku fill the width; every other type wraps its
         * content. Height is always match-parent.
         */
        public int getDialogWidth() {
            if (this == Support) {
                return LayoutParams.MATCH_PARENT;
            } else if (this == ProductAddEdit || this == ProductAddSku) {
                return LayoutParams.MATCH_PARENT;
            }
            return LayoutParams.WRAP_CONTENT;
        }

        public int getDialogHeight() {
            return LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Created once in the constructor and reused whenever the view is re-created; subclasses reach
     * it through getInfoWebViewFragment.
     */
    private InfoWebViewFragment mInfoWebViewFragment;
    private Type mType;
    private String mUrl;
    private String mTitle;

    public InfoWebViewDialog() {
        mInfoWebViewFragment = new InfoWebViewFragment();
        setCancelable(false);
    }

    public Type getType() {
        return mType;
    }

    public InfoWebViewFragment getInfoWebViewFragment() {
        return mInfoWebViewFragment;
    }

    public InfoWebViewDialog setType(Type type) {
        this.mType = type;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public InfoWebViewDialog setUrl(String url) {
        this.mUrl = url;
        return this;
    }

    @Override
    protected boolean setSpecificSize(Window dialogWindow) {
        // With no type set, the window wraps its width and fills its height, the same as most
        // types.
        if (mType != null) {
            dialogWindow.setLayout(mType.getDialogWidth(), mType.getDialogHeight());
        } else {
            dialogWindow.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        return true;
    }

    /**
     * Reloads whatever page is current; AddCreditCardOnlineDialog overrides this to fetch a new
     * url.
     */
    protected void onReloadClicked() {
        mInfoWebViewFragment.reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support_dialog, container, false);

        final NavigationFragment navigationFragment = new NavigationFragment();

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        MaterialGlyphButton refreshButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_refreshbutton_style);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadClicked();
            }
        });

        // Read through the getters so that subclasses computing the url or title themselves take
        // effect.
        final String url = getUrl();
        final String title = getTitle();
        // Only null falls back to mType.getUrl(), which requires mType to be set. An empty string
        // is passed on as is, and the fragment then loads html.
        mInfoWebViewFragment.setUrl(url != null ? url : mType.getUrl());
        // A null or empty title falls back to the Type title, which again needs mType.
        mInfoWebViewFragment.getNavigationItem().setTitle(TextUtils.isEmpty(title) ? LocalizationManager.getString(mType.getTitleId()) : title);
        mInfoWebViewFragment.getNavigationItem().setLeftButton(closeButton);
        mInfoWebViewFragment.getNavigationItem().setRightButton(refreshButton);
        mInfoWebViewFragment.getNavigationItem().setLeftPaddingDimenRes(R.dimen.zero);

        // Pushed without animation before the navigation fragment is attached to the child
        // fragment manager.
        navigationFragment.pushFragmentAnimated(mInfoWebViewFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.support_container, navigationFragment).commit();

        return rootView;
    }
}
