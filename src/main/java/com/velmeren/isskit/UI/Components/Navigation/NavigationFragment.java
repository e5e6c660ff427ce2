/*
 * Keeps a stack of ICFragment children, shows only the top one in containerView through the child
 * FragmentManager, and builds a navigation bar from that fragment's NavigationItem. Push, pop and
 * setFragmentsAnimated change the stack, set or clear each fragment's back-reference, then call
 * invalidateCurrentFragment, which adopts the top item and replaces the shown child. Bar
 * visibility and colours are recomputed from shared flags (hidden, inverted, type, divider) by two
 * invalidate methods that do nothing until the view exists. onViewCreated replays them, so
 * settings made before the view is built take effect then. An item that changes its buttons or
 * title calls back onNavigationItemChanged, which rebuilds the bar's contents.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.animation.Animator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.CustomRelativeLayout;

import java.util.Stack;

public class NavigationFragment extends Fragment implements NavigationItem.ItemEventListener {
    /**
     * Tag of the shown child fragment, so it can be found and removed when the stack becomes
     * empty.
     */
    protected static final String CHILD_FRAGMENT_TAG = "CHILD_FRAGMENT_TAG";

    protected CustomRelativeLayout mNavigationBar;
    protected TextView mNavigationBarTitle;

    protected LinearLayout mLeftButtonContainer;
    protected LinearLayout mRightButtonContainer;
    protected LinearLayout mTitleViewContainer;

    protected LinearLayout mLeftBottomContainer;
    protected LinearLayout mRightBottomContainer;

    protected View mTitleDivider;

    /**
     * Ordered bottom to top, and the last element is the one shown. It is created lazily by
     * getFragments, and setFragmentsAnimated adopts the caller's stack object itself.
     */
    private Stack<ICFragment> mFragments;

    protected NavigationItem mCurrentNavigationItem;

    /**
     * Zero means the default layout is used.
     */
    private int mResource = 0;

    private boolean mNavigationBarHidden = false;

    private boolean mNavigationBarInverted = false;

    /**
     * When false, setNavigationBarBackgroundColor repaints only the bar and leaves the item's left
     * and right buttons untouched.
     */
    private boolean mNavigationBarColorChangesApplyToBarItems = true;

    protected NavigationFragmentListener mNavigationFragmentListener;

    private NavigationType type;

    protected FrameLayout mContainer;

    private boolean mDividerVisible = true;

    /**
     * Null leaves the container's background as the layout sets it.
     */
    @Nullable
    private Integer mBackgroundColor = null;

    /**
     * A custom layout needs the views this class uses without null checks, such as navigationBar,
     * navBarTitle, titleDivider and the left and right button containers.
     */
    public int getResource() {
        if (mResource == 0) {
            return R.layout.fragment_navigation;
        } else {
            return mResource;
        }
    }

    public void setResource(int res) {
        mResource = res;
    }

    protected CustomRelativeLayout mBottomBar;

    private boolean mBottomBarHidden = true;

    public boolean isBottomBarHidden() {
        return mBottomBarHidden;
    }

    /**
     * The bottom bar starts hidden. Before the view exists both invalidate calls return early, and
     * the flag is applied in onViewCreated.
     */
    public void setBottomBarHidden(boolean hidden) {
        mBottomBarHidden = hidden;
        invalidateNavigationBarVisibility();
        invalidateNavigationBarColor();
    }

    public void setType(NavigationType type) {
        this.type = type;
        invalidateNavigationBarColor();
    }

    public NavigationType getType() {
        // A null type behaves as DIALOG for colours and button styling.
        return type == null ? NavigationType.DIALOG : type;
    }

    public Stack<ICFragment> getFragments() {
        if (mFragments == null) {
            mFragments = new Stack<>();
        }
        return mFragments;
    }

    public boolean isNavigationBarInverted() {
        return mNavigationBarInverted;
    }

    public void setNavigationBarInverted(boolean navigationBarInverted) {
        this.mNavigationBarInverted = navigationBarInverted;
        invalidateNavigationBarColor();
    }

    public void setNavigationBarColorChangesApplyToBarItems(boolean navigationBarColorChangesApplyToBarItems) {
        mNavigationBarColorChangesApplyToBarItems = navigationBarColorChangesApplyToBarItems;
    }

    public void setNavigationBarBackgroundColor(int barColor) {
        setNavigationBarBackgroundColor(barColor, 0);
    }

    /**
     * Does nothing before the view exists. For a non-EMBEDDED type with a current item and the
     * apply-to-items flag on, the left and right buttons get a transparent background and the
     * inverted selector text colour. An EMBEDDED type returns after painting the bar, so its
     * buttons keep their own styling.
     */
    public void setNavigationBarBackgroundColor(int barColor, int contentColor) {
        if (getView() == null) {
            return;
        }

        mNavigationBar.setBackgroundColor(barColor);

        if (mCurrentNavigationItem != null && mNavigationBarColorChangesApplyToBarItems) {
            if (getType() == NavigationType.EMBEDDED) {
                return;
            }
            ColorStateList buttonTextColor = getActivity().getResources().getColorStateList(R.color.button_inverted_selector);
            if (mCurrentNavigationItem.getLeftButton() != null) {
                mCurrentNavigationItem.getLeftButton().setBackgroundColor(Color.TRANSPARENT);
                mCurrentNavigationItem.getLeftButton().setTextColor(buttonTextColor);
            }
            if (mCurrentNavigationItem.getRightButton() != null) {
                mCurrentNavigationItem.getRightButton().setBackgroundColor(Color.TRANSPARENT);
                mCurrentNavigationItem.getRightButton().setTextColor(buttonTextColor);
            }
        }
    }

    /**
     * Normally the bar takes the type's bar colour and the title takes its text colour, and
     * inversion swaps them. For example, DIALOG not inverted gives an accent bar with
     * highlighted-text title, and DIALOG inverted gives a highlighted-text bar with an accent
     * title.
     */
    public void invalidateNavigationBarColor() {
        if (getView() == null){
            return;
        }

        NavigationType navigationType = getType();

        @ColorRes
        int barColorRes, contentColorRes;

        if (isNavigationBarInverted()) {
            barColorRes = navigationType.getTextColor();
        } else {
            barColorRes = navigationType.getBarColor();
        }

        if (isNavigationBarInverted()) {
            contentColorRes = navigationType.getBarColor();
        } else {
            contentColorRes = navigationType.getTextColor();
        }

        // These fallbacks stand if lookup throws NotFoundException. If only the content lookup
        // fails, the bar keeps its resolved colour because it is assigned first.
        int barColor = Color.WHITE;
        int contentColor = Color.BLACK;

        try {
            barColor = getResources().getColor(barColorRes);
            contentColor = getResources().getColor(contentColorRes);

        } catch (Resources.NotFoundException e) {
        }

        setNavigationBarBackgroundColor(barColor, contentColor);
        mNavigationBarTitle.setTextColor(contentColor);
    }

    public View getNavigationBar() {
        return mNavigationBar;
    }

    public View getBottomBar() {
        return mBottomBar;
    }

    /**
     * Returns the last element, or null for an empty stack.
     */
    public ICFragment getTopFragment() {
        return getFragments().isEmpty() ? null : getFragments().get(getFragments().size() - 1);
    }

    public boolean isNavigationBarHidden() {
        return mNavigationBarHidden;
    }

    /**
     * The flag is stored at once. Animation runs only when the view exists and the state really
     * changes: the bar is made visible at its starting alpha (0 when showing, 1 when hiding) and
     * faded. Visibility is recomputed in onAnimationEnd, so a hiding bar goes GONE only after it
     * has faded out.
     */
    public void setNavigationBarHiddenAnimated(boolean hidden, boolean animated) {
        boolean wasHidden = mNavigationBarHidden;
        mNavigationBarHidden = hidden;
        if (animated && getView() != null && wasHidden != hidden) {
            mNavigationBar.setAlpha( wasHidden ? 0 :1 );
            mNavigationBar.setVisibility(View.VISIBLE);
            mNavigationBar.animate()
                    .alpha(wasHidden ? 1.f : 0.f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            invalidateNavigationBarVisibility();
                            invalidateNavigationBarColor();
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        } else {
            // Resets alpha so a bar left faded by an earlier animation appears fully opaque.
            if (mNavigationBar != null) {
                mNavigationBar.setAlpha(1.f);
            }
            invalidateNavigationBarVisibility();
            invalidateNavigationBarColor();
        }
    }

    public void setListener(NavigationFragmentListener navigationFragmentListener) {
        mNavigationFragmentListener = navigationFragmentListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here, because the fragment system attaches it.
        View view = inflater.inflate(getResource(), container, false);

        mNavigationBar = view.findViewById(R.id.navigationBar);
        mBottomBar = view.findViewById(R.id.bottomBar);

        mNavigationBarTitle = view.findViewById(R.id.navBarTitle);

        mLeftButtonContainer = view.findViewById(R.id.leftButtonContainer);
        mRightButtonContainer = view.findViewById(R.id.rightButtonContainer);
        mTitleViewContainer = view.findViewById(R.id.titleButtonContainer);

        mLeftBottomContainer = view.findViewById(R.id.leftBottomContainer);
        mRightBottomContainer = view.findViewById(R.id.rightBottomContainer);

        mTitleDivider = view.findViewById(R.id.titleDivider);

        mContainer = view.findViewById(R.id.containerView);

        // Applies a divider choice made before the view existed.
        showDivider(mDividerVisible);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs first so mCurrentNavigationItem is set before the visibility check, which depends
        // on it.
        invalidateCurrentFragment(false);
        invalidateNavigationBarVisibility();
        invalidateNavigationBarColor();
        invalidateBackgroundColor();
    }

    /**
     * Detaches every old fragment, then attaches every fragment in the passed stack and shows its
     * top. Because the passed object is adopted rather than copied, later changes the caller makes
     * to it affect this stack. A fragment present in both stacks ends attached, because the
     * attaching loop runs second.
     */
    public void setFragmentsAnimated(Stack<ICFragment> fragments, boolean animated) {
        for (ICFragment navigableFragment : getFragments()) {
            navigableFragment.setNavigationFragment(null);
        }

        mFragments = fragments;

        for (ICFragment navigableFragment : getFragments()) {
            navigableFragment.setNavigationFragment(this);
        }
        invalidateCurrentFragment(animated);
    }

    private boolean isAlreadyPresent(ICFragment navigableFragment) {
        return getFragments().contains(navigableFragment);
    }

    /**
     * Returns without doing anything for a fragment already in the stack, where
     * pushFragmentAnimated would throw.
     */
    public void pushFragmentAnimatedIfNotPresent(ICFragment navigableFragment, boolean animated) {
        if (isAlreadyPresent(navigableFragment)) {
            return;
        }
        pushFragmentAnimated(navigableFragment, animated);
    }

    /**
     * Presence is tested with contains, which uses equals. The fragment is shown and listeners are
     * notified before it gets its back-reference, then colours and background are refreshed.
     */
    public void pushFragmentAnimated(ICFragment navigableFragment, boolean animated) {
        if (isAlreadyPresent(navigableFragment)) {
            throw new IllegalStateException("Cannot push fragment that already present in the stack");
        }

        getFragments().add(navigableFragment);
        invalidateCurrentFragment(animated);
        navigableFragment.setNavigationFragment(this);
        invalidateNavigationBarColor();
        invalidateBackgroundColor();
    }

    /**
     * The root is never removed, so with zero or one fragment this returns null. Popping to the
     * second-to-last fragment removes exactly one fragment and returns it. For example, [A,B,C]
     * shows B and returns C.
     */
    public ICFragment popFragmentAnimated(boolean animated) {
        if (getFragments().size() <= 1) {
            return null;
        }

        Stack<ICFragment> poppedFragments = popToFragmentAnimated(getFragments().get(getFragments().size() - 2), animated);
        return poppedFragments != null && !poppedFragments.isEmpty() ? poppedFragments.peek() : null;
    }

    /**
     * For example, [A,B,C] shows A and returns a stack holding B then C.
     */
    public Stack<ICFragment> popToRootFragmentAnimated(boolean animated) {
        if (getFragments().size() <= 1) {
            return null;
        }

        return popToFragmentAnimated(getFragments().get(0), animated);
    }

    /**
     * Removes every fragment above the given one and returns them in stack order. It returns null
     * when the stack has at most one fragment or does not contain the given one. For example,
     * [A,B,C,D] with B gives a first index of 2 and pops [C,D]. If the given fragment is already
     * on top, it returns an empty stack and re-shows the same fragment.
     */
    public Stack<ICFragment> popToFragmentAnimated(ICFragment fragment, boolean animated) {
        if (getFragments().size() <= 1 || !getFragments().contains(fragment)) {
            return null;
        }

        int firstFragmentToRemoveIndex = getFragments().indexOf(fragment) + 1;
        Stack<ICFragment> fragmentsToPop = new Stack<>();
        // Copied into a new stack because subList is only a view of the stack being modified by
        // removeAll below.
        fragmentsToPop.addAll(getFragments().subList(firstFragmentToRemoveIndex, getFragments().size()));

        for (ICFragment navigableFragment : fragmentsToPop) {
            navigableFragment.setNavigationFragment(null);
        }

        // Each popped fragment's back-reference is already cleared before it is removed here.
        getFragments().removeAll(fragmentsToPop);

        invalidateCurrentFragment(animated);

        return fragmentsToPop;
    }

    @Override
    public void onNavigationItemChanged(NavigationItem navigationItem) {
        if (getActivity() == null)
            return;

        invalidateCurrentNavigationItemAnimated(true);
    }

    /**
     * Rebuilds the bar from the new item before storing it. It then becomes the item's listener,
     * so that item's later setters call back onNavigationItemChanged.
     */
    private void setCurrentNavigationItemAnimated(NavigationItem navigationItem, boolean animated) {
        invalidateNavigationItemAnimated(navigationItem, animated);

        if (navigationItem != null) {
            navigationItem.listener = this;
        }

        mCurrentNavigationItem = navigationItem;

        invalidateNavigationBarVisibility();
        invalidateNavigationBarColor();
    }

    private void invalidateCurrentNavigationItemAnimated(boolean animated) {
        invalidateNavigationItemAnimated(mCurrentNavigationItem, animated);
    }

    /**
     * Every container is emptied before the item's views are added again. This lets views already
     * shown pass the getParent()==null checks in addNavigationItemWithAnimation.
     */
    private void invalidateNavigationItemAnimated(NavigationItem navigationItem, boolean animated) {
        invalidateNavigationBarTitle(animated);
        clearNavigationBarSubviews();
        addNavigationItemWithAnimation(navigationItem);
    }

    private void clearNavigationBarSubviews() {
        clearSubviewsOf(mLeftButtonContainer);
        clearSubviewsOf(mRightButtonContainer);
        clearSubviewsOf(mTitleViewContainer);
        clearSubviewsOf(mRightBottomContainer);
        clearSubviewsOf(mLeftBottomContainer);
    }

    /**
     * The null check allows layouts that lack some containers.
     */
    private void clearSubviewsOf(ViewGroup viewGroup) {
        if (viewGroup != null) {
            viewGroup.removeAllViews();
        }
    }

    /**
     * Only stored here. It is shown when onViewCreated or a push calls invalidateBackgroundColor.
     */
    public void setBackgroundColor(@Nullable Integer backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    private void invalidateBackgroundColor() {
        if (mContainer != null && mBackgroundColor != null) {
            mContainer.setBackgroundColor(mBackgroundColor);
        }
    }

    /**
     * Each view is added only if it has no parent, so a view still attached elsewhere is skipped
     * instead of making addView throw. Buttons are wrap_content wide and match_parent tall. The
     * right button gets an end margin and the left a start margin from the item's dimension
     * resources, and the bottom buttons get no margin.
     */
    private void addNavigationItemWithAnimation(NavigationItem item) {
        if (item == null) {
            return;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        Button rightButton = item.getRightButton();
        if (rightButton != null && rightButton.getParent() == null) {
            params.setMarginEnd((int) getResources().getDimension(item.getRightPaddingDimenRes()));
            mRightButtonContainer.addView(rightButton, params);
        }

        if (mTitleViewContainer != null) {
            View titleButton = item.getTitleView();
            boolean hasTitleButton = titleButton != null && titleButton.getParent() == null;
            // The title container collapses when there is no title view to add.
            mTitleViewContainer.setVisibility(hasTitleButton ? View.VISIBLE : View.GONE);
            if (hasTitleButton) {
                mTitleViewContainer.addView(titleButton);
            }
        }

        Button leftButton = item.getLeftButton();
        if (leftButton != null && leftButton.getParent() == null) {
            // Fresh params are made because params already carries the right button's end margin
            // and belongs to that view once added.
            LinearLayout.LayoutParams leftButtonParams = new LinearLayout.LayoutParams(params.width, params.height);
            leftButtonParams.setMarginStart((int) getResources().getDimension(item.getLeftPaddingDimenRes()));
            mLeftButtonContainer.addView(leftButton, leftButtonParams);
        }

        Button leftBottomButton = item.getLeftBottomButton();
        if (leftBottomButton != null && leftBottomButton.getParent() == null) {
            LinearLayout.LayoutParams leftBottomButtonParams = new LinearLayout.LayoutParams(params.width, params.height);
            mLeftBottomContainer.addView(leftBottomButton, leftBottomButtonParams);
        }

        Button rightBottomButton = item.getRightBottomButton();
        if (rightBottomButton != null && rightBottomButton.getParent() == null) {
            LinearLayout.LayoutParams rightBottomButtonParams = new LinearLayout.LayoutParams(params.width, params.height);
            mRightBottomContainer.addView(rightBottomButton, rightBottomButtonParams);
        }
    }

    /**
     * The bar shows only if it is not hidden, a current item exists and that item is visible, and
     * the divider also needs mDividerVisible. Each call site here runs
     * invalidateNavigationBarColor after this, which repaints the bar over the drawable set below.
     */
    protected void invalidateNavigationBarVisibility() {
        if (getView() == null) {
            return;
        }
        boolean navigationBarIsVisible = !isNavigationBarHidden() && mCurrentNavigationItem != null && mCurrentNavigationItem.isVisible();
        mNavigationBar.setVisibility(navigationBarIsVisible ? View.VISIBLE : View.GONE);

        mTitleDivider.setVisibility(navigationBarIsVisible && mDividerVisible ? View.VISIBLE : View.GONE);

        mNavigationBar.setBackground(getNavBarDrawable());


        if (mBottomBar == null) {
            return;
        }

        mBottomBar.setVisibility(isBottomBarHidden() ? View.GONE : View.VISIBLE);

        mBottomBar.setBackground(getBottomBarDrawable());
    }

    /**
     * Public and non-final, so a subclass can supply another background for the bar, and
     * getBottomBarDrawable for the bottom bar.
     */
    public Drawable getNavBarDrawable() {
        return new ColorDrawable(getResources().getColor(R.color.ic_theme_background_color));
    }

    public Drawable getBottomBarDrawable() {
        return new ColorDrawable(getResources().getColor(R.color.ic_theme_background_color));
    }

    /**
     * The title comes from the top fragment's item and is empty when the stack is empty. The top
     * fragment's getNavigationItem is used without a null check.
     */
    private void invalidateNavigationBarTitle(boolean animated) {
        CharSequence title = "";
        ICFragment currentNavigableFragment = getTopFragment();
        if (currentNavigableFragment != null) {
            title = currentNavigableFragment.getNavigationItem().getTitle();
        }
        mNavigationBarTitle.setText(title);
    }

    /**
     * Does nothing before the view exists, and onViewCreated calls it again. The bar is updated
     * before the child fragment is replaced.
     */
    private void invalidateCurrentFragment(boolean animated) {
        if (getView() == null) {
            return;
        }
        setCurrentNavigationItemAnimated(getTopFragment() != null ? getTopFragment().getNavigationItem() : null, animated);
        replaceCurrentFragmentWithFragmentAnimated(getTopFragment(), animated);
    }

    /**
     * The transaction commit is asynchronous, so the "did show" callback fires after the commit is
     * queued, not after the fragment is on screen. With no fragment to show, any child under the
     * tag is removed.
     */
    private void replaceCurrentFragmentWithFragmentAnimated(ICFragment fragmentToShow, boolean animated) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentToShow != null) {
            notifyListenerOfControllerWillShowAnimated(fragmentToShow, animated);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (animated) {
                fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
            }
            fragmentTransaction.replace(R.id.containerView, fragmentToShow, CHILD_FRAGMENT_TAG);
            // commitAllowingStateLoss lets a push or pop run after the state has been saved. No
            // child back stack entry is added.
            fragmentTransaction.commitAllowingStateLoss();
            notifyListenerOfControllerDidShowAnimated(fragmentToShow, animated);
        } else {
            ICFragment existingFragment = (ICFragment) fragmentManager.findFragmentByTag(CHILD_FRAGMENT_TAG);
            if (existingFragment != null) {
                fragmentManager.beginTransaction().remove(existingFragment).commitAllowingStateLoss();
            }
        }
    }

    private void notifyListenerOfControllerWillShowAnimated(ICFragment controller, boolean animated) {
        if (mNavigationFragmentListener != null) {
            mNavigationFragmentListener.navigationFragmentWillShowFragmentAnimated(this, controller, animated);
        }
    }

    private void notifyListenerOfControllerDidShowAnimated(ICFragment controller, boolean animated) {
        if (mNavigationFragmentListener != null) {
            mNavigationFragmentListener.navigationFragmentDidShowFragmentAnimated(this, controller, animated);
        }
    }

    /**
     * The choice is stored so later visibility passes keep it, and it is applied at once if the
     * view exists. Here it ignores whether the bar itself is shown, but the next visibility pass
     * combines both.
     */
    public void showDivider(boolean isVisible) {
        mDividerVisible = isVisible;

        if (mTitleDivider == null)
            return;

        mTitleDivider.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each constant pairs a bar colour resource with a content colour resource, and inversion
     * swaps their roles.
     */
    public enum NavigationType {
        DIALOG(R.color.ic_theme_accent_color, R.color.ic_theme_highlighted_text_color),
        EMBEDDED(R.color.ic_theme_highlighted_text_color, R.color.ic_theme_colored_text_color);

        @ColorRes
        private final int barColor;

        @ColorRes
        private final int textColor;

        NavigationType(@ColorRes int barColor, @ColorRes int textColor) {
            this.barColor = barColor;
            this.textColor = textColor;
        }

        @ColorRes
        public int getBarColor() {
            return barColor;
        }

        @ColorRes
        public int getTextColor() {
            return textColor;
        }
    }

    /**
     * The "will" method is called just before the replace transaction is committed, and the "did"
     * method just after.
     */
    public interface NavigationFragmentListener {
        void navigationFragmentWillShowFragmentAnimated(NavigationFragment navigationFragment,
                                                        ICFragment fragment,
                                                        boolean animated);
        void navigationFragmentDidShowFragmentAnimated(NavigationFragment navigationFragment,
                                                       ICFragment fragment,
                                                       boolean animated);
    }
}
