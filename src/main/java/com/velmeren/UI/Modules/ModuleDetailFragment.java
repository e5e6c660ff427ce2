package com.velmeren.UI.Modules;

import android.view.View;

import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Map;

/**
 * Base of every module page: the fragment a Module shows in the root activity's detail container
 * or in a full-screen dialog. A module without a page of its own shows a plain instance.
 */
public class ModuleDetailFragment extends ICFragment {

    /**
     * The page's root view, kept by the pages that inflate it once in onCreateView and reuse it.
     */
    protected View view;

    /**
     * Called when the module becomes the current one again, e.g. when a full-screen dialog module
     * is left for it. Pages that refresh on return override it.
     */
    public void onActivated() {
    }

    /**
     * Called before the module drops its page (Module.reset()); pages holding state that outlives
     * the fragment override it to clear it.
     */
    public void onModuleReset() {
    }

    /**
     * Called with the settings a module is opened with (another module's request, such as a
     * product to add or an order to resume). Pages that take such settings override it.
     */
    public void processInfoForPage(Map<String, Object> infoForPage) {
    }
}
