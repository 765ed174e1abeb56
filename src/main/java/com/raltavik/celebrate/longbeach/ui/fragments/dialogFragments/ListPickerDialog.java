/*
 * Shows a list of Venue.Purpose or String items in a dialog, with a title chosen by the type of
 * the first item and one row highlighted at a given index. newInstance puts the list and index in
 * the arguments and shows the dialog at once. onCreate reads them back, from the arguments on
 * first creation or from saved state after recreation, and builds the adapter before any view
 * exists. onViewCreated tints the title with the "ThemeColor" preference and attaches the adapter
 * and any click listener already set.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Venue;

import java.util.ArrayList;
import java.util.List;

public class ListPickerDialog extends DialogFragment {

    private static final String TAG = ListPickerDialog.class.getSimpleName();

    private static final String ARGUMENT_KEY_ITEM_LIST = "ArgumentItemList";
    private static final String ARGUMENT_KEY_SELECTED_INDEX = "ArgumentSelectedIndex";

    private static final String EXTRA_STATE_ITEM_LIST = "ExtraItemList";
    private static final String EXTRA_STATE_SELECTED_INDEX = "ExtraSelectedIndex";

    /**
     * Raw list of Venue.Purpose or String entries, passed through Bundles with putSerializable, so
     * its elements must be serializable as well.
     */
    private ArrayList mList;
    /**
     * -1 highlights no row, because getView compares it with positions counted from 0.
     */
    private int mSelectedIndex = -1;

    private SharedPreferences mPreference;

    private TextView mTitlePicker;
    private ListView mListPicker;
    private PickerAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;


    public static ListPickerDialog newInstance(FragmentManager pFragmentManager, ArrayList pList) {

        // Passes -1, so no row is highlighted.
        return newInstance(pFragmentManager, pList, -1);
    }

    public static ListPickerDialog newInstance(FragmentManager pFragmentManager, ArrayList pList, int pSelectedIndex) {

        ListPickerDialog dialog = new ListPickerDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_ITEM_LIST, pList);
        args.putInt(ARGUMENT_KEY_SELECTED_INDEX, pSelectedIndex);
        dialog.setArguments(args);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        // The dialog is shown before the caller gets it back, so a click listener set on the
        // returned instance is picked up in onViewCreated, or at once by setOnItemClickListener if
        // the view already exists.
        dialog.show(pFragmentManager, TAG);

        return dialog;
    }

    public ListPickerDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A null savedInstanceState means first creation, so the values come from the arguments;
        // after recreation they come from the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {

            Bundle args = getArguments();

            if (args != null) {

                mList = (ArrayList) args.getSerializable(ARGUMENT_KEY_ITEM_LIST);
                mSelectedIndex = args.getInt(ARGUMENT_KEY_SELECTED_INDEX);
            }

        } else {

            mList = (ArrayList) savedInstanceState.getSerializable(EXTRA_STATE_ITEM_LIST);
            mSelectedIndex = savedInstanceState.getInt(EXTRA_STATE_SELECTED_INDEX);
        }

        mPreference = PreferenceManager.getDefaultSharedPreferences(getContext());
        mAdapter = new PickerAdapter(getContext(), mList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mTitlePicker = (TextView) view.findViewById(R.id.title_picker);
        mListPicker = (ListView) view.findViewById(R.id.list_picker);

        // The colour string comes from default preferences with the default_theme_color resource
        // as fallback; Color.parseColor throws on a string it cannot parse.
        String color = mPreference.getString("ThemeColor", getString(R.string.default_theme_color));
        mTitlePicker.setBackgroundColor(Color.parseColor(color));

        // Only the first element decides the title, so a mixed list is titled by its first item; a
        // null or empty list, or another element type, keeps the layout's own title text.
        if (mList != null && !mList.isEmpty()) {

            Object obj = mList.get(0);

            if (obj instanceof Venue.Purpose) {

                mTitlePicker.setText(getString(R.string.venue_page_use_for));

            } else if (obj instanceof String) {

                mTitlePicker.setText(getString(R.string.account_settings_language));
            }
        }

        mListPicker.setAdapter(mAdapter);

        // Handles a listener set before the view existed; setOnItemClickListener covers one set
        // later.
        if (mOnItemClickListener != null) {
            mListPicker.setOnItemClickListener(mOnItemClickListener);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title so the layout's title_picker view serves as the only header.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_STATE_ITEM_LIST, mList);
        outState.putInt(EXTRA_STATE_SELECTED_INDEX, mSelectedIndex);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }

    /**
     * Can be called at any point: the listener is kept for onViewCreated and is also applied at
     * once if the ListView already exists.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener pOnItemClickListener) {

        mOnItemClickListener = pOnItemClickListener;

        if (mListPicker != null) {
            mListPicker.setOnItemClickListener(mOnItemClickListener);
        }
    }

    /**
     * Shows a Venue.Purpose by its name field and a String as it is; for any other element type
     * setText is not called.
     */
    private class PickerAdapter extends ArrayAdapter {

        private LayoutInflater mInflater;

        PickerAdapter(@NonNull Context context, @NonNull List objects) {

            super(context, R.layout.layout_picker_item, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            View view = convertView;

            // A row is inflated only when there is no recycled view; the holder caches its
            // TextView in the view's tag so later binds skip findViewById.
            if (view == null) {

                view = mInflater.inflate(R.layout.layout_picker_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtPickerItem = (TextView) view.findViewById(R.id.txt_picker_item);

                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Object obj = getItem(position);
            // Text colour and background are reset on every bind because rows are recycled;
            // otherwise a highlighted row's look would carry over to other positions.
            viewHolder.txtPickerItem.setTextColor(getResources().getColor(R.color.text));

            if (obj instanceof Venue.Purpose) {

                viewHolder.txtPickerItem.setText(((Venue.Purpose) obj).name);

            } else if (obj instanceof String) {

                viewHolder.txtPickerItem.setText(String.valueOf(obj));
            }

            // Rows alternate stripes, e.g. positions 1 and 3 get the secondary colour and
            // positions 0 and 2 the primary.
            if (position % 2 == 1) {
                viewHolder.txtPickerItem.setBackgroundResource(R.color.linear_background_secondary);
            } else {
                viewHolder.txtPickerItem.setBackgroundResource(R.color.linear_background_primary);
            }

            // The selected row replaces its stripe with the default_theme_color resource, not the
            // preference value used for the title; e.g. with mSelectedIndex 3, row 3 is drawn in
            // that colour with btn_text text.
            if (position == mSelectedIndex) {
                viewHolder.txtPickerItem.setBackgroundResource(R.color.default_theme_color);
                viewHolder.txtPickerItem.setTextColor(getResources().getColor(R.color.btn_text));
            }

            return view;
        }

    }

    /**
     * Caches the row's TextView in the view tag.
     */
    private class ViewHolder {

        TextView txtPickerItem;
    }
}
