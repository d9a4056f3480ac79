/*
 * Shows one web page given by the launching intent's extras and lets it browse until an add-on
 * file link is tapped. Such a link is returned to the caller as DOWNLOAD_URL with RESULT_OK. Back
 * and close return RESULT_CANCELED instead. onCreate must set context and the layout before
 * initViews, which wires the buttons, configures the WebView and starts the load. Links with other
 * schemes are handed to other apps. A shared click listener drives reload and history navigation.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import utils.DebugLog;

public class AdflyActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate before initViews, so the error toast in the web client has
     * a context.
     */
    Context context;
    ProgressBar progressBar;
    /**
     * Stays null when no WEBVIEW_URL extra is given, which turns every navigation button into a
     * no-op.
     */
    WebView webView;

    private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Returns the launching intent unchanged as result data, the same as the system
                // back key.
                AdflyActivity.this.setResult(Activity.RESULT_CANCELED, AdflyActivity.this.getIntent());
                AdflyActivity.this.finish();
            }
        });
        // clickListener is a field initializer, so it is already assigned when onCreate calls this
        // method.
        findViewById(R.id.btn_right).setOnClickListener(this.clickListener);
        this.progressBar = findViewById(R.id.progress);

        Intent intent = getIntent();
        String title = intent.getStringExtra("WEBVIEW_TITLE");
        String url = intent.getStringExtra("WEBVIEW_URL");
        String regex = getIntent().getStringExtra("WEBVIEW_REGEX");
        backButton = findViewById(R.id.web_to_pre);
        forwardButton = findViewById(R.id.web_to_post);
        refreshButton = findViewById(R.id.web_refresh);


        backButton.setOnClickListener(clickListener);
        forwardButton.setOnClickListener(clickListener);
        refreshButton.setOnClickListener(clickListener);


        // Compiled once and captured by the web client; an invalid pattern throws
        // PatternSyntaxException from here.
        final Pattern pattern = regex != null ? Pattern.compile(regex) : null;

        if (title == null) {
            title = "";
        }
        ((TextView) findViewById(R.id.txt_title)).setText(title);

        // Without a URL the web view is neither configured nor loaded.
        if (url != null) {
            this.webView = findViewById(R.id.webview);
            WebSettings settings = this.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setLoadWithOverviewMode(true);
            // Wide viewport with overview mode fits wide pages to the screen width.
            settings.setUseWideViewPort(true);
            settings.setDomStorageEnabled(true);
            this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            this.webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView webView, int progress) {
                    progressBar.setProgress(progress);
                    // The bar hides once loading reports 100 and shows again on any lower value,
                    // e.g. a new load reporting 10.
                    progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                }
            });
            this.webView.setWebViewClient(new WebViewClient() {

                public void onLoadResource(WebView webView, String url) {
                    // Only when a regex extra was given are resources tested, with a whole-string
                    // match, and a match is only logged.
                    if (pattern != null) {
                        if (pattern.matcher(url).matches()) {

                            Log.d("ActivityWebview", "On Load Resource URL: " + url);
                        }
                        return;
                    }

                }

                public void onPageFinished(WebView webView, String url) {
                    Log.d("ActivityWebview", "Finished loading URL: " + url);
                }

                public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    Log.d("ActivityWebview", "Start loading URL: " + url);
                }

                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    Log.e("ActivityWebview", "Error: " + description);
                    Toast.makeText(AdflyActivity.this.context, "Failed : " + description, Toast.LENGTH_SHORT).show();
                }

                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Checks run in order: add-on extensions first, case-insensitively so
                    // FILE.MCPACK also matches, then non-web schemes; anything else falls through
                    // to false.
                    DebugLog.e(DebugLog.getTag(), "adfly Test.." + url);

                    // Add-on downloads are handed back to the caller instead of being loaded
                    if(url.toLowerCase().endsWith(".mcpack") ||
                            url.toLowerCase().endsWith(".mcworld") ||
                            url.toLowerCase().endsWith(".mcaddon")){


                        // The launching intent is reused as the result, so the caller gets its own
                        // extras back plus DOWNLOAD_URL.
                        Intent intent = getIntent();

                        intent.putExtra("DOWNLOAD_URL", url);
                        setResult(Activity.RESULT_OK, intent);

                        finish();
                        return true;
                    }


                    // Other schemes, e.g. a mailto: link, go to another app via ACTION_VIEW; if
                    // none can handle it the error is only printed and the page stays.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        try {
                            AdflyActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Returning true stops the WebView from loading the URL itself, whether or
                        // not an app was found.
                        return true;
                    }

                    // false lets the WebView load the http or https page itself.
                    return false;
                }
            });
            // Loading starts only after both clients are installed, so the first page's callbacks
            // reach them.
            this.webView.loadUrl(url);

        }

    }

    public void finish() {
        super.finish();
    }

    public void onBackPressed() {
        // The system back key always cancels the activity rather than stepping back in web
        // history; history uses the web_to_pre button.
        AdflyActivity.this.setResult(Activity.RESULT_CANCELED, AdflyActivity.this.getIntent());
        AdflyActivity.this.finish();

    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_adfly);

        MyApplication cApp = (MyApplication) AdflyActivity.this.getApplicationContext();

        context = this;

        // Phones are locked to portrait; only devices MyApplication.isTablet accepts may rotate.
        if (!MyApplication.isTablet(AdflyActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Runs after setContentView because it looks up views from activity_adfly.
        initViews();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (webView != null) {


                switch (view.getId()) {
                    case R.id.web_refresh:
                        webView.reload();
                        break;
                    case R.id.web_to_pre:
                        // The canGoBack and canGoForward guards make the buttons no-ops at either
                        // end of history.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                        break;
                    case R.id.web_to_post:
                        if (webView.canGoForward()) {
                            webView.goForward();
                        }
                        break;
                }

                // btn_right has no case in the switch and reloads the page just like web_refresh.
                if (view.getId() == R.id.btn_right) {
                        webView.reload();
                }


            }
        }
    };

    /**
     * Assigned in initViews; all three share clickListener, which tells them apart by view id.
     */
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
}
