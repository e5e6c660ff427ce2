package com.velmeren.UI.Modules.Register.Subpages;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.WalkInRegisterSubpage;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the register's tab pages (RegisterDetailContainerFragment) and of the pages opened from
 * the register's options. A page shows a tab only when it has a title (a glyph string).
 */
public class RegisterSubPageFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int badgeCount);
        void onSubPageClosed(RegisterSubPageFragment subPageFragment);
    }

    /**
     * The register's home tabs, in tab order. The stored home page is REGISTER_HOME_PAGE.
     */
    public enum SubPage {
        Inventory(R.string.app_name_inventory, InventoryFragment.class),
        Customers(R.string.app_name_customers, RegisterCustomersListContainerFragment.class),
        WalkIn(R.string.app_name_walk_in, WalkInRegisterSubpage.class);

        public final int titleResId;
        public final Class<? extends RegisterSubPageFragment> subPageClass;

        SubPage(int titleResId, Class<? extends RegisterSubPageFragment> subPageClass) {
            this.titleResId = titleResId;
            this.subPageClass = subPageClass;
        }

        public boolean isAvailable() {
            switch (this) {
                case Customers:
                    return DBEmployee.hasPermissionForCurrentUser(15);
                case WalkIn:
                    DBCompany company = DBCompany.currentCompany();
                    return company != null && company.enableWalkIn;
                default:
                    return true;
            }
        }

        public static List<SubPage> getAllAvailable() {
            List<SubPage> result = new ArrayList<>();
            for (SubPage subPage : values()) {
                if (subPage.isAvailable()) {
                    result.add(subPage);
                }
            }
            return result;
        }

        public static SubPage getDefaultHomePage() {
            return Inventory;
        }

        /**
         * The stored home page when it is available, else the default one.
         */
        public static SubPage getAvailableHomePage() {
            String name = Settings.getString(Settings.REGISTER_HOME_PAGE);
            for (SubPage subPage : values()) {
                if (subPage.name().equals(name) && subPage.isAvailable()) {
                    return subPage;
                }
            }
            return getDefaultHomePage();
        }

        public static SubPage getSubPageForClass(Class<? extends RegisterSubPageFragment> subPageClass) {
            for (SubPage subPage : values()) {
                if (subPage.subPageClass == subPageClass) {
                    return subPage;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }
    }

    private DBOrder mOrder;
    private int mTitleResId;
    private int mBadgesCount;

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    protected void setTitleResId(int titleResId) {
        mTitleResId = titleResId;
    }

    public int getBadgesCount() {
        return mBadgesCount;
    }

    protected void setBadgesCount(int badgesCount) {
        mBadgesCount = badgesCount;
        if (getListener() != null) {
            getListener().onBadgeCountChanged(this, badgesCount);
        }
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Brings the page back to the state it had when first shown.
     */
    public void resetToInitialState() {
    }

    /**
     * The page's tab was selected, or the register was shown again.
     */
    public void didAppear() {
    }

    /**
     * The visible page was chosen again.
     */
    public void selected() {
    }

    /**
     * Another page was left for this one.
     */
    public void activated() {
    }

    protected void notifyListenerOnCloseEvent() {
        hideKeyboard();
        if (getListener() != null) {
            getListener().onSubPageClosed(this);
        }
    }
}
