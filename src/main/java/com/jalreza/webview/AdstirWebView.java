/*
 * Shows an ad by writing an HTML page into a child WebView of this LinearLayout and reloading it
 * on a schedule. Loading is driven by window visibility and screen broadcasts. Becoming visible
 * registers a screen receiver and calls requestGooglePlayId, whose callback runs loadAdContent on
 * the UI queue with the id it received. loadAdContent builds the WebView if needed, loads the page
 * when a network is active, and starts one executor that posts later loadAdContent calls back
 * through handler. Hiding, detaching or screen-off calls release, which destroys the WebViews,
 * stops the executor and clears googleIdRequested so the next visible or unlock event starts a
 * fresh load.
 */
package com.jalreza.webview;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalreza.common.GooglePlayId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns its WebViews, receiver and executor. The static loadAdContent reads this
 * state through the view it is passed.
 */
public class AdstirWebView extends LinearLayout {
    
    public interface Listener {
    }

    /**
     * Registered with context while the window is visible, and unregistered through that same
     * context before it is replaced, on hide and on detach.
     */
    private BroadcastReceiver screenReceiver;

    WebView webView;
    /**
     * Static, so it switches every instance at once: when true, loadAdContent loads a fixed test
     * iframe page instead of the script page.
     */
    public static boolean testMode = false;
    /**
     * Child WebView created for a window opened by page script. Only one is kept; a new request
     * destroys the previous one.
     */
    private WebView popupWebView;
    /**
     * Created in initialize on the constructing thread, so refresh ticks from the executor run on
     * that thread's looper.
     */
    Handler handler;
    String baseUrl;
    String mediaId;
    int adSpot;
    String packageName;
    /**
     * Set when a request is sent and cleared only by release, so repeated visibility or screen-on
     * events do not start overlapping loads.
     */
    private boolean googleIdRequested;
    Context context;
    ScheduledExecutorService refreshExecutor;
    /**
     * True only when the configured interval was -1; refreshInterval below is the native reload
     * period in seconds, and 0 means no scheduled reload.
     */
    boolean refreshOff;
    long refreshInterval;
    
    /**
     * Reads the media, spot and refresh_interval attributes with no namespace. refresh_interval
     * defaults to 60 seconds when absent, and spot is parsed as a decimal int.
     */
    public AdstirWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        String mediaId = null;
        String adSpotStr = null;
        long refreshInterval = 60;
        
