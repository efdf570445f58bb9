/*
 * Shows a bundled asset file in a WebView: the one named by the FILENAME extra or, without that
 * extra, the hotspot's FAQ file. The back button closes the screen with a slide-out.
 */
package de.alravan.freewifi.profile;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import de.alravan.freewifi.Hotspot;
import de.alravan.freewifi.R;
import de.alravan.freewifi.activity.BaseActivity;

public class FAQActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayout(R.layout.activity_faq_non_dynamic);

        String faqFile;
        if (getIntent().hasExtra("FILENAME")){
            Log.i("FAQ", "Extra");
            faqFile = getIntent().getStringExtra("FILENAME");
        } else {
            Log.i("FAQ", "FAQ");
            faqFile = Hotspot.getFaqFile();
        }

        WebView webView = findViewById(R.id.webview);
        // The file name is taken as a path under the app's assets folder.
        webView.loadUrl("file:///android_asset/"+faqFile);

        findViewById(R.id.back_button)
                .setOnClickListener(v -> {
                    finish();
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_right_out);
                });
    }
}
