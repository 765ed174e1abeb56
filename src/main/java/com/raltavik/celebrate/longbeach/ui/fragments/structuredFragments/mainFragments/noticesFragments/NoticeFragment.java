/*
 * Shows one notice as a detail screen: its text, its time, its HTML detail with clickable links,
 * and an attachment button when the notice has a file URL. The notice comes from the arguments
 * bundle that newInstance sets, or from the saved state after recreation, so onCreate must run
 * before onViewCreated reads it. Tapping the attachment makes loadFile download the file with Ion
 * into a cache file while the host's progress dialog shows, and mFileCallback then opens the saved
 * file in MuPDFActivity. The toolbar back arrow passes to the activity's back handling, and both
 * icons are tinted with the theme color from default preferences.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.noticesFragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Notice;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import java.io.File;

public class NoticeFragment extends Fragment {
    private static final String TAG = NoticeFragment.class.getSimpleName();
    /**
     * Key for the notice in the arguments bundle; onCreate reads it only when there is no saved
     * state.
     */
    private static final String ARGUMENTS_KEY_NOTICE = "ArgumentNotice";
    /**
     * Key under which onSaveInstanceState stores the notice; when a saved state exists, onCreate
     * takes the notice from it and ignores the arguments.
     */
    private static final String EXTRA_STATE_NOTICE = "ExtraNotice";

    /**
     * Notice on screen; it stays null when neither the arguments nor the saved state hold one, and
     * then every content view stays hidden.
     */
    private Notice mNotice;
    private Gson mGson;
    private SharedPreferences mPreferences;
    /**
     * Theme color as an ARGB int, parsed in onCreate from the ThemeColor preference or the default
     * resource, and used to tint the back and attachment icons.
     */
    private int mColor;

    private LinearLayout mNoticeBaseContainer;
    private Toolbar mToolbar;
    private TextView mTxtContent;
    private TextView mTxtTime;
    private TextView mTxtDetail;
    private ImageView mBtnAttachment;

    /**
     * Creates the fragment and commits a replace into containerId right away, tagged with TAG.
     * With addToBackStack the back button returns to the previous fragment. The commit allows
     * state loss, so a reply that comes while the app is in the background still opens it.
     */
    public static NoticeFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addToBackStack, Notice notice){
        NoticeFragment fragment = new NoticeFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENTS_KEY_NOTICE, notice);
        fragment.setArguments(arguments);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, TAG);
        if(addToBackStack){
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();

        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore state here
        if(savedInstanceState == null){
            // Retrieve arguments
            Bundle arguments = getArguments();

            if(arguments != null){
                mNotice = (Notice) arguments.getSerializable(ARGUMENTS_KEY_NOTICE);
            }
        }
        else{
            mNotice = (Notice) savedInstanceState.getSerializable(EXTRA_STATE_NOTICE);
        }

        //Initializations
        mGson = new Gson();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
        // would end onCreate at this line.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notice, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Get references
        mNoticeBaseContainer = (LinearLayout) view.findViewById(R.id.notice_base_container);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_notice);
        mTxtContent = (TextView) view.findViewById(R.id.txt_content);
        mTxtTime = (TextView) view.findViewById(R.id.txt_time);
        mTxtDetail = (TextView) view.findViewById(R.id.txt_detail);
        mBtnAttachment = (ImageView) view.findViewById(R.id.btn_attachment);

        // Configure toolbar
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        View.OnClickListener toolbarOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow takes the activity's normal back path, so it pops this fragment
                // when newInstance put it on the back stack.
                getActivity().onBackPressed();
            }
        };
        Drawable drawable = getResources().getDrawable(R.drawable.btn_back);
        if(drawable != null){
            // mutate gives this drawable its own state, so the color filter does not tint other
            // users of the same resource.
            drawable.mutate();
            drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        mToolbar.setNavigationIcon(drawable);
        mToolbar.setNavigationOnClickListener(toolbarOnClickListener);

        // Setup views
        mTxtContent.setVisibility(View.GONE);
        mTxtTime.setVisibility(View.GONE);
        mTxtDetail.setVisibility(View.GONE);
        mBtnAttachment.setVisibility(View.GONE);

        if (mNotice != null) {
            if (mNotice.content != null) {
                mTxtContent.setText(mNotice.content);
                mTxtContent.setVisibility(View.VISIBLE);
            }
            if (mNotice.push_time != null) {
                mTxtTime.setText(mNotice.push_time);
                mTxtTime.setVisibility(View.VISIBLE);
            }
            if (mNotice.detail != null) {
                // detail holds HTML and is shown as styled text rather than raw markup.
                mTxtDetail.setText(Html.fromHtml(mNotice.detail));
                mTxtDetail.setVisibility(View.VISIBLE);

                // Make links in the detail text clickable
                mTxtDetail.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // An empty URL counts as no attachment, the same test the click listener and loadFile
            // repeat before they download.
            if (mNotice.file_url != null && !mNotice.file_url.isEmpty()) {
                Drawable icon = getResources().getDrawable(R.drawable.icon_doc);
                if(icon != null){
                    icon.mutate();
                    icon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
                }
                mBtnAttachment.setImageDrawable(icon);
                mBtnAttachment.setVisibility(View.VISIBLE);
                mBtnAttachment.setOnClickListener(mOnClickListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState == null){
            outState = new Bundle();
        }

        // Save current state here
        outState.putSerializable(EXTRA_STATE_NOTICE, mNotice);
    }

    /**
     * Gets the result of the Ion download started in loadFile: an exception, or the written file.
     * The progress dialog is dismissed before the result is checked, so a failed download closes
     * it too, as long as the host is MainActivity.
     */
    private FutureCallback<File> mFileCallback = new FutureCallback<File>() {
        @Override
        public void onCompleted(Exception e, File file) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).dismissProgressDialog();
            }
            if(e == null && file != null) {
                try {
                    // The viewer receives the file's absolute path as its data URI, and any
                    // failure while starting it is logged, not thrown.
                    Uri uri = Uri.parse(file.getAbsolutePath());
                    Intent intent = new Intent(getActivity(), MuPDFActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    getActivity().startActivity(intent);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            else if(e != null){
                Log.e(TAG, e.getMessage(), e);
            }
        }
    };

    /**
     * Only the attachment button's id starts a download, and the notice is checked again for a
     * non-empty file_url first.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_attachment){
                if (mNotice != null && mNotice.file_url != null && !mNotice.file_url.isEmpty()) {
                    loadFile(mNotice);
                }
            }
        }
    };

    /**
     * Turns the notice's file_url into a full address with Utilities.getServerResourceUrl, creates
     * a cache file in a Notices folder named after the URL's last path segment, and streams the
     * download into it with Ion. MainActivity's progress dialog shows until mFileCallback runs.
     */
    private void loadFile(Notice notice){
        if (notice != null) {
            if (notice.file_url != null && !notice.file_url.isEmpty()) {
                try {
                    Uri uri = Uri.parse(Utilities.getServerResourceUrl(notice.file_url));
                    Log.d(TAG, "Last Path Segment: " + uri.getLastPathSegment());
                    File file = Utilities.createCacheFile(getContext(), "Notices", uri.getLastPathSegment());
                    getContext().getExternalCacheDir();

                    Ion.with(getContext())
                            .load(uri.toString())
                            .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                            .write(file)
                            .setCallback(mFileCallback);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
