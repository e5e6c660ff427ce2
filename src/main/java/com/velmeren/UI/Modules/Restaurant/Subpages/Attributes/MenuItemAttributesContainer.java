/*
 * Defines what both attribute containers share, plus the listener that receives the form's button
 * events. Each event carries the container it came from, so the receiver can read the form through
 * getMenuItemAttributesForm and call close on the right container. ForwardingListener sits between
 * the form and that receiver. Each container builds one with itself, sets it on the form, and sets
 * the outside listener on it.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * What shows a menu item's attributes form: the embedded page (AttributesContainerFragment) or
 * the popup (AttributesPopupFragment). The form's buttons reach the restaurant page through the
 * container, which passes itself along.
 */
public interface MenuItemAttributesContainer {

    /**
     * Extends the navigation fragment listener, so one listener type receives both the navigation
     * events and the button events.
     */
    interface ItemControlsListener extends ICFragment.EventListener {
        void onSaveButtonClicked(MenuItemAttributesContainer containerFragment, boolean shouldClose);

        void onDeleteButtonClicked(MenuItemAttributesContainer containerFragment);

        void onViewRecipeButtonClicked(MenuItemAttributesContainer containerFragment, String recipe);

        void onDuplicateButtonClicked(MenuItemAttributesContainer containerFragment);

        void onVoidButtonClicked(MenuItemAttributesContainer containerFragment);

        /**
         * Carries in one event both the item to duplicate and the original to void.
         */
        void onDuplicateAndVoidOriginal(MenuItemAttributesContainer containerFragment, DBOrderItem itemToDuplicate, DBOrderItem itemToVoid);
    }

    void setOrderItem(DBOrderItem item);

    void setItemControlsListener(ItemControlsListener listener);

    RestaurantAttributesFragment getMenuItemAttributesForm();

    void close();

    /**
     * Passes the form's button events to the container's listener with the container in place of
     * the null the form sends.
     */
    class ForwardingListener implements ItemControlsListener {
        /**
         * The container reported in every forwarded event, whatever the form passed in.
         */
        private final MenuItemAttributesContainer mContainer;
        /**
         * May be null, and setListener replaces it; events that arrive with no listener are
         * dropped.
         */
        private ItemControlsListener mListener;

        public ForwardingListener(MenuItemAttributesContainer container) {
            mContainer = container;
        }

        public void setListener(ItemControlsListener listener) {
            mListener = listener;
        }

        @Override
        public void onSaveButtonClicked(MenuItemAttributesContainer containerFragment, boolean shouldClose) {
            if (mListener != null) {
                mListener.onSaveButtonClicked(mContainer, shouldClose);
            }
        }

        @Override
        public void onDeleteButtonClicked(MenuItemAttributesContainer containerFragment) {
            if (mListener != null) {
                mListener.onDeleteButtonClicked(mContainer);
            }
        }

        @Override
        public void onViewRecipeButtonClicked(MenuItemAttributesContainer containerFragment, String recipe) {
            if (mListener != null) {
                mListener.onViewRecipeButtonClicked(mContainer, recipe);
            }
        }

        @Override
        public void onDuplicateButtonClicked(MenuItemAttributesContainer containerFragment) {
            if (mListener != null) {
                mListener.onDuplicateButtonClicked(mContainer);
            }
        }

        @Override
        public void onVoidButtonClicked(MenuItemAttributesContainer containerFragment) {
            if (mListener != null) {
                mListener.onVoidButtonClicked(mContainer);
            }
        }

        @Override
        public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer containerFragment, DBOrderItem itemToDuplicate, DBOrderItem itemToVoid) {
            if (mListener != null) {
                mListener.onDuplicateAndVoidOriginal(mContainer, itemToDuplicate, itemToVoid);
            }
        }
    }
}
