/*
 * Shows the help page in a WebView, taking its address from the help_url string resource. Links
 * are loaded inside the same view. A load error hides both the WebView and the result layout and
 * shows a toast. A page whose title contains "ERROR" is hidden the same way, but without a toast.
 */
package tv.calleza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import tv.belteren.R;

public class HelpWebActivity extends Activity {

    private String helpUrl = "http://help-server.example/tv_help/";
    private View resultLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_web);
        // The help_url resource replaces the field's initial value, as in HelpWebFragment.
        helpUrl = getString(R.string.help_url);

        final WebView webView = (WebView) findViewById(R.id.webview);
        resultLayout = findViewById(R.id.layout_result);

        // Passing true also clears the disk cache, so each time the screen opens the help content
        // is fetched again rather than served from a stored copy.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // This check is on the page title only. A page that loads but has a title such as
                // "404 ERROR" is hidden the same way a load error is, but no toast is shown.
                if (title.contains("ERROR")) {
                    view.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Open links inside this WebView
                view.loadUrl(url);
                // Returning true means the WebView does not handle the URL itself. Because the URL
                // was just loaded into this view, tapped links never leave the screen for another
                // app.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The toast shows first, then both views are hidden, which leaves the screen with
                // no page content.
                Toast.makeText(HelpWebActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                view.setVisibility(View.GONE);
                resultLayout.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(helpUrl);
    }
}
