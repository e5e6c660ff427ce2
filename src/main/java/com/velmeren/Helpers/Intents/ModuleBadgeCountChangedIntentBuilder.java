package com.velmeren.Helpers.Intents;

import com.velmeren.Configuration.Module;
import com.velmeren.UI.RootPage.ModuleListFragment;

/**
 * Tells the module list that a module's badge count changed: by default the count is added to
 * the badge; with IS_INCREMENTAL false it replaces it.
 */
public class ModuleBadgeCountChangedIntentBuilder extends IntentBuilder {

    public ModuleBadgeCountChangedIntentBuilder(Module.Type moduleType, long badgesCount) {
        super(ModuleListFragment.MODULE_BADGES_COUNT_DID_CHANGE);
        getIntent().putExtra(ModuleListFragment.MODULE_TYPE, moduleType.id);
        getIntent().putExtra(ModuleListFragment.BADGES_COUNT, badgesCount);
    }
}
