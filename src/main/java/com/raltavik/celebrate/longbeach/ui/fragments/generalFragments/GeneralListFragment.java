/*
 * Shows a vertical list of GeneralListItem rows, where each row holds an image loaded
 * asynchronously with Ion, the item's title, and a background colour that alternates by position.
 * The list arrives as a serializable ArrayList in the arguments set by newInstance, which also
 * commits a replace transaction. onCreate takes it from saved state when present, otherwise from
 * the arguments, and wraps it in GeneralListAdapter. onViewCreated binds the ListView and attaches
 * any click listener stored earlier with setOnItemClickListener. updateItemList asks the adapter
 * to redraw from the data it already holds.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.others.GeneralListItem;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class GeneralListFragment extends Fragment {

    private static final String TAG = GeneralListFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_ITEM_LIST = "ArgumentItemList";
    private static final String EXTRA_STATE_ITEM_LIST = "ExtraItemList";

    /**
     * After onCreate this is never null, because missing arguments and missing saved state both
     * fall back to an empty list.
     */
    private List<GeneralListItem> mItems;

    private GeneralListAdapter mAdapter;

    private ListView mListView;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    public static GeneralListFragment newInstance(FragmentManager fragmentManager, int containerViewId, boolean addToBackStack, ArrayList<GeneralListItem> generalListItems) {
        GeneralListFragment generalListFragment = new GeneralListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_ITEM_LIST, generalListItems);
        generalListFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerViewId, generalListFragment, TAG);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(null);
        // commit throws if the host activity has already saved its state, so this factory must run
        // while the host is active.
        fragmentTransaction.commit();

        return generalListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved list wins over the arguments, so a restored fragment shows what
        // onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null)
                if (args.containsKey(ARGUMENT_KEY_ITEM_LIST))
                    mItems = (List<GeneralListItem>) args.getSerializable(ARGUMENT_KEY_ITEM_LIST);
        } else {
            if (savedInstanceState.containsKey(EXTRA_STATE_ITEM_LIST))
                mItems = (List<GeneralListItem>) savedInstanceState.getSerializable(EXTRA_STATE_ITEM_LIST);
        }

        // The fallback keeps the adapter from receiving null; with no items, the list is simply
        // empty.
        if (mItems == null)
            mItems = new ArrayList<>();
        mAdapter = new GeneralListAdapter(getContext(), mItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_general_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.general_listview);
        mListView.setAdapter(mAdapter);
        // Applies a listener that was set before the view existed. This also runs again whenever
        // the view is rebuilt, for example when the fragment returns from the back stack.
        if (mOnItemClickListener != null)
            mListView.setOnItemClickListener(mOnItemClickListener);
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
        // mItems is an ArrayList in every case (argument type, restored value or fallback), so the
        // raw cast holds.
        out.putSerializable(EXTRA_STATE_ITEM_LIST, (ArrayList) mItems);
    }

    /**
     * Stores the listener for the next onViewCreated and, if the ListView already exists, applies
     * it immediately.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        if (mListView != null)
            mListView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Only redraws rows from the adapter's current data; it does not re-read arguments or saved
     * state.
     */
    public void updateItemList() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates list rows and keeps each row's views in a ViewHolder stored as the row's tag, so
     * recycled rows skip findViewById.
     */
    private class GeneralListAdapter extends ArrayAdapter<GeneralListItem> {
        private LayoutInflater mInflater;

        GeneralListAdapter(Context context, List<GeneralListItem> generalListItems) {
            super(context, R.layout.layout_general_list_item, generalListItems);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // With no recycled row, a new row is inflated and given a holder. Otherwise the holder
            // saved in the recycled row's tag is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_general_list_item, parent, false);
                holder = new ViewHolder();
                holder.generalListItemContainer = (LinearLayout) convertView.findViewById(R.id.general_list_item_container);
                holder.imgGeneralListItem = (ImageView) convertView.findViewById(R.id.img_general_list_item);
                holder.txtGeneralListItem = (TextView) convertView.findViewById(R.id.txt_general_list_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GeneralListItem item = getItem(position);

            if (item != null && holder != null) {
                /* Set background for items */
                if (position % 2 != 1)
                    holder.generalListItemContainer.setBackgroundResource(R.color.linear_background_primary);
                else
                    holder.generalListItemContainer.setBackgroundResource(R.color.linear_background_secondary);

                /* Set item image */
                final ViewHolder finalHolder = holder;
                final String imageUrl = item.getImageUrl();
                // The previous picture is cleared so a recycled row does not show another item's
                // image while loading. The tag records the URL this row now waits for.
                holder.imgGeneralListItem.setImageDrawable(null);
                holder.imgGeneralListItem.setTag(imageUrl);
                Ion.with(getContext())
                        .load(imageUrl)
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if (e != null)
                                    Log.e(TAG, e.getMessage(), e);
                                // Example: a row for item A with URL a is reused for item B, so
                                // its tag becomes b. When a's bitmap arrives, the tag check fails
                                // and the stale image is ignored. A failed load is logged and the
                                // image stays empty.
                                if (result != null && imageUrl.equals(finalHolder.imgGeneralListItem.getTag()))
                                    finalHolder.imgGeneralListItem.setImageBitmap(result);
                            }
                        });

                /* Set item title */
                holder.txtGeneralListItem.setText(item.getTitle());
            }

            return convertView;
        }
    }

    /**
     * Caches one row's views, which are looked up once at inflation and reused for every later
     * binding of that row.
     */
    private class ViewHolder {
        LinearLayout generalListItemContainer;
        ImageView imgGeneralListItem;
        TextView txtGeneralListItem;
    }
}
