/*
 * In-app browser screen: loads the URL from the WEBVIEW_URL extra into a WebView, with a title
 * from WEBVIEW_TITLE, back, forward and reload buttons and a progress bar. http and https links
 * stay in the WebView; any other scheme goes to the system through an ACTION_VIEW intent. An
 * optional WEBVIEW_REGEX extra selects which loaded resources are logged. Leaving by the top-left
 * button or by back returns RESULT_CANCELED with the original intent, and entry and exit use slide
 * animations.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.AnalyticsTracker;

public class HelpActivity extends AppCompatActivity {
    /**
     * Set in onCreate before initViews; the error Toast uses it.
     */
    Context context;
    WebView webView;
    ProgressBar progressBar;
    private ImageButton backButton, forwardButton, refreshButton;
    /**
     * One listener for all three navigation buttons, dispatching by view id. It does nothing when
     * webView is null, which happens when no URL was passed, since webView is only assigned then.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (webView != null) {
                switch (view.getId()) {
                    case R.id.web_refresh:
                        webView.reload();
                        break;
                    case R.id.web_to_pre:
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
            }
        }
    };

    private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpActivity.this.setResult(Activity.RESULT_CANCELED, HelpActivity.this.getIntent());
                HelpActivity.this.finish();
            }
        });
        progressBar = findViewById(R.id.progress);

        final String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        final String url = getIntent().getStringExtra("WEBVIEW_URL");

        backButton = findViewById(R.id.web_to_pre);
        forwardButton = findViewById(R.id.web_to_post);
        refreshButton = findViewById(R.id.web_refresh);
        backButton.setOnClickListener(navClickListener);
        forwardButton.setOnClickListener(navClickListener);
        refreshButton.setOnClickListener(navClickListener);

        // Compiled once here; Pattern.compile throws PatternSyntaxException on a malformed
        // expression, and that propagates out of onCreate.
        final String regex = getIntent().getStringExtra("WEBVIEW_REGEX");
        Pattern p = null;
        if (regex != null) {
            p = Pattern.compile(regex);
        }
        TextView txtTitle = findViewById(R.id.txt_title);
        txtTitle.setText(title == null ? "" : title);
        // Without a URL the WebView is never set up, and the screen shows only the title and
        // buttons.
        if (url != null) {
            webView = findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            // Overview mode with a wide viewport zooms pages laid out for a wide viewport out to
            // fit the screen width.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            // The bar is hidden at exactly 100 and shown for any other value, so a load at 40
            // keeps it visible.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    progressBar.setProgress(progress);
                    progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                }
            });
            // A final copy is needed for capture by the anonymous client; it stays null when no
            // regex was given.
            final Pattern urlPattern = p;
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onLoadResource(WebView view, String url) {
                    if (urlPattern != null) {
                        Matcher m = urlPattern.matcher(url);
                        // matches() needs the whole URL to match, not a part: the expression
                        // .*\.png matches a URL ending in a.png, while png alone matches nothing
                        // longer.
                        if (m.matches()) {
                            Log.d("ActivityWebview", "On Load Resource URL: " + url);
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("ActivityWebview", "Finished loading URL: " + url);

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("ActivityWebview", "Start loading URL: " + url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e("ActivityWebview", "Error: " + description);
                    Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Webview Test.." + url);
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        return false;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            webView.loadUrl(url);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // Back always leaves the page, even when the WebView has history; the in-page back button
        // navigates history instead.
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry slide animation, the mirror of the one in finish.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_help);
        MyApplication application = (MyApplication) getApplicationContext();
        context = this;
        if (!MyApplication.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initViews();
        AnalyticsTracker.getInstance().buildCustomEvent("Open Help", null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
