/*
 * Builds a dialog styled with the app theme, with two tabs and a close button. Selecting a tab
 * swaps a child page into the container: position 0 shows the database page and any other position
 * the force download page. Both pages get this dialog as their listener and can close it through
 * onDismiss.
 */
package com.velmeren.UI.RootPage.Info.Service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.R;
import com.velmeren.UI.RootPage.Info.Service.Pages.DatabaseServicePageFragment;
import com.velmeren.UI.RootPage.Info.Service.Pages.ForceDownloadServiceFragment;

/**
 * The service pages of the info menu, one tab each: the database page (device info, logs,
 * maintenance, validation) and the force download (reset) page. A page that hands work off
 * closes the dialog through onDismiss.
 */
public class ServiceDialog extends DialogFragment implements
        DatabaseServicePageFragment.EventListener,
        ForceDownloadServiceFragment.EventListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_service, container, false);
        TabLayout tabLayout = view.findViewById(R.id.serviceTabLayout);
        // Tab order must match showPage: the first tab added is position 0, the database page.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.service_tab_database));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.service_tab_force_download));
        // Reselecting the current tab does nothing, so a second tap does not rebuild the page.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        view.findViewById(R.id.serviceCloseButton).setOnClickListener(v -> dismiss());
        // Adding the first tab selects it before the listener exists, so no callback fires; the
        // first page is shown here by hand.
        showPage(0);
        return view;
    }

    private void showPage(int position) {
        // getInstance is passed this dialog so the page can report back to it.
        Fragment page = position == 0
                ? DatabaseServicePageFragment.getInstance(this)
                : ForceDownloadServiceFragment.getInstance(this);
        // Allowing state loss keeps a late tab switch from throwing after the dialog's state has
        // been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.servicePageContainer, page)
                .commitAllowingStateLoss();
    }

    @Override
    public void onDismiss() {
        // Allows state loss so a page can close the dialog even after its state has been saved.
        dismissAllowingStateLoss();
    }
}