        if (attrs != null)
        {
            mediaId = attrs.getAttributeValue(null, "media");
            adSpotStr = attrs.getAttributeValue(null, "spot");
            String refreshIntervalStr = attrs.getAttributeValue(null, "refresh_interval");
            if (refreshIntervalStr != null) {
                refreshInterval = Long.parseLong(refreshIntervalStr);
            }
        }
        initialize(context, mediaId, Integer.parseInt(adSpotStr), refreshInterval);
    }
    
    public AdstirWebView(final Context context, final String mediaId, final int adSpot, final long refreshInterval) {
        super(context);

        initialize(context, mediaId, adSpot, refreshInterval);
    }

    /**
     * Uses the context saved in initialize, the one registration used; nulling the field
     * afterwards makes repeated calls do nothing.
     */
    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
        }
        screenReceiver = null;
    }

    private void initialize(final Context context, final String mediaId, final int adSpot, final long refreshInterval) {
        handler = new Handler();
        // Used as the base URL of the generated page, so the page's origin and any relative URLs
        // resolve under the package name.
        this.baseUrl = "http://" + context.getPackageName() + "/";
        this.mediaId = mediaId;
        this.adSpot = adSpot;
        this.context = context;
        this.packageName = context.getPackageName();
        
        // Normalises the interval: -1 turns refresh off, 30 and up is kept, 1 to 29 is raised to
        // 30, and 0 or any other negative gives 0. For example, 45 stays 45, 10 becomes 30, and -5
        // becomes 0 with refreshOff still false.
        if(-1 == refreshInterval) {
            this.refreshOff = true;
            this.refreshInterval = 0;
        }
        else if( 30 <= refreshInterval) {
            this.refreshOff = false;
            this.refreshInterval = refreshInterval;
        }
        else if( 0 < refreshInterval) {
            this.refreshOff = false;
            this.refreshInterval = 30;
        }
        else {
            this.refreshOff = false;
            this.refreshInterval = 0;
        }
        
        final StringBuilder sb = new StringBuilder();
        sb.append("Set RefreshInterval = ");
        sb.append(this.refreshInterval);
        
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Starts cookie syncing and accepts cookies for the ad page, purging expired cookies at
        // setup.
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
    }
    
    /**
     * Handles new-window requests, which loadAdContent enables through setSupportMultipleWindows.
     * It serves only a message carrying a WebViewTransport; otherwise it returns false, telling
     * the WebView no window was made.
     */
    final WebChromeClient chromeClient = new WebChromeClient() {
        public boolean onCreateWindow(final WebView webView, final boolean isDialog, final boolean isUserGesture,
                final Message resultMsg) {
            boolean ret = false;
            
            try {
                if (resultMsg.obj != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                    // The old popup is removed and destroyed on a later handler turn, while the
                    // new one is added at once; the lock is held on the old instance itself.
                    final WebView oldWebView = popupWebView;
                    if (oldWebView != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    synchronized (oldWebView) {
                                        removeView(oldWebView);
                                        oldWebView.stopLoading();
                                        oldWebView.setWebChromeClient(null);
                                        oldWebView.setWebViewClient(null);
                                        oldWebView.destroy();
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        });
                    }
                    popupWebView = new WebView(context);
                    
                    popupWebView.setWebViewClient(viewClient);
                    popupWebView.setWebChromeClient(chromeClient);
                    popupWebView.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    
                    addView(popupWebView);
                    
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    // Handing the new WebView to the transport and sending the message makes the
                    // WebView load the opened window into popupWebView.
                    transport.setWebView(popupWebView);
                    resultMsg.sendToTarget();
                    
                    ret = true;
                }
            } catch (Throwable e) {
            }
            
            return ret;
        }
    };
    
    /**
     * Sends every navigation from either WebView to an ACTION_VIEW intent, returning true so the
     * WebView does not load it. If starting the activity throws, false lets the WebView load the
     * URL itself.
     */
    final WebViewClient viewClient = new WebViewClient() {
        public boolean shouldOverrideUrlLoading(final WebView webView, final String overrideUrl) {
            boolean ret = false;
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(overrideUrl));
                context.startActivity(intent);
                ret = true;
            }
            catch (Throwable e) {
            }
            return (ret);
        }
    };
    
    /**
     * Static and given the view, so the refresh runnable and the id callback call it the same way.
     * It builds and configures webView only on the first call after construction or release, then
     * reloads the page on each call while connected.
     */
    private static void loadAdContent(final AdstirWebView view, final String googleId) {
        if (view.webView == null) {
            view.webView = new WebView(view.context);
            
            // Set the software layer type through reflection
            try {
                // Looking up LAYER_TYPE_SOFTWARE and setLayerType by reflection lets this run on
                // platform levels without them; there, getField or getMethod throws and the
                // default layer type is kept.
                Field fieldLayerTypeSortWare;
                fieldLayerTypeSortWare = View.class.getField("LAYER_TYPE_SOFTWARE");
                Object valLayerTypeSortWare;
                valLayerTypeSortWare = fieldLayerTypeSortWare.get(null);
                Method mSetLayerType;
                mSetLayerType = WebView.class.getMethod("setLayerType", int.class, Paint.class);
                mSetLayerType.invoke(view.webView, valLayerTypeSortWare, null);
            }
            catch (Exception e) {
            }
            view.webView.getSettings().setJavaScriptEnabled(true);
            // Multiple-window support plus automatic opening lets page script reach
            // chromeClient.onCreateWindow.
            view.webView.getSettings().setSupportMultipleWindows(true);
            view.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            view.webView.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            
            view.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            view.webView.setHorizontalScrollBarEnabled(false);
            
            view.webView.setBackgroundColor(view.getResources().getColor(android.R.color.transparent));
            view.webView.getSettings().setSupportZoom(true);
            view.webView.getSettings().setPluginsEnabled(true);
            view.webView.getSettings().setAppCacheEnabled(true);
            // App cache is capped at 1024 * 1024 = 1,048,576 bytes.
            view.webView.getSettings().setAppCacheMaxSize(1024 * 1024);
            
            view.webView.setWebViewClient(view.viewClient);
            view.webView.setWebChromeClient(view.chromeClient);
            view.addView(view.webView);
        }
        final ConnectivityManager cm = (ConnectivityManager) view.getContext().getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        
        // With no active network nothing is loaded, but the schedule below is still set up, so a
        // later tick tries again.
        if (isNetworkConnected(cm)) {
            final String mediaId = view.mediaId;
            final int adSpot = view.adSpot;
            final String packageName = view.packageName;
            String refreshInterval = null;
            
            // refreshOff (-1) still passes 30 to the page, a 0 interval leaves out the interval
            // field, and any other value is passed as is, e.g. 45 gives interval:45.
            if(view.refreshOff) {
                refreshInterval = Long.toString(30);
            }
            else if( 0 == view.refreshInterval ) {
                refreshInterval = null;
            }
            else {
                refreshInterval = Long.toString(view.refreshInterval);
            }
            
            String contents = null;
            if(!testMode) {
                final StringBuilder sb = new StringBuilder();
                sb.append("<!DOCTYPE HTML>\n"); sb.append("<html lang='ja'>");
                sb.append("<head>");
                sb.append("<meta charset='UTF-8'>");
                sb.append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>");
                sb.append("<title>Ads RTB</title>");
                sb.append("<style type='text/css'>html, body, body *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
                sb.append("</head>\n");
                sb.append("<body>");
                sb.append("<script type=\"text/javascript\">");
                sb.append("var adstir_vars = {");
                sb.append("ver:\"3.0\",");
                sb.append("platform:\"webview\",");
                sb.append("origin:\"" + packageName + "\",");
                // The id fields are written only when the callback produced a non-null id.
                if (googleId != null) {
                    sb.append("id:\"google\",");
                    sb.append("uid:\"" + googleId + "\",");
                }
				sb.append("app_id:\"" + mediaId + "\","); 
				sb.append("ad_spot:" + adSpot + ",");
                if (refreshInterval != null) {
                    sb.append("interval:" + refreshInterval + ",");
                }
                sb.append("};");
                sb.append("</script>");
                sb.append("<script type=\"text/javascript\" src=\"https://js.adserver.example/js/ads.js?20120726\"></script>");
                sb.append("</body>\n");
                sb.append("</html>");
                
                contents = sb.toString();
            }
            else {
                // The test page uses a fixed 320x50 iframe and sends none of the media, spot or id
                // values.
                final StringBuilder sb = new StringBuilder();
                sb.append("<!DOCTYPE HTML>\n");
                sb.append("<html lang='ja'>");
                sb.append("<head>");
                sb.append("<meta charset='UTF-8'>");
                sb.append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>");
                sb.append("<title>Ads RTB</title>");
                sb.append("<style type='text/css'>");
                sb.append("html, body, body *{ margin:0;\npadding:0;}");
                sb.append("body{ text-align: center;}");
                sb.append("</style>");
                sb.append("</head>\n");
                sb.append("<body>");
				sb.append("<iframe width=\"320\" height=\"50\" marginwidth=\"0\" marginheight=\"0\" hspace=\"0\" vspace=\"0\" frameborder=\"0\" scrolling=\"no\" allowTransparency=\"true\" src=\"https://test.adserver.example/iframe.htm?1\" alt=\"\" />");
                sb.append("</body>\n");
                sb.append("</html>");
                
                contents = sb.toString();
            }
            // Loaded with baseUrl as base and an empty history URL; later calls replace the
            // current page in the same WebView.
            view.webView.loadDataWithBaseURL(view.baseUrl, contents, "text/html", "UTF8", "");
        }
        
        // The null check means only the first call schedules. With a fixed delay, the first tick
        // comes refreshInterval seconds after this call and each next one that long after the last
        // ends; 60 gives a reload about every minute. Ticks run on the executor thread, so they
        // post through handler before touching the WebView, reusing this call's googleId.
        if (view.refreshExecutor == null && view.refreshInterval > 0) {
            view.refreshExecutor = Executors.newScheduledThreadPool(1);
            view.refreshExecutor.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    view.handler.post(new Runnable() {
                        public void run() {
                            loadAdContent(view, googleId);
                        }
                    });
                }
            }, view.refreshInterval, view.refreshInterval, TimeUnit.SECONDS);
        }
    }
    
    /**
     * Returns false for a null manager or no active network; otherwise returns the active
     * network's connected state.
     */
    static boolean isNetworkConnected(final ConnectivityManager cm) {
        boolean ret = false;
        if (cm != null) {
            try {
                final NetworkInfo nInfo = cm.getActiveNetworkInfo();
                if (nInfo != null) {
                    ret = nInfo.isConnected();
                }
            } catch (Exception e) {
                // Treat a failed check as connected
                return true;
            }
        }
        
        return ret;
    }
    
    /**
     * Asks GooglePlayId.request for an id, and in onResult posts loadAdContent to this view's UI
     * queue with that id, which may be null. The flag makes later calls no-ops until release
     * clears it.
     */
    final void requestGooglePlayId() {
        if (!googleIdRequested) {
            googleIdRequested = true;
            GooglePlayId.request(context, new GooglePlayId.GooglePlayIdListenner() {
                public void onResult(final String googleId) {
                    try {
                        post(new Runnable() {
                            public void run() {
                                try {
                                    AdstirWebView.loadAdContent(AdstirWebView.this, googleId);
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    
    /**
     * Tears down both WebViews the same way: blank page, stop, detach clients, destroy, and remove
     * from this layout only while it is still a child here. Fields are nulled first so the next
     * loadAdContent builds a fresh webView.
     */
    final void release() {
        googleIdRequested = false;
        
        final WebView oldWebView = popupWebView;
        popupWebView = null;
        if (oldWebView != null) {
            oldWebView.loadUrl("about:blank");
            oldWebView.stopLoading();
            oldWebView.setWebChromeClient(null);
            oldWebView.setWebViewClient(null);
            oldWebView.destroy();
            ViewParent parentView = oldWebView.getParent();
            if (parentView == this)
                removeView(oldWebView);
        }
        
        WebView rmWebView = webView;
        webView = null;
        if (rmWebView != null) {
            rmWebView.loadUrl("about:blank");
            rmWebView.stopLoading();
            rmWebView.setWebChromeClient(null);
            rmWebView.setWebViewClient(null);
            rmWebView.destroy();
            ViewParent parentView = rmWebView.getParent();
            if (parentView == this)
                removeView(rmWebView);
        }
        
        final ScheduledExecutorService refreshExecutor = this.refreshExecutor;
        // Shutting down and nulling the executor lets the next loadAdContent schedule a new one.
        if (refreshExecutor != null && !refreshExecutor.isShutdown()) {
            refreshExecutor.shutdownNow();
            this.refreshExecutor = null;
        }
    }
    
    protected void onDetachedFromWindow() {
        // The receiver goes first, so no screen broadcast can restart loading during or after
        // release.
        unregisterScreenReceiver();
        release();
        super.onDetachedFromWindow();
    }
    
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        
        // Any earlier receiver is unregistered before a new one is registered, so at most one is
        // registered at a time; requestGooglePlayId then starts the load.
        if (visibility == View.VISIBLE) {
            if (this.screenReceiver != null) {
                context.unregisterReceiver(this.screenReceiver);
            }
            this.screenReceiver = null;
            this.screenReceiver = new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    intent.getAction();
                    
                    // Screen-off releases everything. Screen-on reloads only when the keyguard is
                    // not restricting input, and user-present covers the locked case after unlock.
                    // Both can fire, but googleIdRequested keeps it to one load.
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        release();
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        if (km != null && (!km.inKeyguardRestrictedInputMode())) {
                            requestGooglePlayId();
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        requestGooglePlayId();
                    }
                }
            };
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(this.screenReceiver, filter);
            
            requestGooglePlayId();
        } else {
            // Any visibility other than VISIBLE unregisters and releases, so loading and refresh
            // stop while hidden.
            unregisterScreenReceiver();
            release();
        }
    }

}
