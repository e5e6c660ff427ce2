/*
 * Looks up a product by scanned or typed code across stores. The search bar text goes to
 * runSearch, which starts a SearchTask against the catalog scan endpoint while the state moves
 * from DEFAULT to LOADING to RESULTS. The task turns each store row into a ResponseModel.
 * onTaskFinished then groups the rows into the user's stores and other stores with header rows,
 * hands them to SearchResultsAdapter, and fills a product panel from the local product record
 * matching the same text. setState is the single route for state changes: it tells the
 * EventListener and redraws visibility through invalidateView. mSearchTask holds the only search
 * whose results are still accepted.
 */
package com.velmeren.UI.Modules.Register.Subpages.SearchInventory;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeLocationsMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.HtmlTextBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.ScannerSearchBar;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are bound in onCreateView, and invalidateView dereferences mListView, so setState and
 * anything that calls it may only run after onCreateView.
 */
public class SearchInventoryFragment extends FormFragment implements WebTask.WebTaskListener, ScannerSearchBar.ScannerSearchBarListener {
    /**
     * Number of description lines shown while collapsed; a description that lays out to more lines
     * than this gets the expand button.
     */
    private static final int MAX_LINES_COLLAPSED = 2;

    /**
     * DEFAULT shows only the search bar. LOADING shows the progress overlay and disables the
     * search text. RESULTS shows the list, or the no-products text when the list is empty.
     */
    public enum State {
        DEFAULT,
        LOADING,
        RESULTS
    }

    private State mState;

    /**
     * The search in flight. Callbacks from any other task are ignored by comparing against this
     * reference, and it is cleared when the search finishes, fails or is stopped.
     */
    private SearchTask mSearchTask;
    /**
     * Query waiting to run once the view exists; cleared after it has been run.
     */
    private String mSearchQuery;
    /**
     * Quantity on order taken from the first row of a response that had rows; null hides the
     * on-order row of the panel.
     */
    private Integer mQuantityOnOrder;

    private ScannerSearchBar mScannerSearchBar;
    private ListView mListView;
    private FrameLayout mProgressBarWrapper;
    private TextView mNoProductsTextView;
    private TextView mListHeaderStockTextView;
    private View mListHeader;
    private View mHeaderSeparator;
    private ViewGroup mProductInfoContainer;

    private ViewGroup mProductCodeContainer;
    private ViewGroup mProductQohContainer;
    private ViewGroup mProductQooContainer;
    private ViewGroup mProductBinContainer;

    private NetworkImageView mProductImageView;
    private TextView mImageTextOverlay;
    private TextView mProductTitleTextView;
    private TextView mProductPriceTextView;
    private TextView mProductCodeTextView;
    private TextView mProductCategoryTextView;
    private TextView mProductQohTextView;
    private TextView mProductQooTextView;
    private TextView mProductBinTextView;
    private TextView mProductShortDescriptionTextView;

    private TextView mExpandableDescriptionTextView;
    private TextView mExpandDescriptionButton;

    private State getState() {
        return mState;
    }

    /**
     * Notifies the listener first, then redraws every view from the new state.
     */
    private void setState(State state) {
        mState = state;
        if (getListener() != null)
            getListener().onStateChanged(state);
        invalidateView();
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * With a view present and a non-empty query, the search starts at once and the pending value
     * is dropped. Otherwise the query is kept, and onCreateView runs it.
     */
    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        if (getView() != null && !TextUtils.isEmpty(searchQuery)) {
            searchFor(getSearchQuery());
            mSearchQuery = null;
        }
    }

