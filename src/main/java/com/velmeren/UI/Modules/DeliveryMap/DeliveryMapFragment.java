package com.velmeren.UI.Modules.DeliveryMap;

import com.velmeren.UI.Modules.ModuleDetailFragment;

/**
 * The delivery map module's page. The module is never available (Module.isAvailable is false),
 * so the page has no content of its own.
 */
public class DeliveryMapFragment extends ModuleDetailFragment {
}
