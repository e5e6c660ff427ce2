/*
 * Shows a module by swapping its page into the root activity's detail container. It then runs the
 * pending transaction right away and passes any settings to the page.
 */
package com.velmeren.Configuration;

import androidx.fragment.app.FragmentManager;

import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.RootActivity;

import java.util.Map;

public class ReplaceModule extends Module {
    public ReplaceModule(Type type, Class<? extends ModuleDetailFragment> fragmentClass,
                         int descriptionId, int iconResourceId) {
        // This constructor passes a null title id, leaving the title choice to the base class.
        super(type, fragmentClass, descriptionId, null, iconResourceId);
    }


    public ReplaceModule(Type type, Class<? extends ModuleDetailFragment> fragmentClass,
                         int descriptionId, Integer titleId, int iconResourceId) {
        super(type, fragmentClass, descriptionId, titleId, iconResourceId);
    }

    @Override
    public void showModuleFragmentInRootActivity(RootActivity rootActivity, Map<String, Object> settings){
        FragmentManager fragmentManager = rootActivity.getSupportFragmentManager();
        ModuleDetailFragment detailFragment = getModulePageFragment();
        // Committing with state loss avoids an exception if the activity state is already saved.
        // executePendingTransactions then attaches the page before processInfoForPage receives the
        // settings.
        fragmentManager.beginTransaction().replace(RootActivity.MODULE_DETAIL_CONTAINER_ID, detailFragment).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        if (settings != null && !settings.isEmpty()) {
            detailFragment.processInfoForPage(settings);
        }
    }
}
