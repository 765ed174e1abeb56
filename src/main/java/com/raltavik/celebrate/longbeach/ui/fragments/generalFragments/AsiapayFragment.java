package com.raltavik.celebrate.longbeach.ui.fragments.generalFragments;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;

import org.apache.http.util.EncodingUtils;

public class AsiapayFragment extends Fragment {

    private static final String TAG = AsiapayFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_AMOUNT = "Amount";
    private static final String ARGUMENT_KEY_ORD_REF = "OrdRef";
    private static final String EXTRA_STATE_AMOUNT = "ExtraAmount";
    private static final String EXTRA_STATE_ORD_REF = "ExtraOrdRef";

    /**
     * Stays 0 when neither arguments nor saved state supply an amount, and that 0 is then
     * formatted into the request.
     */
    private float mAmount = 0f;
    private String mOrdRef;

    /**
     * onSaveInstanceState does not save this listener, so after the fragment is re-created it is
     * null until the setter is called again. While it is null, a successful payment only closes
     * the page.
     */
    private OnPaymentSuccessListener mOnPaymentSuccessListener;

    /**
     * Its callers open it from a server reply, which may come while the app is in the background, so
     * the commit allows the state loss.
     */
    public static AsiapayFragment newInstance(FragmentManager fragmentManager, int containerViewId, boolean addToBackStack, float amount, String ordRef) {
        AsiapayFragment asiapayFragment = new AsiapayFragment();

        Bundle args = new Bundle();
        // The float is boxed and stored under ARGUMENT_KEY_AMOUNT, and onCreate reads it back
        // under the same key with getFloat.
        args.putSerializable(ARGUMENT_KEY_AMOUNT, amount);
        args.putSerializable(ARGUMENT_KEY_ORD_REF, ordRef);
        asiapayFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerViewId, asiapayFragment, TAG);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();

        return asiapayFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Arguments take priority over saved state. A fragment built by newInstance always has
        // arguments, so the saved-state branch runs only for an instance created without them.
        if (args != null) {
            mAmount = args.getFloat(ARGUMENT_KEY_AMOUNT, 0f);
            // A missing reference falls back to an empty string rather than null.
            mOrdRef = args.getString(ARGUMENT_KEY_ORD_REF, new String());
        } else {
            if (savedInstanceState != null) {
                mAmount = savedInstanceState.getFloat(EXTRA_STATE_AMOUNT, 0f);
                mOrdRef = savedInstanceState.getString(EXTRA_STATE_ORD_REF, new String());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_asiapay, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = (WebView) view.findViewById(R.id.webview_asiapay);
        WebSettings webSettings = webView.getSettings();
        // Caching is off in both places, so each visit fetches the payment page from the network
        // instead of a stored copy.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        // The client is installed before postUrl is called, so callback redirects are caught from
        // the very first load.
        webView.setWebViewClient(new AsiapayWebViewClient());
        webView.setWebChromeClient(new AsiapayWebChromeClient());

        // A missing preference counts as "en". "tc" maps to "C", "sc" maps to "X", and "en" or any
        // other value falls to the default "E".
        String displayLanguage = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("DisplayLanguage", "en");
        String languageCode;
        switch (displayLanguage) {
            case "tc": {
                languageCode = "C";
            }
            break;

            case "sc": {
                languageCode = "X";
            }
            break;

            default: {
                languageCode = "E";
            }
            break;
        }

        int merchantId = DefaultValues.ASIAPAY_MERCHANT_ID();
        String successUrl = "thelongbeach://asiapay/success";
        String failUrl = "thelongbeach://asiapay/failure";
        String cancelUrl = "thelongbeach://asiapay/cancel";

        // The arguments must stay in the order of the placeholders in R.string.format_asiapay.
        // Reordering them here without changing the resource sends the fields under the wrong
        // names.
        String argument = getString(R.string.format_asiapay, merchantId, mAmount, mOrdRef, successUrl, failUrl, cancelUrl, languageCode);
        // The formatted string becomes the raw body of the POST that postUrl sends, encoded as
        // UTF-8 bytes.
        byte[] bytes = EncodingUtils.getBytes(argument, "UTF-8");

        webView.postUrl(DefaultValues.ASIAPAY_API(), bytes);
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle out) {
        super.onSaveInstanceState(out);

        if (out == null)
            out = new Bundle();

        out.putFloat(EXTRA_STATE_AMOUNT, mAmount);
        out.putString(EXTRA_STATE_ORD_REF, mOrdRef);
    }

    private class AsiapayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String lastPathSegment = uri.getLastPathSegment();

            // Only the app's own callback URLs (thelongbeach://asiapay/...) end the payment; URLs
            // without a path have no last segment
            if (lastPathSegment == null || !"thelongbeach".equals(uri.getScheme()) || !"asiapay".equals(uri.getHost()))
                return super.shouldOverrideUrlLoading(view, url);

            switch (lastPathSegment) {
                case "success": {
                    // The back action runs before the listener, so the listener is called after
                    // the screen has been asked to close. Returning true stops the WebView from
                    // trying to load the custom-scheme URL.
                    getActivity().onBackPressed();
                    if (mOnPaymentSuccessListener != null)
                        mOnPaymentSuccessListener.onPaymentSuccess();
                    return true;
                }

                case "failure":
                case "cancel": {
                    getActivity().onBackPressed();
                    return true;
                }

                default:
                    break;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class AsiapayWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Can be called at any time, because the field is read only when a success URL arrives.
     */
    public void setOnPaymentSuccessListener(OnPaymentSuccessListener onPaymentSuccessListener) {
        mOnPaymentSuccessListener = onPaymentSuccessListener;
    }

    public interface OnPaymentSuccessListener {
        void onPaymentSuccess();
    }
}
