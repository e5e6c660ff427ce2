/*
 * Checks ExpandableProductAttributesFormItem's attribute grid against rows saved after
 * connectToCompanyDB(4): a required single-choice attribute with two cells, and an optional
 * multi-choice one with two cells. setUp saves the attributes and cells before the item is given
 * the product. The tests then bind adapter rows by position, tap them and read getValue.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The attributes grid of a product (ExpandableProductAttributesFormItem, the register's item page):
 * required attributes start unfolded and the others folded, a single-choice attribute keeps the
 * last cell tapped, and the value groups the tapped cells by attribute.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandableItemsTest {
    private ExpandableProductAttributesFormItem mItem;
    private DBProductAttributes mSize, mExtras;

    private static DBProductAttributes attribute(int id, String name, boolean required, boolean multiSelect) {
        DBProductAttributes attribute = new DBProductAttributes();
        attribute.id = id;
        attribute.name = name;
        attribute.attributeType = 0;
        attribute.isRequired = required;
        attribute.allowMultiSelect = multiSelect;
        // displayOrder copies the id, matching the row order listed above row(): Size before
        // Extras, and each attribute's cells in id order.
        attribute.displayOrder = id;
        attribute.saveWithoutRelations();
        return attribute;
    }

    private static void cell(int id, DBProductAttributes attribute, String name) {
        DBProductAttributesMap cell = new DBProductAttributesMap();
        cell.id = id;
        // Every cell names product 900, the id given to the product in setUp.
        cell.productId = 900;
        cell.productAttributeId = attribute.id;
        cell.attributeType = 0;
        cell.name = name;
        cell.displayOrder = id;
        cell.saveWithoutRelations();
    }

    @Before
    public void setUp() {
        // This runs before the saves below, which write into the connected database.
        ActivityManagerBase.setup(RuntimeEnvironment.getApplication());
        DBManager.connectToCompanyDB(4);
        // Size (required, one choice): S, L; Extras (optional, several): cheese, bacon
        mSize = attribute(1, "Size", true, false);
        mExtras = attribute(2, "Extras", false, true);
        cell(11, mSize, "S");
        cell(12, mSize, "L");
        cell(21, mExtras, "cheese");
        cell(22, mExtras, "bacon");
        DBProductService product = new DBProductService();
        product.id = 900;
        mItem = new ExpandableProductAttributesFormItem(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        // The product is never saved; only its id of 900 ties it to the stored cells.
        mItem.setProductService(product);
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    /** The grid's row at the position as the grid binds it: 0 Size, 1 S, 2 L, 3 Extras, 4 cheese, 5 bacon. */
    private View row(int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = mItem.getAdapter();
        // Each call creates and binds a new holder, so a row read after a click shows the
        // adapter's current state rather than a view from before.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(mItem.mGrid, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> names(List<DBProductAttributesMap> cells) {
        List<String> names = new ArrayList<>();
        for (DBProductAttributesMap cell : cells) {
            names.add(cell.name);
        }
        return names;
    }

    @Test
    public void requiredAttributesStartUnfoldedAndTheOthersFoldedUntilTheirTitleIsTapped() {
        // Row 1 is S under the required Size and is shown; row 4 is cheese under the optional
        // Extras and is hidden.
        assertEquals(View.VISIBLE, row(1).getVisibility());
        assertEquals(View.GONE, row(4).getVisibility());

        row(3).performClick();
        assertEquals(View.VISIBLE, row(4).getVisibility());
        // Unfolding a title selects nothing.
        assertEquals(0, mItem.getValue().size());
    }

    @Test
    public void aSingleChoiceAttributeKeepsTheLastCellAndTheValueGroupsTheCellsByAttribute() {
        // S then L are tapped under Size, then cheese and bacon under Extras.
        for (int position : new int[] {1, 2, 3, 4, 5}) {   // 3 unfolds the extras
            row(position).performClick();
        }

        Map<DBProductAttributes, List<DBProductAttributesMap>> value = mItem.getValue();
        // Only L remains for Size, while both extras are kept in tap order.
        assertEquals(Collections.singletonList("L"), names(value.get(mSize)));
        assertEquals(Arrays.asList("cheese", "bacon"), names(value.get(mExtras)));

        row(2).performClick();
        // A second tap on L clears it, and Size then has no entry at all rather than an empty
        // list.
        assertFalse(mItem.getValue().containsKey(mSize));
    }
}