    /**
     * A listener attached to this fragment must implement EventListener, or this cast throws.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search_inventory, container, false);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mScannerSearchBar = (ScannerSearchBar) view.findViewById(R.id.scannerSearchBar);
        mProgressBarWrapper = (FrameLayout) view.findViewById(R.id.progress_bar_wrapper);
        mNoProductsTextView = (TextView) view.findViewById(R.id.no_products_text_view);
        mListHeader = view.findViewById(R.id.list_header);
        mHeaderSeparator = view.findViewById(R.id.list_separator);
        mListHeaderStockTextView = (TextView) view.findViewById(R.id.stock_text_view);
        mProductCodeContainer = (ViewGroup) view.findViewById(R.id.product_code_container);
        mProductQohContainer = (ViewGroup) view.findViewById(R.id.product_qoh_container);
        mProductQooContainer = (ViewGroup) view.findViewById(R.id.product_qoo_container);
        mProductBinContainer = (ViewGroup) view.findViewById(R.id.product_bin_container);
        mProductInfoContainer = (ViewGroup) view.findViewById(R.id.product_info_container);
        mProductImageView = (NetworkImageView) view.findViewById(R.id.product_image_view);
        mProductTitleTextView = (TextView) view.findViewById(R.id.product_title_text_view);
        mProductPriceTextView = (TextView) view.findViewById(R.id.product_price_text_view);
        mProductCodeTextView = (TextView) view.findViewById(R.id.product_code_text_view);
        mProductCategoryTextView = (TextView) view.findViewById(R.id.product_category_text_view);
        mProductQohTextView = (TextView) view.findViewById(R.id.product_qoh_text_view);
        mProductQooTextView = (TextView) view.findViewById(R.id.product_qoo_text_view);
        mProductBinTextView = (TextView) view.findViewById(R.id.product_bin_text_view);
        mProductShortDescriptionTextView = (TextView) view.findViewById(R.id.product_short_description_text_view);

        mExpandableDescriptionTextView = view.findViewById(R.id.description_text_view);
        mExpandDescriptionButton = view.findViewById(R.id.expand_description_text_view);

        mImageTextOverlay = view.findViewById(R.id.imageTextOverlay);

        // The hint is set only when the layout holds a search bar; without a bar,
        // getCurrentSearchValue returns null and no search can run.
        if (mScannerSearchBar != null) {
            mScannerSearchBar.setScannerSearchBarListener(this);
            mScannerSearchBar.getSearchTextView().setHint(getString(R.string.search_inventory_hint));
        }

        // Puts the views into DEFAULT before any pending search starts, which then moves them to
        // LOADING through onTaskStarted.
        setState(State.DEFAULT);

        // A query handed over through setSearchQuery before the view existed runs here; clearing
        // it afterwards keeps it from running a second time.
        if (!TextUtils.isEmpty(getSearchQuery())) {
            searchFor(getSearchQuery());
            setSearchQuery(null);
        }

        return view;
    }

    /**
     * Stops any running search so its result is dropped, then empties the text and the list and
     * returns to DEFAULT. The adapter is removed before setState so that invalidateView counts
     * zero rows.
     */
    protected void resetToInitialState() {
        finishSearchIfNeeded();
        if (mScannerSearchBar != null)
            mScannerSearchBar.setText("");
        mListView.setAdapter(null);
        setState(State.DEFAULT);
    }

    /**
     * Nulling the field after stop makes any later callback from the stopped task fail the
     * identity check in onTaskFinished and onTaskFailed.
     */
    protected void finishSearchIfNeeded() {
        if (mSearchTask != null) {
            mSearchTask.stop();
            mSearchTask = null;
        }
    }

    /**
     * Derives all visibility from the state and the list's row count. The list header, separator
     * and product panel share one visibility: shown only in RESULTS with at least one row, header
     * rows included. For example, RESULTS with zero rows shows only the no-products text.
     */
    private void invalidateView() {
        boolean isLoadingState = getState() == State.LOADING;
        boolean isDefaultState = getState() == State.DEFAULT;
        boolean isResultsState = getState() == State.RESULTS;
        boolean hasNoResults = mListView.getCount() == 0;
        mProgressBarWrapper.setVisibility(isLoadingState ? View.VISIBLE : View.GONE);
        mNoProductsTextView.setVisibility(isResultsState && hasNoResults ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isResultsState ? View.VISIBLE : View.GONE);
        int listHeaderVisibility = isResultsState && !hasNoResults ? View.VISIBLE : View.GONE;
        mListHeader.setVisibility(listHeaderVisibility);
        mHeaderSeparator.setVisibility(listHeaderVisibility);
        if (mProductInfoContainer!= null)
            mProductInfoContainer.setVisibility(listHeaderVisibility);

        // The search text is disabled and unfocusable only in LOADING, so no new query can be
        // typed while a search runs. The camera is switched off on every redraw.
        if (mScannerSearchBar != null && mScannerSearchBar.getSearchTextView() != null) {
            boolean searchBarEnabled = isDefaultState || isResultsState;
            mScannerSearchBar.focusOnSearchWithDelay();
            mScannerSearchBar.getSearchTextView().setEnabled(searchBarEnabled);
            mScannerSearchBar.getSearchTextView().setFocusable(searchBarEnabled);
            mScannerSearchBar.getSearchTextView().setFocusableInTouchMode(searchBarEnabled);
            mScannerSearchBar.updateCameraState(false);
        }

        invalidateProductInfo();
    }

