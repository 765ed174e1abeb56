/*
 * Shows one gallery photo full screen with its name and caption, and tints the close button with
 * the theme colour stored in default shared preferences. The photo comes from the arguments bundle
 * filled by newInstance, or, when the fragment is re-created, from the state bundle written by
 * onSaveInstanceState. onCreate reads the photo and the colour before onViewCreated binds the
 * views. The image is fetched asynchronously with Ion while the text is set at once, and tapping
 * the photo hides or shows the text panel and close button together.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.generalFragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.GalleryCategory;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoFragment extends Fragment {

    private final static String TAG = PhotoFragment.class.getSimpleName();

    /**
     * Key for the photo in the arguments bundle written by newInstance; once onSaveInstanceState
     * has run, the saved-state key below is read instead.
     */
    private final static String ARGUMENTS_KEY_PHOTO = "ArgumentPhoto";
    private final static String EXTRA_STATE_PHOTO = "ExtraPhoto";

    // Creates the fragment with the photo passed as argument
    public static PhotoFragment newInstance(GalleryCategory.Photo photo) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENTS_KEY_PHOTO, photo);
        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays null when neither bundle holds a photo; onViewCreated then leaves the image and both
     * texts unset but still wires the listeners.
     */
    private GalleryCategory.Photo mPhoto;

    private SharedPreferences mPreferences;
    private int mColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh creation, so the photo comes from the arguments; otherwise
        // it comes from the state saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            // firstLoad
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey(ARGUMENTS_KEY_PHOTO)) {
                    mPhoto = (GalleryCategory.Photo) args.getSerializable(ARGUMENTS_KEY_PHOTO);
                }
            }
        } else {
            // reCreate
            if (savedInstanceState.containsKey(EXTRA_STATE_PHOTO)) {
                mPhoto = (GalleryCategory.Photo) savedInstanceState.getSerializable(EXTRA_STATE_PHOTO);
            }
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Reads the ThemeColor preference and falls back to the default string resource when it is
        // unset; Color.parseColor throws if the text is not a colour it can parse, such as
        // #RRGGBB.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    private LinearLayout mPhotoTextContainer;
    private PhotoView mPhotoGallery;
    private TextView mTxtImageTitle;
    private TextView mTxtImageDescription;
    private ImageButton mBtnClose;

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        mPhotoTextContainer = (LinearLayout) fragmentView.findViewById(R.id.photo_text_container);
        mPhotoGallery = (PhotoView) fragmentView.findViewById(R.id.photo_gallery);
        mTxtImageTitle = (TextView) fragmentView.findViewById(R.id.txt_image_title);
        mTxtImageDescription = (TextView) fragmentView.findViewById(R.id.txt_image_description);
        mBtnClose = (ImageButton) fragmentView.findViewById(R.id.btn_close);

        // SRC_ATOP paints the theme colour only over the icon's drawn pixels, so the button keeps
        // its shape.
        mBtnClose.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);

        if (mPhoto != null) {

            // Only the medium-size image URL is fetched, resolved through the server resource
            // helper; the request is asynchronous, so the title and caption below appear before
            // the bitmap arrives.
            Ion.with(getContext())
                    .load(Utilities.getServerResourceUrl(mPhoto.image_url_m))
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {
                            // A failed load is only logged; with no bitmap the PhotoView keeps
                            // whatever it showed before.
                            if (e != null) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                            if (bitmap != null) {
                                mPhotoGallery.setImageBitmap(bitmap);
                            }
                        }
                    });
            mTxtImageTitle.setText(mPhoto.name);
            mTxtImageDescription.setText(mPhoto.caption);
        }

        mBtnClose.setOnClickListener(mOnClickListener);
        mPhotoGallery.setOnPhotoTapListener(mOnPhotoTapListener);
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

        // Written under the state key that onCreate checks when the fragment is re-created.
        outState.putSerializable(EXTRA_STATE_PHOTO, mPhoto);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reacts only to the close button and hands the press to the activity's back handling.
            if (v.getId() == R.id.btn_close) {
                getActivity().onBackPressed();
            }
        }
    };

    private PhotoViewAttacher.OnPhotoTapListener mOnPhotoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {
        @Override
        public void onPhotoTap(View view, float x, float y) {
            if (view.getId() == R.id.photo_gallery) {
                // The text panel's visibility serves as the toggle state and the close button
                // follows it, so one tap hides or shows both; INVISIBLE counts as shown here and
                // becomes GONE on the next tap.
                if (mPhotoTextContainer.getVisibility() != View.GONE) {
                    mPhotoTextContainer.setVisibility(View.GONE);
                    mBtnClose.setVisibility(View.GONE);
                } else {
                    mPhotoTextContainer.setVisibility(View.VISIBLE);
                    mBtnClose.setVisibility(View.VISIBLE);
                }
            }
        }
    };
}
