/*
 * Settings screen laid out as master and detail, each hosted in an embedded navigation stack.
 * Choosing a settings entry replaces the detail stack with one new page created by reflection. A
 * page can open a nested page that gets a back button, which returns to its parent entry, and an
 * apply button, which saves asynchronously and then returns to the parent. On phones the detail
 * container is shown on selection and hidden again by a back button installed on the root
 * activity. Two sticky broadcasts move the user off the pin pad page when it is on top, and one of
 * them also switches to the register module. Resume and pause are forwarded to the top detail
 * page.
 */
package com.velmeren.UI.Modules.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.PinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Modules.Settings.Master.SettingsMasterFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Stack;

public class SettingsFragment extends ModuleDetailFragment implements SettingsMasterFragment.EventListener, SettingsSubPageFragment.EventListener {
    /**
     * Rebuilt for each nested page; `invalidateDoneButton` shows or hides whichever instance was
     * built last, and it stays null until the first nested page opens.
     */
    private FontRobotoMediumGlyphButton mApplyButton;
    private View mDetailContainer;
    private final NavigationFragment mMasterNavigation = new NavigationFragment();
    private final NavigationFragment mDetailNavigation = new NavigationFragment();

    /**
     * Leaves the pin pad page if it is on top, then broadcasts activation of the register module
     * whichever page is showing.
     */
    private final BroadcastReceiver mDeviceRegistrationInProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ICFragment topFragment = mDetailNavigation.getTopFragment();
            if (topFragment instanceof PinPadSettingsFragment) {
                onSettingsSelected(SettingsSubPageType.PeripheralDevices);
                hideKeyboard();
            }

            IntentBuilder.activateModule(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.REGISTER)).broadcast();
        }
    };

    /**
     * Same exit from the pin pad page as the registration receiver, but without switching modules.
     */
    private final BroadcastReceiver mMerchantTypeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ICFragment topFragment = mDetailNavigation.getTopFragment();
            if (topFragment instanceof PinPadSettingsFragment) {
                onSettingsSelected(SettingsSubPageType.PeripheralDevices);
                hideKeyboard();
            }
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // Both receivers follow the same `observe` flag as the base class broadcasts.
        BroadcastManager.observeStickyBroadcast(observe, "ADYEN_ACTION_DEVICE_REGISTRATION_IN_PROGRESS", mDeviceRegistrationInProgressReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "ACTION_MERCHANT_TYPE_CHANGED", mMerchantTypeChangedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so a repeated call returns it without rebuilding the
        // navigation stacks or re-adding children.
        if (view != null) {
            return view;
        }

        final DBCompany company = DBCompany.currentCompany();

        view = inflater.inflate(R.layout.fragment_settings, container, false);
        mDetailContainer = view.findViewById(R.id.settings_detail_container);

        final SettingsMasterFragment settingsMasterFragment = new SettingsMasterFragment();
        settingsMasterFragment.setListener(this);
        // The master title is the current company's name, or null when there is no current
        // company.
        settingsMasterFragment.getNavigationItem().setTitle(company != null ? company.name : null);

        mMasterNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        mDetailNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);

        // The master page is pushed before the navigation host is placed in its container.
        mMasterNavigation.pushFragmentAnimated(settingsMasterFragment, false);

        // Master and detail hosts are placed by two separate transactions.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_master_container, mMasterNavigation)
                .commit();

        getFragmentManager().beginTransaction()
                .replace(R.id.settings_detail_container, mDetailNavigation)
                .commit();

        return view;
    }

    // SettingsMasterFragment.EventListener

    @Override
    public void onSettingsSelected(SettingsSubPageType subPageType) {
        // Only on non-tablet devices: the detail pane is made visible and a back button is
        // installed that undoes this.
        if (!ICDevice.isTablet()) {
            mDetailContainer.setVisibility(View.VISIBLE);
            final RootActivity rootActivity = ((RootActivity) getActivity());
            final com.velmeren.Configuration.Module.Type settingsModuleType = com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.SETTINGS);
            rootActivity.setUpBackButton(settingsModuleType, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler clears itself by passing null, then hides the detail pane.
                    rootActivity.setUpBackButton(settingsModuleType, null);
                    mDetailContainer.setVisibility(View.GONE);
                }
            });
        }

        try {
            // Reflective creation needs a public no-argument constructor. On failure the stack
            // trace is printed and the detail stack keeps its current pages.
            SettingsSubPageFragment subpage = subPageType.fragmentClass.newInstance();
            subpage.getNavigationItem().setTitle(subPageType.title);
            subpage.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
            subpage.setListener(this);

            final Stack<ICFragment> fragments = new Stack<>();
            fragments.add(subpage);
            // The whole detail stack is replaced by this one page, so earlier pages are dropped
            // rather than kept underneath.
            mDetailNavigation.setFragmentsAnimated(fragments, false);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // SettingsSubPageFragment.EventListener

    @Override
    public void invalidateDoneButton(boolean isEnabled) {
        ICFragment topFragment = mDetailNavigation.getTopFragment();

        // Only a settings sub page gets the apply button; with `isEnabled` false its right button
        // is removed.
        if (topFragment instanceof SettingsSubPageFragment) {
            SettingsSubPageFragment subpage = (SettingsSubPageFragment) topFragment;

            subpage.getNavigationItem().setRightButton(isEnabled ? mApplyButton : null);
        }
    }

    @Override
    public void onSettingsSubPageSelected(final SettingsSubPageType parentSubPageType, Class<? extends SettingsSubPageFragment> fragmentClass, int subPageTitle, Object userData) {
        SettingsSubPageFragment subpage;
        try {
            subpage = fragmentClass.newInstance();
            subpage.setUserData(userData);
            subpage.setListener(this);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            // If the nested page cannot be created, the call returns quietly and the current
            // detail page stays.
            return;
        }

        subpage.getNavigationItem().setTitle(subPageTitle);

        final MaterialGlyphButton backButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_backbutton_style);
        backButton.setOnClickListener(v -> {
            onSettingsSelected(parentSubPageType);
            hideKeyboard();
        });

        mApplyButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
        mApplyButton.setOnClickListener(v -> {
            // Only success is handled here: after a successful save the detail pane goes back to
            // the parent entry's page.
            subpage.asyncSave(new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    onSettingsSelected(parentSubPageType);
                }
            });
        });

        subpage.getNavigationItem().setLeftButton(backButton);
        subpage.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        // The initial apply button visibility comes from the page; later changes arrive through
        // `invalidateDoneButton`.
        subpage.getNavigationItem().setRightButton(subpage.isDoneButtonVisible() ? mApplyButton : null);

        final Stack<ICFragment> fragments = new Stack<>();
        fragments.add(subpage);
        mDetailNavigation.setFragmentsAnimated(fragments, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the top detail page receives the forwarded resume; null is skipped when the stack
        // is empty.
        final ICFragment topSubPageFragment = mDetailNavigation.getTopFragment();
        if (topSubPageFragment != null) {
            topSubPageFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause is forwarded the same way, to the top detail page only.
        final ICFragment topSubPageFragment = mDetailNavigation.getTopFragment();
        if (topSubPageFragment != null) {
            topSubPageFragment.onPause();
        }
    }
}