    /**
     * Fills the product panel from the local product whose SKU equals the trimmed search text.
     * With blank text or no local match, it returns before touching any view, so the panel keeps
     * whatever it showed before.
     */
    private void invalidateProductInfo() {
        String searchQuery = getCurrentSearchValue();
        if (TextUtils.isEmpty(searchQuery))
            return;

        DBProductService product = DBProductService.findBySku(searchQuery, null);
        if (product == null)
            return;

        DBCategory category = product.getCategory();

        String title = product.name;
        // A missing price is shown as a formatted zero.
        String price = Money.formatCurrency(product.price != null ? product.price.doubleValue() : 0.0);
        String code = product.productCode;
        String category_text = category != null ? category.name : null;
        String image = product.imageUrl;
        String bin = product.binNumber;
        String shortDescription = product.productShortDescription;
        String longDescription = product.productDescription;

        if (mProductTitleTextView != null) {
            if (TextUtils.isEmpty(title)) {
                mProductTitleTextView.setVisibility(View.GONE);
            } else {
                mProductTitleTextView.setText(title);
                mProductTitleTextView.setVisibility(View.VISIBLE);
            }
        }

        if (mProductPriceTextView != null)
            mProductPriceTextView.setText(price);

        if (mProductCodeContainer != null && mProductCodeTextView != null) {
            if (TextUtils.isEmpty(code)) {
                mProductCodeContainer.setVisibility(View.GONE);
            } else {
                mProductCodeTextView.setText(code);
                mProductCodeContainer.setVisibility(View.VISIBLE);
            }
        }

        if (mProductCategoryTextView != null)
            mProductCategoryTextView.setText(category_text);

        // The on-order count comes from the server response, not the local product, so it appears
        // only after a search returns a first row that carries quantityOnOrder.
        if (mProductQooContainer != null && mProductQooTextView != null) {
            if (mQuantityOnOrder == null) {
                mProductQooContainer.setVisibility(View.GONE);
            } else {
                mProductQooContainer.setVisibility(View.VISIBLE);
                mProductQooTextView.setText(String.valueOf(mQuantityOnOrder));
            }
        }

        if (mProductBinContainer != null && mProductBinTextView != null) {
            // The bin row is hidden for food businesses and when the product has no bin number.
            if (DBCompany.getCurrentBusinessType().isFoodBusiness() || TextUtils.isEmpty(bin)) {
                mProductBinContainer.setVisibility(View.GONE);
            } else {
                mProductBinContainer.setVisibility(View.VISIBLE);
                mProductBinTextView.setText(bin);
            }
        }

        if (mProductShortDescriptionTextView != null)
            mProductShortDescriptionTextView.setText(shortDescription);

        // The long description is rendered as HTML with image loading and custom tag handling; a
        // null description becomes empty text.
        if (mExpandableDescriptionTextView != null) {
            Spannable formattedDescriptionHtml = (Spannable) Html.fromHtml(
                    longDescription != null ? longDescription : "",
                    0,
                    ImageLoadingManager.buildHtmlImageGetter(mExpandableDescriptionTextView),
                    HtmlTextBuilder.getTagHandler()
            );
            mExpandableDescriptionTextView.setText(formattedDescriptionHtml);
            // Line count is known only after layout, so the check is posted. The button appears
            // only when the description needs more than MAX_LINES_COLLAPSED lines.
            mExpandableDescriptionTextView.post(() -> {
                mExpandDescriptionButton.setVisibility(mExpandableDescriptionTextView.getLineCount() > MAX_LINES_COLLAPSED ? View.VISIBLE : View.GONE);
            });
        }

        if (mExpandableDescriptionTextView != null && mExpandDescriptionButton != null) {
            // Toggles between MAX_LINES_COLLAPSED and unlimited lines. For example, with max lines
            // at 2 the text counts as collapsed, so it becomes Integer.MAX_VALUE and the label
            // switches to the collapse text; the next tap reverses both.
            mExpandDescriptionButton.setOnClickListener((button) -> {
                boolean isExpanded = mExpandableDescriptionTextView.getMaxLines() > MAX_LINES_COLLAPSED;
                mExpandableDescriptionTextView.setMaxLines(!isExpanded ? Integer.MAX_VALUE : MAX_LINES_COLLAPSED);
                mExpandDescriptionButton.setText(isExpanded ? LocalizationManager.getString(R.string.expand_description) : LocalizationManager.getString(R.string.collapse_description));
            });
        }

        // With no image URL, the network image is hidden and the overlay gets placeholder text
        // built from the product name.
        if (mProductImageView != null) {
            ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
            if (!TextUtils.isEmpty(image)) {
                mProductImageView.setImageUrl(image, imageLoader);
                mProductImageView.setVisibility(View.VISIBLE);
            } else {
                mImageTextOverlay.setText(DBProductService.placeholderFromName(product.name));
                mProductImageView.setVisibility(View.GONE);
            }
        }

        if (mProductQohTextView != null)
            mProductQohTextView.setText(String.valueOf(product.stock));

        // The same permission check gates the stock row here, the list header's stock column and
        // each row's stock in the adapter.
        boolean canSeeStockQuantity = DBEmployee.hasPermissionForCurrentUser(1121);
        if (mProductQohContainer != null)
            mProductQohContainer.setVisibility(canSeeStockQuantity ? View.VISIBLE : View.GONE);

        if (mListHeaderStockTextView != null)
            mListHeaderStockTextView.setVisibility(canSeeStockQuantity ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the query into the search bar first, because runSearch reads the bar's text rather than
     * taking an argument.
     */
    private void searchFor(String query) {
        if (mScannerSearchBar != null)
            mScannerSearchBar.setText(query);
        runSearch();
    }

    /**
     * The trimmed bar text is sent as the sku parameter. The listener is set before execute so
     * that onTaskStarted can switch to LOADING. mSearchTask is assigned before execute so that
     * this task's callbacks pass the identity check.
     */
    public void runSearch() {
        String productBarcode = getCurrentSearchValue();
        if (TextUtils.isEmpty(productBarcode))
            return;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sku", productBarcode);
        mSearchTask = new SearchTask(0, "catalog/products/scan", params);
        mSearchTask.setListener(this);
        mSearchTask.execute();
    }

    /**
     * Returns the trimmed text, or null when the bar or its text view is missing or the text is
     * blank; for example, input of only spaces yields null.
     */
    private String getCurrentSearchValue() {
        if (mScannerSearchBar != null && mScannerSearchBar.getSearchTextView() != null) {
            CharSequence text = mScannerSearchBar.getSearchTextView().getText();
            String value = text != null ? text.toString().trim() : null;
            return !TextUtils.isEmpty(value) ? value : null;
        }
        return null;
    }

    // region ScannerSearchBarListener

    @Override
    public void onSearchQueryChanged(String searchQuery) {

    }

    /**
     * A reload from the search bar stops any search and clears everything back to DEFAULT.
     */
    @Override
    public void reloadData() {
        resetToInitialState();
    }

    @Override
    public void hideKeyboard() {

    }

    /**
     * includeRemoteSearch and onSelected play no part here. Any non-empty input replaces the bar
     * text and starts a search.
     */
    @Override
    public void processScannerInput(String searchInput, boolean includeRemoteSearch, boolean onSelected) {
        if (TextUtils.isEmpty(searchInput))
            return;
        if (mScannerSearchBar != null)
            mScannerSearchBar.setText(searchInput);
        runSearch();
    }

    @Override
    public boolean getBarcodeFromCamera() {
        return false; // camera input is not supported here
    }

    // endregion

    // region WebTaskListener

    @Override
    public void onTaskStarted(WebTask task) {
        // Every started task switches to LOADING, which shows the progress overlay and locks the
        // search text.
        setState(State.LOADING);
    }

    @Override
    public void onTaskProgressChanged(WebTask task, float progressPercentage) {}

    @Override
    public void onTaskDataPageChanged(WebTask task, int nextPage, int totalPages) {}

    @Override
    public void onTaskFinished(WebTask task) {
        // A null or different task means resetToInitialState, a failure or a newer search has
        // already cleared or replaced it, so the late result is dropped.
        if (mSearchTask == null || task != mSearchTask)
            return;

        // Rows are grouped by the current user's store access, so without a user the search ends
        // back in DEFAULT and no results are shown.
        DBEmployee user = DBEmployee.getCurrentUser();
        if (user == null) {
            setState(State.DEFAULT);
            mSearchTask = null;
            return;
        }
        // The quantity on order is read from the first row in server order, before grouping adds
        // any header rows.
        List<ResponseModel> models = mSearchTask.getResponseModels();
        List<ResponseModel> resultModels = getModelsWithHeaders(models, user.id);
        if (!models.isEmpty())
            mQuantityOnOrder = models.get(0).quantityOnOrder;
        invalidateProductInfo();

        // The adapter is set before setState so that invalidateView counts the new rows when
        // choosing between the list and the no-products text.
        SearchResultsAdapter adapter = new SearchResultsAdapter(resultModels);
        mListView.setAdapter(adapter);
        setState(State.RESULTS);
        mSearchTask = null;
    }

    /**
     * Splits rows into stores the employee may access and all others, keeping server order within
     * each group. Each non-empty group is preceded by a header row whose plural label is chosen by
     * group size. For example, rows for stores 1, 2 and 3 with access only to store 1 give
     * header(1), store 1, header(2), store 2, store 3; no rows give an empty list.
     */
    private List<ResponseModel> getModelsWithHeaders(List<ResponseModel> models, int employeeId) {
        final List<DBEmployeeLocationsMap> locationsMap = DBEmployeeLocationsMap.getForEmployee(employeeId);
        List<ResponseModel> myResults = new ArrayList<>();
        List<ResponseModel> results = new ArrayList<>();

        for (final ResponseModel model : models) {
            DBEmployeeLocationsMap map = ListHelper.firstOrDefault(locationsMap, new ListHelper.ItemDelegate<DBEmployeeLocationsMap, Boolean>() {
                @Override
                public Boolean getItem(DBEmployeeLocationsMap item) {
                    // A store counts as the employee's only when a map entry has the same store id
                    // and allowAccess set; entries with a null store id never match.
                    return item != null && item.storeId != null && item.storeId == model.storeId && item.allowAccess;
                }
            });

            if (map != null) {
                myResults.add(model);
            } else {
                results.add(model);
            }
        }

        List<ResponseModel> resultModels = new ArrayList<>();

        if (!myResults.isEmpty()) {
            ResponseModel header = new ResponseModel();
            String name = getResources().getQuantityString(R.plurals.type_your_location, myResults.size());
            header.isHeader = true;
            header.name = name;
            resultModels.add(header);
            resultModels.addAll(myResults);
        }

        if (!results.isEmpty()) {
            ResponseModel header = new ResponseModel();
            String name = getResources().getQuantityString(R.plurals.type_other_location, results.size());
            header.isHeader = true;
            header.name = name;
            resultModels.add(header);
            resultModels.addAll(results);
        }

        return resultModels;
    }

    @Override
    public void onTaskFailed(WebTask task, Exception ex) {
        // A failure of a task a newer search has replaced is dropped.
        if (task != mSearchTask)
            return;
        // Returning to DEFAULT re-enables the search text before the exception message is shown in
        // an error dialog.
        mSearchTask = null;
        setState(State.DEFAULT);
        ICAlertDialog.error(ex.getMessage());
    }

    // endregion

    private class SearchTask extends AuthenticatedJsonTask {
        /**
         * Filled by onReceivedValidJson before it reports finish, then read by onTaskFinished.
         */
        private final List<ResponseModel> mModels = new ArrayList<>();

        public SearchTask(int method, String url, Map<String, Object> params) {
            super(method, url, params);
        }

        public List<ResponseModel> getResponseModels() {
            return mModels;
        }

        @Override
        protected void onReceivedValidJson(JSONObject json) {
            // A response without a data array still finishes, with no rows, which leads to the
            // no-products text.
            JSONArray jArray = json.optJSONArray("data");
            if (jArray == null) {
                notifyListenerOfFinish();
                return;
            }

            for (int i = 0; i < jArray.length(); ++i) {
                JSONObject jsonModel = jArray.optJSONObject(i);
                // Array entries that are not JSON objects are skipped.
                if (jsonModel == null)
                    continue;

                ResponseModel responseModel = new ResponseModel();
                // Missing numbers fall back to 0, missing strings to empty text, and a missing
                // price to NaN through optDouble.
                responseModel.storeId = jsonModel.optInt("storeId");
                responseModel.stock = jsonModel.optInt("stock");
                responseModel.storeName = jsonModel.optString("storeName");
                responseModel.name = jsonModel.optString("productName");
                responseModel.phone = jsonModel.optString("phone");
                responseModel.price = jsonModel.optDouble("price");
                // quantityOnOrder stays null unless the key is present, which keeps the on-order
                // row hidden.
                if (jsonModel.has("quantityOnOrder"))
                    responseModel.quantityOnOrder = jsonModel.optInt("quantityOnOrder");
                mModels.add(responseModel);
            }

            notifyListenerOfFinish();
        }
    }

    /**
     * One store row from the response, or a header row when isHeader is set, in which case only
     * name is used. The enclosing fragment reads these private fields directly.
     */
    public class ResponseModel {
        private int storeId;

        private int stock;
        private String storeName;

        private String name;

        private String phone;
        private Double price;

        private Integer quantityOnOrder;

        private boolean isHeader;
    }

    /**
     * Shows header rows and store rows with two layouts. The isHeader flag picks the layout, and
     * recycled views are checked through their holder tag before reuse.
     */
    private class SearchResultsAdapter extends BaseAdapter {

        private final List<ResponseModel> mModels;

        public SearchResultsAdapter(List<ResponseModel> models) {
            mModels = models;
        }

        /**
         * Every row reports itself disabled, so no row can be selected or clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return mModels.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public ResponseModel getItem(int position) {
            return mModels.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null item returns the recycled view unchanged.
            ResponseModel item = getItem(position);
            if (item == null)
                return convertView;

            // A header item gets a bound header view here. A data item passes convertView
            // unchanged to the second step, which replaces it when the recycled view holds a
            // header.
            convertView = item.isHeader
                    ? getUpdatedHeaderView(convertView, parent, item)
                    : convertView;

            return !item.isHeader
                    ? getUpdatedDataView(convertView, parent, item)
                    : convertView;
        }

        private View getUpdatedHeaderView(View convertView, ViewGroup parent, ResponseModel item) {
            // A recycled view whose tag is not a HeaderViewHolder is replaced with a freshly
            // inflated header layout.
            if (isInvalidViewHolder(convertView, HeaderViewHolder.class)) {
                convertView = inflateHeaderViews(parent);
            }

            HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
            holder.titleTextView.setText(item.name);

            return convertView;
        }

        private View getUpdatedDataView(View convertView, ViewGroup parent, ResponseModel item) {
            if (isInvalidViewHolder(convertView, DataViewHolder.class)) {
                convertView = inflateDataViews(parent);
            }

            DataViewHolder holder = (DataViewHolder) convertView.getTag();
            // Permission is checked each time a row is bound, using the same check as the product
            // panel's stock row.
            boolean canSeeStockQuantity = DBEmployee.hasPermissionForCurrentUser(1121);
            holder.stockTextView.setText(String.valueOf(item.stock));
            holder.stockTextView.setVisibility(canSeeStockQuantity ? View.VISIBLE : View.GONE);

            holder.storeNameTextView.setText(item.storeName);
            holder.phoneTextView.setText(item.phone);
            holder.priceTextView.setText(Money.formatCurrency(item.price));

            return convertView;
        }

        /**
         * Inflates the header row and stores its holder as the tag that isInvalidViewHolder later
         * reads.
         */
        private View inflateHeaderViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View convertView = inflater.inflate(R.layout.item_of_inventory_search_header, parent, false);

            HeaderViewHolder holder = new HeaderViewHolder();
            holder.titleTextView = (TextView) convertView.findViewById(R.id.header_title_text_view);

            convertView.setTag(holder);

            return convertView;
        }

        private View inflateDataViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View convertView = inflater.inflate(R.layout.item_of_inventory_search, parent, false);

            DataViewHolder holder = new DataViewHolder();
            holder.stockTextView = (TextView) convertView.findViewById(R.id.stock_text_view);
            holder.storeNameTextView = (TextView) convertView.findViewById(R.id.store_name_text_view);
            holder.phoneTextView = (TextView) convertView.findViewById(R.id.phone_text_view);
            holder.priceTextView = (TextView) convertView.findViewById(R.id.price_text_view);

            convertView.setTag(holder);

            return convertView;
        }

        /**
         * True when the view is null, has no tag, or its tag class has a different simple name
         * from clazz. For example, a header view checked against DataViewHolder returns true, so a
         * data layout is inflated instead.
         */
        private <T> boolean isInvalidViewHolder(View view, Class<T> clazz) {
            return view == null || view.getTag() == null || !view.getTag().getClass().getSimpleName().equals(clazz.getSimpleName());
        }

        protected class DataViewHolder {
            public TextView stockTextView;
            public TextView storeNameTextView;
            public TextView phoneTextView;
            public TextView priceTextView;
        }

        protected class HeaderViewHolder {
            public TextView titleTextView;
        }
    }

    /**
     * Lets the host react to every state change made through setState.
     */
    public interface EventListener extends ICFragment.EventListener {

        void onStateChanged(State newState);
    }
}
