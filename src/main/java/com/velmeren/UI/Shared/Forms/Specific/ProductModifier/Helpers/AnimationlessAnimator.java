package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator that does not animate changes, so a rebound item (a changed quantity or
 * selection) does not blink; adds, removes and moves keep the default animations.
 */
public class AnimationlessAnimator extends DefaultItemAnimator {

    public AnimationlessAnimator() {
        setSupportsChangeAnimations(false);
    }
}
