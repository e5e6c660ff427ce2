package com.velmeren.UI.Shared.Components.Adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Puts section headers (a layout with a title view) in front of the items of a base adapter in a
 * grid; a header takes a whole row. A tap on a header folds or unfolds its section's items. Items
 * are selected by tapping, as the listener allows; a long press is a hold.
 *
 * Positions: an adapter position counts headers and items; an item's index in the base adapter
 * (IndexPath.itemIndexInItemList) counts items only.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = -0x5EC7;

    private final Context mContext;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final RecyclerView mRecyclerView;
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * Sections keyed by the adapter position of their header.
     */
    protected final SparseArray<Section> mSections = new SparseArray<>();
    private final Set<Integer> mSelectedItemIndexes = new TreeSet<>();
    private EventListener mListener;

    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                            RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        mContext = context;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mRecyclerView = recyclerView;
        mBaseAdapter = baseAdapter;

        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isSectionHeaderPosition(position) ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the sections; they may come in any order of first item. Only the sections given
     * no item count get one: up to the next section's first item.
     */
    public void setSections(Section[] sections) {
        mSections.clear();
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section o1, Section o2) {
                return Integer.compare(o1.firstPosition, o2.firstPosition);
            }
        });
        int itemCount = mBaseAdapter.getItemCount();
        for (int i = 0; i < sorted.length; i++) {
            Section section = sorted[i];
            section.sectionedPosition = section.firstPosition + i;
            if (section.itemsCount < 0) {
                int end = i + 1 < sorted.length ? sorted[i + 1].firstPosition : itemCount;
                section.itemsCount = Math.max(0, end - section.firstPosition);
            }
            mSections.append(section.sectionedPosition, section);
        }
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    /**
     * The adapter position of the base adapter's item.
     */
    public int positionToSectionedPosition(int itemIndex) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > itemIndex) {
                break;
            }
            offset++;
        }
        return itemIndex + offset;
    }

    /**
     * The base adapter's index of the item at the adapter position, or -1 for a header.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return -1;
        }
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.keyAt(i) > sectionedPosition) {
                break;
            }
            offset--;
        }
        return sectionedPosition + offset;
    }

    /**
     * The index path of the base adapter's item.
     */
    public IndexPath indexPathFromPosition(int itemIndex) {
        int section = -1;
        int row = itemIndex;
        for (int i = 0; i < mSections.size(); i++) {
            Section candidate = mSections.valueAt(i);
            if (candidate.firstPosition > itemIndex) {
                break;
            }
            section = i;
            row = itemIndex - candidate.firstPosition;
        }
        return new IndexPath(section, row, itemIndex);
    }

    public List<IndexPath> indexPathsForSelectedItems() {
        List<IndexPath> result = new ArrayList<>();
        for (Integer itemIndex : mSelectedItemIndexes) {
            result.add(indexPathFromPosition(itemIndex));
        }
        return result;
    }

    public void selectItemAtIndexPath(IndexPath indexPath) {
        if (indexPath != null && mSelectedItemIndexes.add(indexPath.itemIndexInItemList)) {
            notifyItemChanged(positionToSectionedPosition(indexPath.itemIndexInItemList));
        }
    }

    public void deselectItemAtIndexPath(IndexPath indexPath) {
        if (mSelectedItemIndexes.remove(indexPath.itemIndexInItemList)) {
            notifyItemChanged(positionToSectionedPosition(indexPath.itemIndexInItemList));
        }
    }

    /**
     * The header view of the section (by order), or null while it is not laid out.
     */
    public View getSectionViewForSection(int section) {
        if (section < 0 || section >= mSections.size() || mRecyclerView.getLayoutManager() == null) {
            return null;
        }
        return mRecyclerView.getLayoutManager().findViewByPosition(mSections.keyAt(section));
    }

    /**
     * The height the grid needs to show all rows, in dp; subclasses that size the grid to its
     * content compute it from their item sizes. Unknown here: 0.
     */
    public int calculateHeight() {
        return 0;
    }

    /**
     * Called when an item is bound, with whether its section is unfolded; hides the folded ones.
     */
    public void onItemVisibilityChanged(int position, boolean visible, RecyclerView.ViewHolder sectionViewHolder) {
        sectionViewHolder.itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private Section sectionOfPosition(int position) {
        Section result = null;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.keyAt(i) > position) {
                break;
            }
            result = mSections.valueAt(i);
        }
        return result;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            final Section section = mSections.get(position);
            ((SectionViewHolder) holder).title.setText(section.title);
            holder.itemView.setOnClickListener(v -> toggleSection(section));
            return;
        }

        final int itemIndex = sectionedPositionToPosition(position);
        mBaseAdapter.onBindViewHolder(holder, itemIndex);
        holder.itemView.setSelected(mSelectedItemIndexes.contains(itemIndex));
        holder.itemView.setOnClickListener(v -> onItemClick(itemIndex));
        holder.itemView.setOnLongClickListener(v -> {
            if (mListener != null) {
                mListener.onHoldItemAtIndexPath(indexPathFromPosition(itemIndex));
            }
            return true;
        });
        Section section = sectionOfPosition(position);
        onItemVisibilityChanged(position, section == null || section.isVisible(), holder);
    }

    private void toggleSection(Section section) {
        section.visible = !section.visible;
        notifyItemRangeChanged(section.sectionedPosition + 1, section.itemsCount);
        if (mListener != null) {
            mListener.onSectionVisibilityChanged(section.visible);
        }
    }

    private void onItemClick(int itemIndex) {
        IndexPath indexPath = indexPathFromPosition(itemIndex);
        if (mSelectedItemIndexes.contains(itemIndex)) {
            if (mListener == null || mListener.shouldDeselectItemAtIndexPath(indexPath)) {
                deselectItemAtIndexPath(indexPath);
                if (mListener != null) {
                    mListener.didDeselectItemAtIndexPath(indexPath);
                }
            }
        } else if (mListener == null || mListener.shouldSelectItemAtIndexPath(indexPath)) {
            selectItemAtIndexPath(indexPath);
            if (mListener != null) {
                mListener.didSelectItemAtIndexPath(indexPath);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount() + mSections.size();
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        int itemsCount = -1;
        boolean visible = true;
        CharSequence title;
        Object data;

        /**
         * @param firstPosition the base adapter's index of the section's first item
         */
        public Section(int firstPosition, CharSequence title) {
            this(firstPosition, title, null);
        }

        public Section(int firstPosition, CharSequence title, Object data) {
            this.firstPosition = firstPosition;
            this.title = title;
            this.data = data;
        }

        public Object getData() {
            return data;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Unfolds or folds the section's items (a tap on its header toggles the same flag).
         */
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /** Folds the section's items away. */
        public void hide() {
            setVisible(false);
        }

        public int getItemsCount() {
            return Math.max(0, itemsCount);
        }

        /**
         * Sets the section's item count; unset, it runs up to the next section's first item.
         */
        public void setItemsCount(int itemsCount) {
            this.itemsCount = itemsCount;
        }
    }

    /**
     * An item's place: its section (by order, -1 before the first section), its row in the
     * section and its index in the base adapter.
     */
    public static class IndexPath {
        public final int section;
        public final int row;
        public final int itemIndexInItemList;

        public IndexPath(int section, int row, int itemIndexInItemList) {
            this.section = section;
            this.row = row;
            this.itemIndexInItemList = itemIndexInItemList;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    public interface EventListener {
        boolean shouldSelectItemAtIndexPath(IndexPath indexPath);

        boolean shouldDeselectItemAtIndexPath(IndexPath indexPath);

        void didSelectItemAtIndexPath(IndexPath indexPath);

        void didDeselectItemAtIndexPath(IndexPath indexPath);

        void onSectionVisibilityChanged(boolean visible);

        void onHoldItemAtIndexPath(IndexPath indexPath);
    }
}
