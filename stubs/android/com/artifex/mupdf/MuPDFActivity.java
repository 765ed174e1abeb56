// Stand-in for the MuPDF viewer screen (a PDF renderer), which is not served here.
// It shows the name of the file it was given (the intent data Uri) in a TextView; it renders nothing.
package com.artifex.mupdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {
    private static final String TAG = MuPDFActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        TextView textView = new TextView(this);
        textView.setText(uri != null ? uri.getLastPathSegment() : "");
        setContentView(textView);
    }
}
