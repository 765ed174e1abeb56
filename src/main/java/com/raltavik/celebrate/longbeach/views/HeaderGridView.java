package com.raltavik.celebrate.longbeach.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header views above the items, as ListView has. Each header takes a whole row:
 * its first cell holds the header, drawn across the full width, and the other cells of the row
 * are empty fillers of the same height. Header cells are not enabled and their items are null,
 * so item clicks and getItemAtPosition see headers as empty positions.
 * A header added while the grid has no adapter shows once setAdapter is called.
 */
public class HeaderGridView extends GridView {
    private static final String TAG = HeaderGridView.class.getSimpleName();

    private final List<HeaderContainer> mHeaders = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Adds a full-width row holding the view above the items (below any earlier header). */
    public void addHeaderView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int height = params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        HeaderContainer container = new HeaderContainer(getContext(), view);
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        mHeaders.add(container);
        notifyHeadersChanged();
    }

    /** Removes a header added with addHeaderView; false if the view is not a header here. */
    public boolean removeHeaderView(View view) {
        for (int i = 0; i < mHeaders.size(); i++) {
            HeaderContainer container = mHeaders.get(i);
            if (container.mHeader == view) {
                container.removeView(view);
                mHeaders.remove(i);
                notifyHeadersChanged();
                return true;
            }
        }
        return false;
    }

    public int getHeaderViewCount() {
        return mHeaders.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null && mHeaders.isEmpty()) {
            super.setAdapter(null);
        } else {
            super.setAdapter(new HeaderAdapter(adapter));
        }
    }

    private void notifyHeadersChanged() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderAdapter) {
            ((HeaderAdapter) adapter).notifyDataSetChanged();
        }
    }

    private int getColumnCount() {
        return Math.max(1, getNumColumns());
    }

    /**
     * Holds one header. It measures itself as wide as the grid's content area rather than one
     * column, and tells the row's fillers to measure again when its height changes.
     */
    private class HeaderContainer extends FrameLayout {
        private final View mHeader;
        private final List<View> mFillers = new ArrayList<>();
        private int mLastHeight = -1;

        HeaderContainer(Context context, View header) {
            super(context);
            mHeader = header;
            setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        View getFiller(int index) {
            while (mFillers.size() <= index) {
                mFillers.add(new FillerView(getContext(), this));
            }
            return mFillers.get(index);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (getMeasuredHeight() != mLastHeight) {
                mLastHeight = getMeasuredHeight();
                for (View filler : mFillers) {
                    filler.forceLayout();
                }
            }
        }
    }

    /**
     * Empty cell beside a header, as tall as the header, so the grid places the next row below
     * the header.
     */
    private static class FillerView extends View {
        private final View mContainer;

        FillerView(Context context, View container) {
            super(context);
            mContainer = container;
            setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mContainer.getMeasuredHeight());
        }
    }

    /**
     * Puts the header rows in front of the wrapped adapter's items. Observers registered here
     * also get the wrapped adapter's change notices.
     */
    private class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        private int getHeaderCellCount() {
            return mHeaders.size() * getColumnCount();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return getHeaderCellCount() + (mAdapter != null ? mAdapter.getCount() : 0);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaders.isEmpty() && (mAdapter == null || mAdapter.areAllItemsEnabled());
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = getHeaderCellCount();
            return position >= headerCells && mAdapter != null && mAdapter.isEnabled(position - headerCells);
        }

        @Override
        public Object getItem(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells || mAdapter == null) return null;
            return mAdapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells || mAdapter == null) return AdapterView.INVALID_ROW_ID;
            return mAdapter.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = getHeaderCellCount();
            // Header and filler cells are never recycled into item cells.
            if (position < headerCells || mAdapter == null) return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            return mAdapter.getItemViewType(position - headerCells);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter != null ? mAdapter.getViewTypeCount() : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                int columns = getColumnCount();
                HeaderContainer container = mHeaders.get(position / columns);
                int column = position % columns;
                return column == 0 ? container : container.getFiller(column - 1);
            }
            return mAdapter.getView(position - headerCells, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            if (mAdapter != null) mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if (mAdapter != null) mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
