package com.velmeren.DB;

import com.velmeren.DB.Models.Menu.DBMenu;

/**
 * A row found by a product search (a product, or a product on a menu), as the search results show
 * it.
 */
public abstract class SearchResultItem {
    public abstract Integer getId();

    public abstract Integer getProductId();

    public abstract String getName();

    public abstract String getCombinationName();

    public abstract String getSku();

    public abstract String getProductCode();

    public abstract Double getPrice();

    public abstract String getImageUrl();

    public abstract String getCategoryName();

    /**
     * @return the menu the item was found on, or null for a product found outside menus
     */
    public abstract DBMenu getMenu();
}
