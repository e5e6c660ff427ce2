package com.velmeren.UI.RootPage.Info.InfoWebView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Webservice.Webservice;

/**
 * The back office's history page of one membership (charges, freezes, renewals), in the info web
 * view.
 */
public class ViewMembershipHistoryDialog extends InfoWebViewDialog {

    private Integer mMembershipId;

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
