package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The self-ordering modifiers item of the "sections" layout. Embedded in the page's scroll
 * container it does not scroll on its own: its grid takes the height of all its rows and the page
 * scrolls instead.
 */
public class SelfOrderingModifiersSectionsFormItem extends MenuProductModifiersTabSectionsFormItem {

    public SelfOrderingModifiersSectionsFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmbeddedInScrollContainer(boolean embedded) {
        if (mItemsRecyclerView != null) {
            mItemsRecyclerView.setNestedScrollingEnabled(!embedded);
        }
    }
}
