/*
 * Displays a single image, either downloaded from a URL with Ion and paired with an optional
 * description, or taken from a drawable resource id. Two newInstance overloads only build the
 * fragment with its arguments for the caller to attach, and the other two also commit a replace
 * transaction into a container. onCreate chooses the URL form when its key is present and the
 * resource form otherwise, reading saved state if there is any and the arguments if not.
 * onSaveInstanceState writes back whichever form is held. onViewCreated shows the image and, when
 * there is a description, lets a tap on the container show or hide the description text.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.generalFragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.utilities.Log;

public class ImageFragment extends Fragment {

    private static final String TAG = ImageFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_URL = "ArgumentURL";
    private static final String ARGUMENT_KEY_DESCRIPTION = "ArgumentDescription";
    private static final String ARGUMENT_RESOURCE_ID = "ArgumentResourceId";
    private static final String EXTRA_STATE_URL = "ExtraURL";
    private static final String EXTRA_STATE_DESCRIPTION = "ExtraDescription";
    private static final String EXTRA_RESOURCE_ID = "ExtraResourceId";

    private String mUrl;
    private String mDescription;
    /**
     * An Integer rather than an int, so null means "no resource" and stays distinct from every
     * real id, including 0.
     */
    private Integer mResourceId;

    private RelativeLayout mImageContainer;
    private ImageView mImgImage;
    private TextView mTxtImageDescription;

    /**
     * Only attaches arguments; the caller is responsible for placing the fragment.
     */
    public static ImageFragment newInstance(String url, String description) {
        ImageFragment imageFragment = new ImageFragment();

        Bundle args = new Bundle();
        args.putString(ARGUMENT_KEY_URL, url);
        args.putString(ARGUMENT_KEY_DESCRIPTION, description);
        imageFragment.setArguments(args);

        return imageFragment;
    }

    public static ImageFragment newInstance(int resourceId) {
        ImageFragment imageFragment = new ImageFragment();

        Bundle args = new Bundle();
        args.putInt(ARGUMENT_RESOURCE_ID, resourceId);
        imageFragment.setArguments(args);

        return imageFragment;
    }

    public static ImageFragment newInstance(FragmentManager fragmentManager, int containerViewId, boolean addToBackStack, String url, String description) {
        ImageFragment imageFragment = new ImageFragment();

        Bundle args = new Bundle();
        args.putString(ARGUMENT_KEY_URL, url);
        args.putString(ARGUMENT_KEY_DESCRIPTION, description);
        imageFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerViewId, imageFragment, TAG);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(null);
        // commit throws if the host has already saved its state, so this must be called while the
        // host is active.
        fragmentTransaction.commit();

        return imageFragment;
    }

    public static ImageFragment newInstance(FragmentManager fragmentManager, int containerViewId, boolean addToBackStack, int resourceId) {
        ImageFragment imageFragment = new ImageFragment();

        Bundle args = new Bundle();
        args.putInt(ARGUMENT_RESOURCE_ID, resourceId);
        imageFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerViewId, imageFragment, TAG);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        return imageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                // The URL key is checked first, so if both keys were present the resource id would
                // be ignored. The description is read together with the URL and may be null.
                if (args.containsKey(ARGUMENT_KEY_URL)) {
                    mUrl = args.getString(ARGUMENT_KEY_URL);
                    mDescription = args.getString(ARGUMENT_KEY_DESCRIPTION);
                } else if (args.containsKey(ARGUMENT_RESOURCE_ID)) {
                    mResourceId = args.getInt(ARGUMENT_RESOURCE_ID);
                }
            }
        } else {
            if (savedInstanceState.containsKey(EXTRA_STATE_URL)) {
                mUrl = savedInstanceState.getString(EXTRA_STATE_URL);
                mDescription = savedInstanceState.getString(EXTRA_STATE_DESCRIPTION);
            } else if (savedInstanceState.containsKey(EXTRA_RESOURCE_ID)) {
                mResourceId = savedInstanceState.getInt(EXTRA_RESOURCE_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageContainer = (RelativeLayout) view.findViewById(R.id.image_container);
        mImgImage = (ImageView) view.findViewById(R.id.img_image);
        mTxtImageDescription = (TextView) view.findViewById(R.id.txt_image_description);
        // When the description is null or empty, no text is set and no click listener is attached,
        // so tapping the image does nothing.
        if (mDescription != null && !mDescription.isEmpty()) {
            mTxtImageDescription.setText(mDescription);
            mImageContainer.setOnClickListener(mOnClickListener);
        }
        // A non-empty URL takes priority. The resource id is used only when the URL is null or
        // empty, and if neither exists the ImageView stays blank.
        if (mUrl != null && !mUrl.isEmpty()) {
            Ion.with(getContext())
                    .load(mUrl)
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e != null)
                                Log.e(TAG, e.getMessage(), e);
                            // A failed download is logged, and the view is left without an image.
                            if (result != null)
                                mImgImage.setImageBitmap(result);
                        }
                    });
        } else {
            if (mResourceId != null)
                mImgImage.setImageResource(mResourceId);
        }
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

        // Any non-null URL, even an empty one, saves the URL form. The resource id is saved only
        // when there is no URL, and if neither exists nothing is written, so the restored fragment
        // has neither.
        if (mUrl != null) {
            out.putString(EXTRA_STATE_URL, mUrl);
            out.putString(EXTRA_STATE_DESCRIPTION, mDescription);
        } else {
            if (mResourceId != null)
                out.putInt(EXTRA_RESOURCE_ID, mResourceId);
        }
    }

    /**
     * Initialised when the fragment is constructed, so it already exists when onViewCreated
     * registers it on the container.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only image_container has this listener registered, so that is the only id expected
            // here.
            switch (view.getId()) {
                case R.id.image_container: {
                    // VISIBLE becomes GONE and GONE becomes VISIBLE. INVISIBLE counts as not GONE,
                    // so it also becomes GONE.
                    if (mTxtImageDescription.getVisibility() != View.GONE)
                        mTxtImageDescription.setVisibility(View.GONE);
                    else
                        mTxtImageDescription.setVisibility(View.VISIBLE);
                }
                break;

                default:
                    break;
            }
        }
    };
}
