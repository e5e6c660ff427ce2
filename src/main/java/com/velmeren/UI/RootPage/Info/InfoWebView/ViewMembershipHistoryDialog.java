package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Webservice.Webservice;

/**
 * The back office's history page of one membership (charges, freezes, renewals), in the info web
 * view.
 */
public class ViewMembershipHistoryDialog extends InfoWebViewDialog {

    private static final String STATE_MEMBERSHIP_ID = "membershipId";

    private Integer mMembershipId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates has lost its type too, which gives its title.
        setType(Type.MembershipHistory);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MEMBERSHIP_ID)) {
            mMembershipId = savedInstanceState.getInt(STATE_MEMBERSHIP_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMembershipId != null) {
            outState.putInt(STATE_MEMBERSHIP_ID, mMembershipId);
        }
    }

    public static void show(FragmentManager fragmentManager, Integer membershipId) {
        ViewMembershipHistoryDialog dialog = new ViewMembershipHistoryDialog();
        dialog.mMembershipId = membershipId;
        dialog.setType(Type.MembershipHistory);
        dialog.show(fragmentManager, Type.MembershipHistory.name());
    }

    @Override
    public String getUrl() {
        // Rebuilt on every call with the current session key, like the subscription page.
        String formatCode = Webservice.getInstance().getBackOfficeUrl() + "customer/MembershipHistory?membershipId=%s&sessionId=" + Webservice.getSessionKey();
        return String.format(formatCode, mMembershipId == null ? "" : mMembershipId);
    }
}
