/*
 * Shows the terms-of-use page in a WebView and leaves the tab when the activity asks for it.
 * onCreateView loads the URL from a string resource with the cache cleared; a page title
 * containing "ERROR" or a load error hides both the WebView and the result layout, and an error
 * also shows a toast. Links open in the same WebView. onResume pops the fragment when either of
 * two activity-wide flags is set.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import tv.belteren.R;

public final class TermOfUseFragment extends BaseTabFragment {
    View rootView;
    private View resultLayout;
    /**
     * Replaced in onCreateView by the string resource before the only loadUrl of it, so this
     * initial value is not what gets loaded.
     */
    private String termUrl = "http://tvguide.example/term_of_use.html";

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.activity_term_of_use_web, container, false);
        this.termUrl = getString(R.string.term_of_use_url);
        final WebView webView = (WebView) rootView.findViewById(R.id.webview);
        this.resultLayout = rootView.findViewById(R.id.layout_result);
        // Passing true also drops the cache's disk files, so each opening of the tab fetches the
        // page again.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title check hides the page when its title holds ERROR, even when the load
                // itself reported no error.
                if (title.contains("ERROR")) {
                    view.setVisibility(View.GONE);
                    TermOfUseFragment.this.resultLayout.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(TermOfUseFragment.this.mainActivity, TermOfUseFragment.this.mainActivity.getString(R.string.error), Toast.LENGTH_LONG).show();
                view.setVisibility(View.GONE);
                TermOfUseFragment.this.resultLayout.setVisibility(View.GONE);
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps each followed link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(this.termUrl);
        return this.rootView;
    }

    @Override
    public final void onResume() {
        int popRequested;
        // When either flag is set, this fragment pops itself straight after resuming.
        // super.onResume() runs on both paths, as Fragment requires.
        if (AppMainTabActivity.returnToMyAreaList || AppMainTabActivity.closeSettingsPagesOnResume) {
            popRequested = 1;
        } else {
            popRequested = 0;
        }
        if (popRequested != 0) {
            super.onResume();
            mainActivity.popFragment();
            return;
        }
        super.onResume();
    }
}
