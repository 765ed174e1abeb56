/*
 * Shows a grid of GeneralListItem entries, where each cell holds an image loaded asynchronously
 * with Ion and the item's title. The list arrives as a serializable ArrayList in the arguments set
 * by newInstance, which also commits a replace transaction. onCreate takes the list from saved
 * state when there is one, otherwise from the arguments, and wraps it in GeneralGridAdapter.
 * onViewCreated binds the grid and attaches any click listener stored earlier through
 * setOnItemClickListener. updateItemList only tells the adapter to redraw from the data it already
 * holds.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.generalFragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.others.GeneralListItem;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class GeneralGridFragment extends Fragment {

    private static final String TAG = GeneralGridFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_ITEM_LIST = "ArgumentItemList";
    private static final String EXTRA_STATE_ITEM_LIST = "ExtraItemList";

    /**
     * After onCreate this is never null, because the empty-list fallback covers missing arguments
     * and missing saved state.
     */
    private List<GeneralListItem> mItems;

    private GeneralGridAdapter mAdapter;

    private GridView mGridView;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    public static GeneralGridFragment newInstance(FragmentManager fragmentManager, int containerViewId, boolean addToBackStack, ArrayList<GeneralListItem> generalListItems) {
        GeneralGridFragment generalGridFragment = new GeneralGridFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_ITEM_LIST, generalListItems);
        generalGridFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerViewId, generalGridFragment, TAG);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(null);
        // Unlike commitAllowingStateLoss, commit throws if the host activity has already saved its
        // state, so this factory must be called while the host is active.
        fragmentTransaction.commit();

        return generalGridFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is preferred over arguments, so a restored fragment shows the list written
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null)
                if (args.containsKey(ARGUMENT_KEY_ITEM_LIST))
                    mItems = (List<GeneralListItem>) args.getSerializable(ARGUMENT_KEY_ITEM_LIST);
        } else {
            if (savedInstanceState.containsKey(EXTRA_STATE_ITEM_LIST))
                mItems = (List<GeneralListItem>) savedInstanceState.getSerializable(EXTRA_STATE_ITEM_LIST);
        }

        // The fallback ensures the adapter never receives null; with no items, the grid is simply
        // empty.
        if (mItems == null)
            mItems = new ArrayList<>();
        mAdapter = new GeneralGridAdapter(getContext(), mItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_general_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView = (GridView) view.findViewById(R.id.general_gridview);
        mGridView.setAdapter(mAdapter);
        // A listener set before the view existed is applied here. It is applied again each time
        // the view is rebuilt, for example on return from the back stack.
        if (mOnItemClickListener != null)
            mGridView.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle out) {
        super.onSaveInstanceState(out);
        // mItems is always an ArrayList here: either the argument passed to newInstance, a list
        // restored from this same save, or the fallback. That is why the raw cast holds.
        out.putSerializable(EXTRA_STATE_ITEM_LIST, (ArrayList) mItems);
    }

    /**
     * Works before or after view creation: the listener is stored for onViewCreated and, if the
     * grid already exists, is also applied at once.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        if (mGridView != null)
            mGridView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Nothing is reloaded from arguments or saved state. The grid only redraws its cells from the
     * adapter's current data.
     */
    public void updateItemList() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates grid cells and caches each cell's views in a ViewHolder kept in the cell's tag, so
     * recycled cells skip findViewById.
     */
    private class GeneralGridAdapter extends ArrayAdapter<GeneralListItem> {
        private LayoutInflater mInflater;

        GeneralGridAdapter(Context context, List<GeneralListItem> generalListItems) {
            super(context, R.layout.layout_general_grid_item, generalListItems);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A null convertView means no recycled cell is available, so a new one is inflated and
            // its holder is attached. Otherwise the holder stored earlier is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_general_grid_item, parent, false);
                holder = new ViewHolder();
                holder.generalGridItemContainer = (RelativeLayout) convertView.findViewById(R.id.general_grid_item_container);
                holder.imgGeneralGridItem = (ImageView) convertView.findViewById(R.id.img_general_grid_item);
                holder.txtGeneralGridItem = (TextView) convertView.findViewById(R.id.txt_general_grid_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GeneralListItem item = getItem(position);

            if (item != null && holder != null) {
                /* Set item image */
                final ViewHolder finalHolder = holder;
                final String imageUrl = item.getImageUrl();
                // The old picture is cleared so a recycled cell does not show the previous item's
                // image while loading. The tag records which URL the cell now expects.
                holder.imgGeneralGridItem.setImageDrawable(null);
                holder.imgGeneralGridItem.setTag(imageUrl);
                Ion.with(getContext())
                        .load(imageUrl)
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if (e != null)
                                    Log.e(TAG, e.getMessage(), e);
                                // Example: a cell shows item A with URL a, is scrolled and reused
                                // for item B, and its tag becomes b. When a's download then
                                // finishes, b does not equal a, so the stale bitmap is dropped. A
                                // failed load is logged and leaves the image blank.
                                if (result != null && imageUrl.equals(finalHolder.imgGeneralGridItem.getTag()))
                                    finalHolder.imgGeneralGridItem.setImageBitmap(result);
                            }
                        });

                /* Set item title */
                holder.txtGeneralGridItem.setText(item.getTitle());
            }

            return convertView;
        }
    }

    /**
     * Holds the views of one cell, found once when the cell is inflated and reused on every later
     * getView for that cell.
     */
    private class ViewHolder {
        RelativeLayout generalGridItemContainer;
        ImageView imgGeneralGridItem;
        TextView txtGeneralGridItem;
    }
}
