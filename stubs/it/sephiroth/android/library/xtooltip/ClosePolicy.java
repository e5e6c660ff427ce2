// Stand-in for the xtooltip library's ClosePolicy (sephiroth74's android-target-tooltip; no registry
// serves it): which touches close a tooltip and whether the touch is consumed.
package it.sephiroth.android.library.xtooltip;

public final class ClosePolicy {
    public static final Companion Companion = new Companion();

    private final boolean mInside;
    private final boolean mOutside;
    private final boolean mConsume;

    public ClosePolicy(boolean inside, boolean outside, boolean consume) {
        mInside = inside;
        mOutside = outside;
        mConsume = consume;
    }

    public boolean inside() {
        return mInside;
    }

    public boolean outside() {
        return mOutside;
    }

    public boolean consume() {
        return mConsume;
    }

    public static final class Companion {
        private static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy(true, true, true);

        public ClosePolicy getTOUCH_ANYWHERE_CONSUME() {
            return TOUCH_ANYWHERE_CONSUME;
        }
    }
}
