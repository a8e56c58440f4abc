/*
 * Shows a help page in a WebView, loading the URL from R.string.help_url with the cache cleared
 * and with JavaScript and DOM storage enabled. A page title containing "ERROR" hides the web view
 * and the result layout, and so does a load error, which also shows an error toast. Links open
 * inside the same WebView. On resume, the screen pops itself while either AppMainTabActivity flag
 * is set.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import tv.belteren.R;

public final class HelpWebFragment extends BaseTabFragment {

    View rootView;
    /**
     * This initializer is overwritten in onCreateView before the first load, so it matters only
     * until a view is created.
     */
    private String helpUrl = "http://docs.example/tv_help/index.html";
    private View resultLayout;


    /**
     * ヘルプファイルの読み込み
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated on every call with no cached view, so each display starts a fresh WebView and a
        // fresh load.
        rootView = inflater.inflate(R.layout.activity_help_web, container, false);
        helpUrl = getString(R.string.help_url);
        final var web = (WebView) rootView.findViewById(R.id.webview);
        resultLayout = rootView.findViewById(R.id.layout_result);
        // Passing true also deletes disk-cached files, so the help page is fetched again each time
        // it is opened.
        web.clearCache(true);
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The match is case-sensitive: a title "ERROR 404" hides the views, while "Error"
                // does not.
                if (title.contains("ERROR")) {
                    view.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.GONE);
                }
            }
        });
        web.setWebViewClient(new WebViewClient() {

            // Called when the page fails to load
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(mainActivity, getString(R.string.error), Toast.LENGTH_LONG).show();
                view.setVisibility(View.GONE);
                resultLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // instead of handing the link to another app.
                view.loadUrl(url);
                return true;
            }
        });

        web.loadUrl(helpUrl);
        return rootView;
    }

    @Override
    public void onResume() {
        // While either flag is set, this screen closes itself as soon as it resumes.
        if (AppMainTabActivity.returnToMyAreaList || AppMainTabActivity.closeSettingsPagesOnResume) {
            super.onResume();
            mainActivity.popFragment();
        } else {
            super.onResume();
        }
    }
}
