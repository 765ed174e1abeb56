/*
 * Shows a list of booking records, each a Record.VenueRecord or Record.CourseRecord, lets the user
 * re-sort it from the options menu by status or date, and opens a detail fragment when a row is
 * tapped. The list arrives through newInstance arguments on first creation and through the
 * saved-state bundle after recreation, with onCreate falling back to an empty list. The fragment
 * and its adapter share that one list object. Sorting it in place and then calling
 * notifyDataSetChanged redraws the rows in the new order.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.recordsFragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Record;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class RecordsFragment extends Fragment {

	private static final String TAG = RecordsFragment.class.getSimpleName();
	/**
	 * Read only when there is no saved state. After recreation the list saved under
	 * EXTRA_STATE_RECORDS is used instead.
	 */
	private static final String ARGUMENT_KEY_RECORDS = "ArgumentRecords";
	private static final String EXTRA_STATE_RECORDS = "ExtraRecords";

	private ListView mListView;
	private RecordAdapter mAdapter;

	private MenuItem mMenuItemSorting;
	private MenuItem mMenuItemSortingDate;
	private MenuItem mMenuItemSortingStatus;

	/**
	 * Never null once onCreate has run. The same instance backs mAdapter, so any in-place change
	 * to it shows up in the ListView after a notify.
	 */
	private ArrayList mRecords;

	/**
	 * The list travels as a Serializable value in the arguments bundle, so it must survive being
	 * saved with the fragment.
	 */
	public static RecordsFragment newInstance(ArrayList records) {
		RecordsFragment fragment = new RecordsFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable(ARGUMENT_KEY_RECORDS, records);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes precedence over the arguments, so after recreation the list keeps
		// whatever sort order was applied before onSaveInstanceState ran.
		if (savedInstanceState == null) {
			Bundle arguments = getArguments();
			if (arguments != null) {
				mRecords = (ArrayList) arguments.getSerializable(ARGUMENT_KEY_RECORDS);
			}
		} else {
			mRecords = (ArrayList) savedInstanceState.getSerializable(EXTRA_STATE_RECORDS);
		}

		// A missing arguments bundle or a missing entry under either key both land here, so the
		// adapter and the comparators always get a list.
		if (mRecords == null) {
			mRecords = new ArrayList();
		}

		// The adapter is built before any view exists and is attached to the ListView later, in
		// onViewCreated.
		mAdapter = new RecordAdapter(getContext(), mRecords);

		// Without this call the framework would not invoke onCreateOptionsMenu or
		// onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_general_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (ListView) view.findViewById(R.id.general_listview);
		mListView.setAdapter(mAdapter);
		// The adapter doubles as the click listener, so row taps are handled in
		// RecordAdapter.onItemClick.
		mListView.setOnItemClickListener(mAdapter);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the current list, including any sorting done so far, for onCreate to read back.
		outState.putSerializable(EXTRA_STATE_RECORDS, mRecords);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first means the menu shows only the sorting items inflated next, not items
		// already added to it.
		menu.clear();
		inflater.inflate(R.menu.menu_sorting, menu);
		mMenuItemSorting = menu.findItem(R.id.action_sorting);
		mMenuItemSortingDate = menu.findItem(R.id.action_sorting_date);
		mMenuItemSortingStatus = menu.findItem(R.id.action_sorting_status);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each sort action reorders the shared list in place and returns true to consume the
		// event. Other ids fall through to the default handling.
		switch (item.getItemId()) {
			case R.id.action_sorting_status:
				if (mRecords != null) {
					Collections.sort(mRecords, mSortingStatus);
					mAdapter.notifyDataSetChanged();
				}
				return true;
			case R.id.action_sorting_date:
				if (mRecords != null) {
					Collections.sort(mRecords, mSortingDate);
					mAdapter.notifyDataSetChanged();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Orders two records of the same kind by status, ascending and ignoring case. For example,
	 * "Paid" versus "expired" puts the expired record first. Pairs of different kinds, and items
	 * of neither kind, compare as equal.
	 */
	private Comparator<Object> mSortingStatus = new Comparator<Object>() {
		@Override
		public int compare(Object o2, Object o1) {
			if (o2 instanceof Record.VenueRecord && o1 instanceof Record.VenueRecord) {

				return String.CASE_INSENSITIVE_ORDER.compare(((Record.VenueRecord) o2).status, ((Record.VenueRecord) o1).status);

			} else if (o2 instanceof Record.CourseRecord && o1 instanceof Record.CourseRecord) {

				return String.CASE_INSENSITIVE_ORDER.compare(((Record.CourseRecord) o2).status, ((Record.CourseRecord) o1).status);

			}
			return 0;
		}
	};

	/**
	 * Orders two records of the same kind by their date field, newest first. Because date1 comes
	 * from the second argument, date1.compareTo(date2) reverses the natural order. If either date
	 * fails to parse, its variable stays null and the pair compares as equal.
	 */
	private Comparator<Object> mSortingDate = new Comparator<Object>() {
		@Override
		public int compare(Object o2, Object o1) {
			// The pattern comes from a string resource, so a new formatter is built on every
			// comparison. The fragment must be attached for getString to work.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());

			if (o2 instanceof Record.VenueRecord && o1 instanceof Record.VenueRecord) {
				Date date2 = null;
				Date date1 = null;
				try {
					date2 = simpleDateFormat.parse(((Record.VenueRecord) o2).date);
					date1 = simpleDateFormat.parse(((Record.VenueRecord) o1).date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (date2 != null && date1 != null) {
					return date1.compareTo(date2);
				} else {
					return 0;
				}
			} else if (o2 instanceof Record.CourseRecord && o1 instanceof Record.CourseRecord) {
				Date date2 = null;
				Date date1 = null;
				try {
					date2 = simpleDateFormat.parse(((Record.CourseRecord) o2).date);
					date1 = simpleDateFormat.parse(((Record.CourseRecord) o1).date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (date2 != null && date1 != null) {
					return date1.compareTo(date2);
				} else {
					return 0;
				}
			}
			return 0;
		}
	};

	/**
	 * Unlike the date comparator, this one returns time2.compareTo(time1) with time2 taken from
	 * the first argument, so earlier times sort first. An unparseable time makes the pair compare
	 * as equal.
	 */
	private Comparator<Object> mSortingTime = new Comparator<Object>() {
		@Override
		public int compare(Object o2, Object o1) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());

			if (o2 instanceof Record.VenueRecord && o1 instanceof Record.VenueRecord) {
				Date time2 = null;
				Date time1 = null;
				try {
					time2 = simpleDateFormat.parse(((Record.VenueRecord) o2).time);
					time1 = simpleDateFormat.parse(((Record.VenueRecord) o1).time);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (time2 != null && time1 != null) {
					return time2.compareTo(time1);
				} else {
					return 0;
				}
			} else if (o2 instanceof Record.CourseRecord && o1 instanceof Record.CourseRecord) {
				Date time2 = null;
				Date time1 = null;
				try {
					time2 = simpleDateFormat.parse(((Record.CourseRecord) o2).time);
					time1 = simpleDateFormat.parse(((Record.CourseRecord) o1).time);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (time2 != null && time1 != null) {
					return time2.compareTo(time1);
				} else {
					return 0;
				}
			}
			return 0;
		}
	};


	/**
	 * A record's status as the rows show it. Switching on a String requires a non-null status.
	 * Unrecognised values give a blank text rather than the raw value.
	 */
	static String statusLabel(Context context, String status) {
		// Matching is exact and case-sensitive, so a status of "Paid" falls to the default and
		// shows blank.
		switch (status) {
			case "expired": return context.getString(R.string.status_expired);
			case "paid": return context.getString(R.string.status_paid);
			case "cancelled": return context.getString(R.string.status_cancelled);
			case "pending": return context.getString(R.string.status_pending);
			case "hired": return context.getString(R.string.status_hired);
			default: return new String();
		}
	}

	/** Only the one listed method gets a label. Any other value gives blank, and null is not allowed. */
	static String methodLabel(Context context, String method) {
		switch (method) {
			case "cash_octopus": return context.getString(R.string.payment_method_cash_octopus);
			default: return new String();
		}
	}

	/**
	 * An ArrayAdapter over the fragment's shared record list. Its getView fills a booking row from
	 * either record kind.
	 */
	private class RecordAdapter extends ArrayAdapter implements AdapterView.OnItemClickListener {

		private LayoutInflater mInflater;

		RecordAdapter(Context context, ArrayList records) {
			super(context, R.layout.layout_booking_record, records);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;

			ViewHolder holder;

			// A new row has its child views looked up once and cached in a ViewHolder kept in the
			// row's tag. A recycled row reuses that holder without calling findViewById again.
			if (convertView == null) {
				row = mInflater.inflate(R.layout.layout_booking_record, parent, false);
				holder = new ViewHolder();
				holder.rowBookingRecordContainer = (LinearLayout) row.findViewById(R.id.row_booking_record_container);
				holder.txtRecordName = (TextView) row.findViewById(R.id.txt_record_name);
				holder.txtRecordTime = (TextView) row.findViewById(R.id.txt_record_time);
				holder.txtRecordDate = (TextView) row.findViewById(R.id.txt_record_date);
				holder.txtRecordCost = (TextView) row.findViewById(R.id.txt_record_cost);
				holder.txtRecordMethod = (TextView) row.findViewById(R.id.txt_record_method);
				holder.txtRecordStatus = (TextView) row.findViewById(R.id.txt_record_status);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			// Stripes rows by position, with position 0 using the primary colour and position 1
			// the secondary. Both branches must set a colour, because a recycled row would
			// otherwise keep the stripe of the position it last showed.
			if (position % 2 == 1) {
				holder.rowBookingRecordContainer.setBackgroundColor(getResources().getColor(R.color.linear_background_secondary));
			} else {
				holder.rowBookingRecordContainer.setBackgroundColor(getResources().getColor(R.color.linear_background_primary));
			}

			Object record = getItem(position);
			if (record instanceof Record.VenueRecord) {
				holder.txtRecordName.setText(((Record.VenueRecord) record).name);
				holder.txtRecordTime.setText(((Record.VenueRecord) record).time);
				holder.txtRecordDate.setText(((Record.VenueRecord) record).date);
				// The raw cost is passed as the argument of the format_booking_cost string
				// resource, so its display pattern lives in resources.
				holder.txtRecordCost.setText(getString(R.string.format_booking_cost, ((Record.VenueRecord) record).cost));
				// Status and method are shown as resource labels rather than raw values, via
				// statusLabel and methodLabel, which both require a non-null value.
				holder.txtRecordStatus.setText(statusLabel(getContext(), ((Record.VenueRecord) record).status));
				holder.txtRecordMethod.setText(methodLabel(getContext(), ((Record.VenueRecord) record).method));

			} else if (record instanceof Record.CourseRecord) {
				holder.txtRecordName.setText(((Record.CourseRecord) record).name);
				holder.txtRecordTime.setText(((Record.CourseRecord) record).time);
				holder.txtRecordDate.setText(((Record.CourseRecord) record).date);
				holder.txtRecordCost.setText(getString(R.string.format_booking_cost, ((Record.CourseRecord) record).cost));
				holder.txtRecordStatus.setText(statusLabel(getContext(), ((Record.CourseRecord) record).status));
				holder.txtRecordMethod.setText(methodLabel(getContext(), ((Record.CourseRecord) record).method));
			}


			return row;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Picks the detail fragment by record kind and passes the activity's support fragment
			// manager, the main_activity_container id and the record to that fragment's static
			// newInstance. Items of neither kind do nothing.
			Object record = parent.getItemAtPosition(position);
			if (record instanceof Record.VenueRecord) {
				RecordBookingVenueFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true, (Record.VenueRecord) record);
			} else if (record instanceof Record.CourseRecord) {
				RecordBookingCourseFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true, (Record.CourseRecord) record);
			}
		}

		/**
		 * Holds the row's child views so that getView can rebind a recycled row without searching
		 * its view tree again.
		 */
		private class ViewHolder {

			LinearLayout rowBookingRecordContainer;
			TextView txtRecordName;
			TextView txtRecordTime;
			TextView txtRecordDate;
			TextView txtRecordCost;
			TextView txtRecordMethod;
			TextView txtRecordStatus;

		}
	}
}
