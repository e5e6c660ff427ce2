package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The modifier tabs' selection rules: one item in a single-choice section, several in a
 * multi-choice one, a required section left empty is the first invalid one, and the value
 * round-trips per section.
 */
@RunWith(RobolectricTestRunner.class)
public class TabSectionsFormItemTest {

    /** Sections "size" (required, one choice) and "extras" (optional, several); items "section:name". */
    static class Item extends TabSectionsFormItem<String, String> {
        Item() {
            super(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        }

        @Override
        protected List<String> loadSections() {
            return Arrays.asList("size", "extras");
        }

        @Override
        protected List<String> loadItems() {
            return new ArrayList<>(Arrays.asList("size:S", "size:L", "extras:cheese", "extras:bacon"));
        }

        @Override
        protected ItemsAdapter createItemsAdapter() {
            return new Adapter(getContext(), mItems);
        }

        @Override
        protected Section<String> sectionFromSectionsData(String data) {
            return new Section<>(data.length(), data.equals("size"), data.equals("extras"), data, data);
        }

        ItemsAdapter<String, String, RecyclerView.ViewHolder> adapter() {
            return mItemsAdapter;
        }
    }

    static class Adapter extends TabSectionsFormItem.ItemsAdapter<String, String, RecyclerView.ViewHolder> {
        Adapter(android.content.Context context, List<String> items) {
            super(context, items);
        }

        @Override
        protected List<String> getSectionItems(TabSectionsFormItem.Section section) {
            List<String> result = new ArrayList<>();
            for (String item : mItems) {
                if (section != null && item.startsWith(section.getName() + ":")) {
                    result.add(item);
                }
            }
            return result;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }
    }

    private Item mItem;

    @Before
    public void setUp() {
        mItem = new Item();
        mItem.invalidateView();
    }

    @Test
    public void aRequiredSectionLeftEmptyIsTheFirstInvalidOne() {
        assertEquals(Arrays.asList("size", "extras"), mItem.getSections());
        assertEquals("size", mItem.getFirstInvalidSection());
        assertFalse(mItem.validateValue());

        mItem.adapter().selectItem("size:L");

        assertNull(mItem.getFirstInvalidSection());
        assertEquals(Collections.singletonList("size:L"), mItem.getValue().get("size"));
    }

    @Test
    public void aSingleChoiceSectionKeepsOnlyTheLastItemAndAMultiChoiceOneKeepsAll() {
        mItem.adapter().selectItem("size:S");
        mItem.adapter().selectItem("size:L");
        assertEquals(Collections.singletonList("size:L"), mItem.getValue().get("size"));

        mItem.showSection("extras");
        assertEquals(1, mItem.getSelectedSectionPosition());
        assertEquals(2, mItem.adapter().getItemCount());
        mItem.adapter().selectItem("extras:cheese");
        mItem.adapter().selectItem("extras:bacon");
        assertEquals(Arrays.asList("extras:cheese", "extras:bacon"), mItem.getValue().get("extras"));

        mItem.adapter().unselectItem("extras:cheese");
        assertEquals(Collections.singletonList("extras:bacon"), mItem.getValue().get("extras"));
    }

    @Test
    public void theValueSurvivesAReloadAndDropsSectionsThatAreGone() {
        Map<String, List<String>> value = new LinkedHashMap<>();
        value.put("size", Collections.singletonList("size:S"));
        value.put("gone", Collections.singletonList("gone:x"));
        mItem.setValue(value);

        mItem.invalidateView();

        assertEquals(1, mItem.getValue().size());
        assertEquals(Collections.singletonList("size:S"), mItem.getValue().get("size"));
        assertTrue(mItem.adapter().isItemSelected("size:S"));
    }
}
