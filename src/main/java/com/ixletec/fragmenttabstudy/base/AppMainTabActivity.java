/*
 * Hosts a six-tab screen in which each tab keeps its own stack of fragments, shown one at a time
 * in R.id.realtabcontent. onCreate picks the start tab from preferences and launch extras, builds
 * the tabs and registers tabChangeListener. On a tab switch, tabChangeListener puts the root
 * fragment into an empty tab's stack, or shows the top of a stack that already has fragments.
 * showFragment, showFragmentWithArgs and the two pop methods keep tabStacks and the visible
 * fragment in step. onBackPressed goes back through a tab's stack, then across tabs through
 * tabHistory, and finally shows an exit dialog or finishes with an is_finish result. Ad views
 * follow the static adsRemoved flag, which shareResultListener sets after a share is reported, and
 * several public statics shared with fragments are reset in onDestroy.
 */
package com.ixletec.fragmenttabstudy.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.ixletec.fragmenttabstudy.tabA.AlarmFragment;
import com.ixletec.fragmenttabstudy.tabA.AlarmPrefFragment;
import com.ixletec.fragmenttabstudy.tabA.AutoAlarmFragment;
import com.ixletec.fragmenttabstudy.tabA.FacebookLoginFragment;
import com.ixletec.fragmenttabstudy.tabA.ProgramGuideFragment;
import com.ixletec.fragmenttabstudy.tabA.SearchFragment;
import com.ixletec.fragmenttabstudy.tabA.SearchHistoryFragment;
import com.ixletec.fragmenttabstudy.tabA.SettingsFragment;
import com.ixletec.fragmenttabstudy.tabA.TabState;
import com.ixletec.fragmenttabstudy.tabA.TwitterLoginFragment;
import com.twitter.sdk.android.core.r;
import com.twitter.sdk.android.core.u;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import tv.calleza.AppConstants;
import tv.belteren.R;

import unnamed.IndexedValueCallback;
import unnamed.ProgramRequests;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.DeviceUtils;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.TvAlarmItem;

public class AppMainTabActivity extends FragmentActivity {
	
	private com.facebook.share.widget.c shareDialog;
    private com.facebook.e callbackManager;
    /**
     * Rebuilt on each shareLinkToFacebook call and passed to shareDialog for both the check and
     * the call that follows it.
     */
    ShareContent shareContent;
    /**
     * Frame animated in and out by setAdBannerVisible; adLayout and removeAdsText are toggled
     * separately from adsRemoved.
     */
    private View adBannerFrame;
    private View adLayout;
    private TextView removeAdsText;
    AlertDialog.Builder exitDialogBuilder;
    /**
     * Created lazily from exitDialogBuilder on the first back press at the root of tab A or B,
     * then reused, so later presses toggle it between shown and dismissed.
     */
    AlertDialog exitDialog;
    View exitAdView;
    /**
     * Tab ids in the order they were entered: onTabChanged appends one per switch and
     * onBackPressed removes from the end to step back across tabs.
     */
    private ArrayList<String> tabHistory = new ArrayList<String>();
    private TabHost tabHost;
    /**
     * Counts back presses that already stepped to an earlier tab. It is raised after such a step
     * and lowered by the next tab switch. While it is above zero, the next back press at a tab
     * root leaves for the start tab or finishes instead of walking tabHistory further.
     */
    private int pendingBackSteps = 0;
    
    /**
     * Launch extras, or the bundle given to openTabWithExtras, passed as arguments to the next
     * SearchFragment or AlarmFragment that showFragment displays and then cleared, so only one
     * fragment receives them.
     */
    private Bundle pendingExtras;
    
    
    /**
     * Picks the root fragment of tab C: 2 gives AlarmPrefFragment, any other value AlarmFragment.
     * Launch extras overwrite it, with 0 when the key is absent.
     */
    private int alarmSelected = 1;
    private int searchSelected = 0;
    /**
     * Area id handed to SearchFragment; 0 makes tabChangeListener substitute the last selected
     * area from AppPreferences.
     */
    private int searchArea = 0;
    /**
     * Can become null when launch extras exist but lack the SearchKeyword key, since
     * Bundle.getString returns null for a missing key.
     */
    private String searchKeyword = "";
    
    /**
     * Public statics outlive this activity instance, which is why onDestroy resets several of them
     * so that a new instance starts from false.
     */
    public static boolean isRemoteFlagO = false;
    public static boolean resetAutoAlarmsTabB = false;
    
    public static boolean resetAutoAlarmsTabA = false;
    public static boolean returnToMyAreaList = false;
    public static boolean closeSettingsPagesOnResume = false;
    public static boolean closeMyAreaEditorOnResume = false;
    public static boolean returnToProgramGrid = false;
    public static boolean openMyBangumiListOnResume = false;
    public static boolean openAlarmSettingOnResume = false;
    // cleared when the custom-area grid (tab B) comes back
    public static boolean myBangumiUpdated = false;
    
    /**
     * Set to true by onBackPressed whenever the top fragment reports it cannot go back; it is
     * public for other classes to read.
     */
    public Boolean isBackHandled = true;
    
    /**
     * One stack per tab id, created in onCreate before any tab is added, because adding tabs can
     * already trigger tabChangeListener, which reads this map. The top element is the fragment on
     * screen for that tab.
     */
    HashMap<String, Stack<Fragment>> tabStacks;

    String currentTabId;
    /**
     * Index of the start tab in the order tabs are added: 0 A, 1 B, 2 C, 3 D, 4 E, 5 F.
     */
    int selectedTab = 0;
    /**
     * True when the start tab is A or B; onBackPressed then returns to that tab instead of
     * finishing once pendingBackSteps is above zero.
     */
    private Boolean hasTabsFromExtra = false;
    private int initialTab = 0;
    /**
     * Nonzero makes tab F open SearchHistoryFragment instead of SettingsFragment.
     */
    private int settingKeyword = 0;
    
    public static Boolean alarmsChangedTabA = false;
    public static Boolean alarmsChangedTabB = false;
    public static boolean isSnsSharedX = false;
    
    // 广告停用旗标
    public static boolean adsRemoved = false;
    
    // set when the ads were hidden by an SNS share
    public static boolean adsHiddenByShare = false;
    
    /**
     * Link posted by shareLinkToFacebook; shareUrlPublic is the one appended to the tweet text in
     * shareOnTwitter.
     */
    public static String shareUrl = "https://tvguide.example/";
    
    public static String shareUrlPublic = "https://tvguide.example/";
    /**
     * Instruction shown in the remove-ads dialog when the display language is not English;
     * hideAdMessageEn is used when it is.
     */
    public static String hideAdMessageVi = "Chia sẻ ở chế độ công khai để được ẩn quảng cáo trong 1 tháng";
    public static String hideAdMessageEn = "Share this app in public mode to hide advertisement for 1 month";
    /**
     * Set by onCreate on launches where the interstitial count reaches its limit; cleared when ads
     * are removed.
     */
    public static Boolean showAdOnStart = false;
    public static boolean adsEnabled = true;
    // text of the Twitter share
    public static String hashtagLocal = "TVVN";
    public static String hashtagDefault = "TVVN";
	
    /**
     * Loaded once in onCreate and reloaded by its listener each time it is closed, so a loaded ad
     * is ready for the next show.
     */
    public InterstitialAd interstitialAd;
	
	/**
	 * Registered in onCreate for AppConstants.CHANGE_REMOVE_AD_ACTION. On each broadcast it shows
	 * or hides the remove-ads text and the ad layout from the current value of adsRemoved, not
	 * from anything carried in the intent.
	 */
	private BroadcastReceiver adStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adsRemoved) {
				removeAdsText.setVisibility(View.GONE);
				adLayout.setVisibility(View.GONE);
			} else {
				removeAdsText.setVisibility(View.VISIBLE);
				adLayout.setVisibility(View.VISIBLE);
			}
		}
	};
    
    /**
     * Inflates the shared tabs_icon layout with no parent and fills its icon and label;
     * setTabIndicator later changes the same two views by index.
     */
    private View createTabIndicator(int r, String text) {
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tabs_icon, null);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
		TextView tabText = (TextView) tabIndicator.findViewById(R.id.tabText);
		tabText.setText(text);
		icon.setImageDrawable(getResources().getDrawable(r));
		return tabIndicator;
    }
    
	/**
	 * Maps a tab id to its index in the order the tabs are added in onCreate; an unknown id falls
	 * back to tab A (index 0).
	 */
	private void selectTabById(String id) {
	    switch (id) {
	        case "tab_a_identifier":
	            selectTab(0);
	            break;
	        case "tab_b_identifier":
	            selectTab(1);
	            break;
	        case "tab_c_identifier":
	            selectTab(2);
	            break;
	        case "tab_d_identifier":
	            selectTab(3);
	            break;
	        case "tab_e_identifier":
	            selectTab(4);
	            break;
	        case "tab_f_identifier":
	            selectTab(5);
	            break;
	        default:
	            selectTab(0);
	    }
	}
    
	private void showMessageDialog(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    bld.create().show();
	}
	
    /**
     * Asks the PackageManager for the package's info and reports false only when that throws
     * NameNotFoundException.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean packageIsInstalled = false;
        try {
            packageManager.getPackageInfo(packagename, 0);
            packageIsInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            packageIsInstalled = false;
        }
        return packageIsInstalled;
    }

    // opens the tweet composer, or the Twitter login when there is no session
    private void shareOnTwitter() {
        // When the session lookup returns non-null, a composer intent is built; otherwise the
        // Twitter login fragment is pushed onto the current tab.
        u session = r.a().e().a();
        // The text is hashtagDefault, switched to hashtagLocal when the default locale's display
        // language reads "English"; shareUrlPublic follows after a newline.
        String genericShareMessage = hashtagDefault;
        if (session != null) {
            // 英文的狀況的話
            if ("English".equals(Locale.getDefault().getDisplayLanguage())) {
                genericShareMessage = hashtagLocal;
            }
            final Intent ComposerIntent = new ComposerActivity.a(this)
                    .a(session)
                    .a(genericShareMessage + " \n" + AppMainTabActivity.shareUrlPublic)
                    .a(new String[]{"#tvvn"})
                    .a();
            startActivity(ComposerIntent);
        }
        else {
            // Pushed with animation onto the current tab's stack, so a back press pops it and
            // returns to the screen the user was on.
            showFragment(currentTabId, new TwitterLoginFragment(), true, true);
        }
    }
	
	public final void setTabWidgetEnabled(Boolean enabled) {
		this.tabHost.getTabWidget().setEnabled(enabled);
    }
	
    /**
     * Uses isShown, which is false when the frame or any of its ancestors is hidden, so a banner
     * that is already showing is not animated a second time.
     */
    public final void setAdBannerVisible(Boolean visible) {	
		if (visible) {
			if (this.adBannerFrame.isShown() == false) {
				adBannerFrame.setVisibility(View.VISIBLE);
				Animation animation =
		                AnimationUtils.loadAnimation(this, R.anim.show_tab);
		        // Keeps the end state of the show animation after it finishes instead of snapping
		        // back to the start frame.
		        animation.setFillAfter(true);
		        adBannerFrame.startAnimation(animation);
			}
		}
		else {
			if (this.adBannerFrame.isShown()) {
				// The frame stays visible while the hide animation runs and becomes GONE only in
				// onAnimationEnd; setting GONE first would skip the animation.
				Animation animation =
		                AnimationUtils.loadAnimation(this, R.anim.hide_tab);
		        
		        animation.setAnimationListener(new Animation.AnimationListener() {
		            @Override
		            public void onAnimationEnd(Animation animation) {
		            	adBannerFrame.setVisibility(View.GONE);
		            }
		            @Override
		            public void onAnimationRepeat(Animation animation) {
		            }
		            @Override
		            public void onAnimationStart(Animation animation) {
		            }
		        });
		        adBannerFrame.startAnimation(animation);
			}
		}
	}
    
    /**
     * Displays newFragment for the given tab. With pushToStack it becomes the new top of that
     * tab's stack; without it, the caller is re-showing a fragment already in the stack, as
     * tabChangeListener does for a tab whose stack is not empty.
     */
    public final void showFragment(String tab, Fragment newFragment, boolean addAnimation, boolean pushToStack) {
	    if (pushToStack) {
	    	tabStacks.get(tab).push(newFragment);
    	}
	    
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    if (addAnimation) {
		    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
	    }
	    
	    // for SearchFragment, and AlarmFragment (a notification hands it the alarm to open)
	    if (newFragment.getClass() == SearchFragment.class || newFragment.getClass() == AlarmFragment.class) {
	    	// Hands over pendingExtras and clears them in one step, so a later SearchFragment or
	    	// AlarmFragment gets null arguments unless openTabWithExtras sets new extras.
	    	newFragment.setArguments(pendingExtras);
	    	pendingExtras = null;
	    }
	    
	    // A fragment that is already added only needs showing; any other fragment replaces
	    // whatever is in the content container.
	    if(newFragment.isAdded()) {
	    	transaction.show(newFragment);
	    }
	    else {
	    	transaction.replace(R.id.realtabcontent, newFragment);
	    	transaction.show(newFragment);
	    }
	    
	    // Commits even after the activity state has been saved, trading a possible loss of that
	    // transaction on restore for no exception when called late.
	    transaction.commitAllowingStateLoss();
    }
    
    /**
     * Stores the extras for the next SearchFragment or AlarmFragment and switches to index 4 (tab
     * E); the switch runs tabChangeListener, which consumes them through showFragment.
     */
    public final void openTabWithExtras(Bundle extras) {
    	this.hasPendingExtras = true;
    	this.pendingExtras = extras;
    	this.tabHost.setCurrentTab(4);
    }
    
    public final void selectTab(int tabIndex) {
    	this.tabHost.setCurrentTab(tabIndex);
    }
    
    /**
     * Edits an indicator that createTabIndicator built, so tabIndex must be between 0 and 5, the
     * tabs added in onCreate.
     */
    public final void setTabIndicator(int tabIndex, String text, int r) {
    	View indicatorView = this.tabHost.getTabWidget().getChildAt(tabIndex);
    	TextView textView = (TextView) indicatorView.findViewById(R.id.tabText);
    	textView.setText(text);
    	ImageView icon = (ImageView) indicatorView.findViewById(R.id.tab_icon);
    	icon.setImageDrawable(getResources().getDrawable(r));
    }
    
    /**
     * Only shows the tab widget; a false argument leaves it as it is.
     */
    public final void showTabWidget(Boolean showTabWidget) {
    	if (showTabWidget) {
    		this.tabHost.getTabWidget().setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Needs at least two fragments on the current tab's stack: the second from the top is read
     * before the top is popped, then it replaces the content with a slide back to the right.
     * onBackPressed calls this only when the stack size is not 1.
     */
    public final void popFragment() {
        /**
         *    Pop current fragment from stack.. 
         *    and add previous fragment from stack.
         */

        /** Previous fragment in this tab's stack. */
        Fragment fragment = tabStacks.get(currentTabId).elementAt(tabStacks.get(currentTabId).size() - 2);
        
        /* Pop current fragment from stack */
        tabStacks.get(currentTabId).pop();

        /** Getting new transaction.. */
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.realtabcontent, fragment);
        transaction.commitAllowingStateLoss();   
    }
    
    /**
     * Same stack step as popFragment, with no animation on the transaction.
     */
    public final void popFragmentWithoutAnim() {
        /**
         *    Pop current fragment from stack.. 
         *    and add previous fragment from stack.
         */

        /** Previous fragment in this tab's stack. */
        Fragment fragment = tabStacks.get(currentTabId).elementAt(tabStacks.get(currentTabId).size() - 2);
        
        /* Pop current fragment from stack */
        tabStacks.get(currentTabId).pop();

        /** Getting new transaction.. */
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent, fragment);
        transaction.commitAllowingStateLoss();   
    }
    
    public final String getCurrentTabId() {
    	return currentTabId;
    }
	
	/**
	 * Returns early when the current tab's stack is empty, so neither the purchase handling nor
	 * the forwarding below runs in that case.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
		if (tabStacks.get(currentTabId).size() == 0) {
			return;
		}
        // For request code 1988, the purchase extras are read; with RESULT_OK the productId from
        // the purchase JSON is shown in a dialog, and unparsable JSON shows an error message.
        if (requestCode == 1988) {
            final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    final JSONObject jo = new JSONObject(purchaseData);
                    final String sku = jo.getString("productId");
                    showMessageDialog("You have bought the " + sku + ". Excellent choice, adventurer!");
                }
                catch (final JSONException e) {
                	showMessageDialog("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
        // Every result is also passed to callbackManager and then to the fragment on top of the
        // current tab.
        this.callbackManager.a(requestCode, resultCode, data);
        tabStacks.get(currentTabId).lastElement().onActivityResult(requestCode, resultCode, data);
    }

	private Boolean isInitialized = true;
	
    @Override
    public void onBackPressed() {
    	
    	// A flag set in SettingsFragment makes this back press first share the link when
    	// AccessToken.a() returns non-null; it is cleared first so it fires once.
    	if (SettingsFragment.debugFlagOne) {
    		SettingsFragment.debugFlagOne = false;
    		final AccessToken accessToken = AccessToken.a();
    		if (accessToken != null) {
    			
    			shareLinkToFacebook ();
    		}
    	}
    	
        // When the top fragment reports it can go back, this method leaves the stacks alone.
        // Otherwise it pops one fragment, or at a tab root handles the exit dialog or the step to
        // another tab.
        if (!((BaseTabFragment) tabStacks.get(currentTabId).lastElement()).canGoBack()) {
	        this.isBackHandled = true;
	        // only the root fragment of the tab is left
	        if (tabStacks.get(currentTabId).size() == 1) {
	        	// Read before any entry is removed; the branches below use it to pick the previous
	        	// tab id and the last index.
	        	int historySize = tabHistory.size();
	        	// At the root of tab A or B a back press shows the exit confirmation, or dismisses
	        	// it when it is already showing, and does not leave the activity directly.
	        	if (currentTabId.equals("tab_a_identifier") || currentTabId.equals("tab_b_identifier")) {
					if (exitDialogBuilder != null) {
						if (exitDialog != null) {
							if (exitDialog != null && exitDialog.isShowing()) {
								exitDialog.dismiss();
								return;
							}
							// The ad view inside the dialog is hidden after each show when ads are
							// removed; it is never made visible again here.
							exitDialog.show();
							if (adsRemoved) {
								exitAdView.setVisibility(View.GONE);
							}
							return;
						}
						exitDialog = exitDialogBuilder.create();
						exitDialog.show();
						if (adsRemoved) {
							exitAdView.setVisibility(View.GONE);
						}
						return;
					}
	        	}
	        	else {
	        		// With fewer than two history entries there is no earlier tab, so the activity
	        		// finishes with an is_finish result.
	        		if (historySize < 2) {
	            		Intent intent = new Intent();
	            		intent.putExtra("is_finish", true);
	                    setResult(RESULT_OK, intent);
	        			finish();
	        		}
	        		else {
	        			// Example: with history [A, E, C], back at C's root goes to E and leaves
	        			// pendingBackSteps at 1. The next back at E's root then goes straight to
	        			// the start tab when it was A or B, and otherwise finishes.
	        			if (pendingBackSteps > 0) {
	        				if (hasTabsFromExtra) {
	            				// the app was started on tab A or B: go back to that tab
	            				tabHistory.remove(historySize - 1);
	            				if (initialTab == 0) {
	            					selectTabById("tab_a_identifier");
	            				}
	            				else {
	            					selectTabById("tab_b_identifier");
	            				}
	            			}
	            			else {
	            				Intent intent = new Intent();
	            				intent.putExtra("is_finish", true);
	                            setResult(RESULT_OK, intent);
	                			finish();
	            			}
	        			}
	        			else {
	        				// The last entry is the current tab, so the one before it is the
	        				// target. Example: [A, E, C] becomes [A, E], and selecting E appends
	        				// it again to give [A, E, E].
	        				String previousTabId = tabHistory.get(historySize - 2);
	            			tabHistory.remove(historySize-1);
	            			selectTabById(previousTabId);
	            			// Incremented after selectTabById, whose listener call has already
	            			// run, so this step is not undone by that same switch.
	            			pendingBackSteps++;
	            		}
	        		}
	        	}
	        }
	        else {
	        	// Only reached when the stack holds more than one fragment, which satisfies
	        	// popFragment's need for a second-from-top element.
	        	popFragment();
	        }
        }
        
        // A second SettingsFragment flag makes back start the Twitter share; it is posted 100 ms
        // later so it runs after this back press has been handled.
        if (SettingsFragment.debugFlagTwo) {
        	SettingsFragment.debugFlagTwo = false;
        	
        	Handler handler = new Handler();
        	handler.postDelayed(new Runnable() {
        		@Override
			    public void run() {
        			shareOnTwitter();
			    }
        	}, 100);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    String senderId = "YOUR_SENDER_ID";
    String extraText = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 广告 初始化
        FirebaseApp.initializeApp(this);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // The ad starts loading at creation; its listener below loads the next one each time an ad
        // is closed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        final AdRequest adRequestInter = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequestInter);

        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {

            }
            @Override
            public void onAdOpened() {
            }
            @Override
            public void onAdLeftApplication() {
            }
            @Override
            public void onAdClosed() {
                // load the next ad once this one is closed
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
                
        // Registered once here; adStateReceiver then keeps the ad views in step with adsRemoved
        // whenever this action is broadcast.
        IntentFilter filter = new IntentFilter(AppConstants.CHANGE_REMOVE_AD_ACTION);
		registerReceiver(adStateReceiver, filter);
        
        // Converts 280 dp to pixels: densityDpi / 160 * 280, so 480 dpi gives 3.0 * 280 = 840 px
        // for PopupDialogs.dialogWidth.
        final DisplayMetrics realDm = getResources().getDisplayMetrics();
        final int screenDensity = realDm.densityDpi;
        
        // dialog width: 280dp in pixels
        PopupDialogs.dialogWidth = (int) ((float)screenDensity / DisplayMetrics.DENSITY_DEFAULT * 280);
        
        // The views looked up below come from this layout, so every findViewById on it must follow
        // this call.
        setContentView(R.layout.app_main_tab_fragment_layout);
        // Cleared again in onDestroy, so it is true only while an instance of this activity
        // exists.
        TabState.isActive = true;
        
        
        // The exit dialog's view is built once here; OK finishes with an is_finish result, and
        // Cancel dismisses the exitDialog that onBackPressed creates later.
        final View exitApp = LayoutInflater.from(this).inflate(R.layout.dialog_exist_app, (ViewGroup)findViewById(R.id.dialog_root_layout));
        exitDialogBuilder = new AlertDialog.Builder(this);
        exitDialogBuilder.setView(exitApp);
        TextView content = (TextView)exitApp.findViewById(R.id.details_description);
        content.setText(getString(R.string.confirm_exist_app));
        final Button btnOk = (Button)exitApp.findViewById(R.id.btn_ok);
        final Button btnCancel = (Button)exitApp.findViewById(R.id.btn_cancel);
        
        btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
	            resultIntent.putExtra("is_finish", true);
	            setResult(RESULT_OK, resultIntent);
				finish();
			}
		});
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
			}
		});
        
        exitAdView = exitApp.findViewById(R.id.ad);

		// The launch counter advances only while the rate popup is still wanted; after the user
		// rates or declines, the stored count stops changing.
		final int oldNumOpenApp = PreferenceManager.getDefaultSharedPreferences(this).getInt("prefKeyNumOpenApp", 0);
		int numOpenApp = oldNumOpenApp;
		// アプリ起動回数評価ポップアップの表示
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefKeyNeedShowRatePopup", true)) {
			// Each such launch adds 1 and saves it; on counts 30, 60, 90 and so on the rating
			// dialog appears as well.
			numOpenApp++;
			// アプリを起動した回数を保存
			if (numOpenApp%30 != 0) {
				AppPreferences.setNumOpenApp(this, numOpenApp);
			}
			// every 30th launch, ask for a rating
			else if (numOpenApp%30 == 0) {
				AppPreferences.setNumOpenApp(this, numOpenApp);
				// ダイアログの中身
		        String message = getString(R.string.message_rate_app);
		        new AlertDialog.Builder(this)
		                .setTitle(getString(R.string.app_name))
		                .setMessage(message)
		                .setCancelable(false)
		                .setNeutralButton(R.string.btn_rate_later, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialogInterface, int i) {
		                    }
		                })
		                .setPositiveButton(R.string.btn_rate_now, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialogInterface, int i) {
		                    	// stop asking and open the store page
		                    	AppPreferences.setNeedShowRatePopup(AppMainTabActivity.this ,false);
		                    	
								// Tries the store app by its market scheme first and falls back to
								// the web store page when no activity handles that intent.
								String appPackageName = AppMainTabActivity.this.getPackageName();
								try {
									AppMainTabActivity.this.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ appPackageName)));
								} catch (android.content.ActivityNotFoundException anfe) {
									AppMainTabActivity.this.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id="
													+ appPackageName)));
								}
		                    }
		                })
		                .setNegativeButton(R.string.btn_dont_rate, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialogInterface, int i) {
		                        // 今後ポップアップを出さないようにする
		                        AppPreferences.setNeedShowRatePopup(AppMainTabActivity.this, false);
		                    }
		                })
		                .show();
			}
		}

		// widget resize tutorial, shown once
		if (AppPreferences.isDialogTutorialShown(this, 8)) {
			// Shown when AppPreferences.isDialogTutorialShown returns true for this argument, and
			// then marked with the same argument through setDialogTutorialShown.
			PopupDialogs.showAlertDialog(this, getString(R.string.app_name), getString(R.string.tut_widget_resizealbe));
			AppPreferences.setDialogTutorialShown(this, 8);
		}
        
        this.callbackManager = new com.facebook.internal.e();
        
		// The override that receives a result object reports the share to the server: the
		// share_sns_url template gets the device identifier, empty post and user ids, and
		// AppConstants.ONE_OFFSET as the social type. The response goes to shareResultListener.
		com.facebook.h callback = new com.facebook.h() {
			@Override
			public void a() {
			}

			@Override
			public void a(final com.facebook.j error) {
				final String errorMessage = String.format("Error: %s", error.toString());
			}

			@Override
			public void a(final Object result) {
				final com.facebook.share.c.a sharedResult = (com.facebook.share.c.a) result;
				
				DeviceUtils.getDeviceIdentifier(AppMainTabActivity.this);
				// report the share to the server
				ProgramRequests.requestData(
						AppMainTabActivity.this.getString(R.string.share_sns_url).replace("#deviceID#", DeviceUtils.getDeviceIdentifier(AppMainTabActivity.this)).replace("#postID#", "").replace("#userID#", "").replace("#social_type#",""+AppConstants.ONE_OFFSET), shareResultListener);
			}
		};
		// Bound to callbackManager, which onActivityResult feeds every result, so callback above
		// can be reached through those results.
		this.shareDialog = new com.facebook.share.widget.c(this);
		this.shareDialog.a(this.callbackManager, callback);

        // one fragment stack per tab
        this.tabStacks = new HashMap<String, Stack<Fragment>>();

        // Keys match the tab spec ids below; onTabChanged and the stack methods look stacks up by
        // the same strings.
        this.tabStacks.put("tab_a_identifier", new Stack<Fragment>());
        this.tabStacks.put("tab_b_identifier", new Stack<Fragment>());
        this.tabStacks.put("tab_c_identifier", new Stack<Fragment>());
        this.tabStacks.put("tab_e_identifier", new Stack<Fragment>());
        this.tabStacks.put("tab_d_identifier", new Stack<Fragment>());
        this.tabStacks.put("tab_f_identifier", new Stack<Fragment>());
        
        this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup must run before tabs are added to a TabHost found with findViewById.
        this.tabHost.setup();
        
        // start tab from the preferences
        this.selectedTab = AppPreferences.getStartApp(this);
        
        // When extras exist, missing int keys read as 0. So tab_selected then replaces the
        // preferred start tab with tab A unless the widget flag below restores it.
        this.pendingExtras = getIntent().getExtras();
        
        if (this.pendingExtras != null) {
	        this.selectedTab = this.pendingExtras.getInt("tab_selected");
	        this.alarmSelected = this.pendingExtras.getInt("alarm_selected");
	        this.searchSelected = this.pendingExtras.getInt("search_selected");
	        this.searchArea = this.pendingExtras.getInt("SearchMainArea"); 
	        this.searchKeyword = this.pendingExtras.getString("SearchKeyword");
	        this.settingKeyword = this.pendingExtras.getInt("setting_keyword");
	        // started from the widget
	        if (Boolean.valueOf(this.pendingExtras.getBoolean("datefromwidget"))) {
	        	// From the widget, a tab of 0 is read as not chosen and replaced by the preferred
	        	// start tab.
	        	final int tabType = selectedTab;
	    		if (tabType == 0) {
	    			this.selectedTab = AppPreferences.getStartApp(this);
	    		}
	        }
	        final TvAlarmItem item = (TvAlarmItem) this.pendingExtras.getSerializable("tv_alarm_item");
	    }
        
        // Adding the first tab makes it current, so registering now lets that first selection
        // reach onTabChanged and build tab A's root fragment.
        if (selectedTab == 0) {
	        this.tabHost.setOnTabChangedListener(tabChangeListener);
        }
        // 有指定TabA或 TabB
        if (this.selectedTab == 0 || this.selectedTab == 1) {
        	// Keyed on the start tab alone, whether or not extras were present.
        	hasTabsFromExtra = true;
    		initialTab = selectedTab;
    	}
        
        // tab_a
        TabHost.TabSpec spec = this.tabHost.newTabSpec("tab_a_identifier");
        
        // The tab content is only an empty placeholder view; each tab's screen is a fragment
        // placed into R.id.realtabcontent by tabChangeListener.
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return new View(AppMainTabActivity.this);
            }
        });

        // Tabに设定一些 Text FontIcon
        spec.setIndicator(createTabIndicator(R.drawable.tab_a_state_btn, this.getString(R.string.tab_program_list)));
        // tabを追加
        this.tabHost.addTab(spec);
        
        // tab_b
        spec = this.tabHost.newTabSpec("tab_b_identifier");
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return new View(AppMainTabActivity.this);
            }
        });
        spec.setIndicator(createTabIndicator(R.drawable.tab_b_state_btn, this.getString(R.string.tab_my_bangumi)));
        this.tabHost.addTab(spec);
        
        // tab_c
        spec = this.tabHost.newTabSpec("tab_c_identifier");
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return new View(AppMainTabActivity.this);
            }
        });

        spec.setIndicator(createTabIndicator(R.drawable.tab_c_state_btn, this.getString(R.string.tab_alarm)));
        this.tabHost.addTab(spec);
        // tab_d
        spec = this.tabHost.newTabSpec("tab_d_identifier");
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return new View(AppMainTabActivity.this);
            }
        });

        spec.setIndicator(createTabIndicator(R.drawable.tab_e_state_btn, this.getString(R.string.alarm_auto_tab)));
        this.tabHost.addTab(spec);
        
        // tab_e
        spec = this.tabHost.newTabSpec("tab_e_identifier");
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return new View(AppMainTabActivity.this);
            }
        });

        spec.setIndicator(createTabIndicator(R.drawable.tab_d_state_btn, this.getString(R.string.tab_search)));
        this.tabHost.addTab(spec);
        
        // tab_f
        spec = this.tabHost.newTabSpec("tab_f_identifier");
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return new View(AppMainTabActivity.this);
            }
        });
        spec.setIndicator(createTabIndicator(R.drawable.tab_f_state_btn, this.getString(R.string.tab_setting)));
        this.tabHost.addTab(spec);

        // when starting on another tab, the listener is registered after the tabs are added
        if (this.selectedTab != 0) {
	        // Registered only after all tabs are added, so the automatic selection of tab A is not
	        // seen, and selectTab below fires the listener for the chosen tab.
	        this.tabHost.setOnTabChangedListener(tabChangeListener);
        }

        // For start tab 0 the tab is already current, so this call makes no further switch.
        selectTab(this.selectedTab);

        adBannerFrame = findViewById(R.id.frame_kokoku);
        adLayout = findViewById(R.id.ad_layout_tab);
        removeAdsText = (TextView) findViewById(R.id.txt_remove_ads);
        removeAdsText.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
				showRemoveAdsDialog();
			}
        });
        
        tabHost.getTabWidget().setDividerDrawable(null);
        
        // Each of these listeners returns false, so touches are not consumed and the tabs still
        // switch normally.
        tabHost.getTabWidget().getChildTabViewAt(4).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	return false;
            }
        });
        
        tabHost.getTabWidget().getChildTabViewAt(2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	return false;
            }
        });
        
        tabHost.getTabWidget().getChildTabViewAt(3).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	return false;
            }
        });
        
        tabHost.getTabWidget().getChildTabViewAt(1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	return false;
            }
        });
        
        tabHost.getTabWidget().getChildTabViewAt(0).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	return false;
            }
        });
        
        tabHost.getTabWidget().getChildTabViewAt(5).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	return false;
            }
        });
        
        // count launches until the interstitial ad is due
        if (!adsRemoved) {
        	// With the defaults 1 and 5: launches store 2, 3, 4 and 5; the fifth launch reads 5,
        	// sets showAdOnStart and stores 1, so the cycle repeats every five launches.
        	final int countTimeShowAd = PreferenceManager.getDefaultSharedPreferences(this).getInt("prefKeyCountTimeShowAd", 1);
    		final int timeShowAd = PreferenceManager.getDefaultSharedPreferences(this).getInt("prefKeyTimeShowAd", 5);
        	// Requiring a count other than 1 keeps the value just reset from firing again on the
        	// next launch, even when the limit is 1.
        	if (countTimeShowAd != 1 && countTimeShowAd >= timeShowAd) {
	        	showAdOnStart = true;
	        	AppPreferences.setCountTimeShowAd(this, 1);
	        }
            else {
	            AppPreferences.setCountTimeShowAd(this, countTimeShowAd + 1);
            }
        }
        else {
        	showAdOnStart = false;
        }
    }
    
    /**
     * Unlike setAdBannerVisible, this sets visibility directly with no animation or isShown check.
     */
    public final void showAdAndTabs() {
        adBannerFrame.setVisibility(View.VISIBLE);
        tabHost.getTabWidget().setVisibility(View.VISIBLE);

    }
    
    public final Boolean isTabWidgetVisible() {
	    if (tabHost.getTabWidget().getVisibility() == View.VISIBLE) {
	    	return true;
	    }
	    else {
	    	return false;
	    }
    }
    
    @Override
    protected void onDestroy() {

        // These statics outlive the instance, so they are reset so that a new instance starts from
        // false. Others, such as adsRemoved and showAdOnStart, keep their values.
        super.onDestroy();

        isRemoteFlagO = false;
        resetAutoAlarmsTabB = false;
        resetAutoAlarmsTabA = false;
        returnToMyAreaList = false;
        closeSettingsPagesOnResume = false;
        TabState.isActive = false;
        alarmsChangedTabA = false;
        alarmsChangedTabB = false;
        isSnsSharedX = false;
        // Replaced with a new empty list so the next instance does not see old search results.
        SearchFragment.results = new ArrayList<>();
        adsHiddenByShare = false;
        SettingsFragment.debugFlagOne = false;
        SettingsFragment.debugFlagTwo = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
		// adsRemoved can change while the activity is in the background, so the ad views are
		// synced from it again on every resume.
		if (adsRemoved) {
			adLayout.setVisibility(View.GONE);
			removeAdsText.setVisibility(View.GONE);
		}
		else{
			adLayout.setVisibility(View.VISIBLE);
			removeAdsText.setVisibility(View.VISIBLE);
		}
    }
    
    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

        // Also runs for switches made by onBackPressed, which relies on the append to tabHistory
        // and the decrement of pendingBackSteps here.
        @Override
        public void onTabChanged(String tabId) {
            /**
             * Set current tabId so we can get to know what tab is active.
             * This also help to keep fragment stack according to tab.
             */
        	currentTabId = tabId;
            tabHistory.add(currentTabId);
            if (pendingBackSteps > 0) {
            	pendingBackSteps--;
            }

            Stack<Fragment> currentTabStack = tabStacks.get(tabId);
            // An empty stack means the tab is visited for the first time, so its root fragment is
            // created and pushed; the choice for tabs C, E and F depends on the launch extras read
            // in onCreate.
            if (currentTabStack.size() == 0) {
                if (tabId.equals("tab_a_identifier")) {
                	showFragment(tabId, new ProgramGuideFragment(), false, true);
                } else if (tabId.equals("tab_b_identifier")) {
                	// Tab B reuses ProgramGuideFragment with current_tab_program set to 1 in its
                	// arguments, pushed by showFragmentWithArgs.
                	Bundle myBangumiBundle = new Bundle();
                	myBangumiBundle.putInt("current_tab_program", 1);
                	showFragmentWithArgs(tabId, new ProgramGuideFragment(), myBangumiBundle);
                } else if (tabId.equals("tab_c_identifier")) {
                	switch (alarmSelected) {
	        			case 1:
		                	showFragment(tabId, new AlarmFragment(), false, true);
		                	break;
	        			case 2:
		                	showFragment(tabId, new AlarmPrefFragment(), false, true);
		                	break;
		                default:
		                	showFragment(tabId, new AlarmFragment(), false, true);
		                	break;
                    }
                } else if (tabId.equals("tab_e_identifier")) { 
	                	// search_selected of 1 opens the history; any other value opens the search
	                	// with the area and keyword from the extras.
	                	switch (searchSelected) {
		                case 1:
		                	showFragment(tabId, new SearchHistoryFragment(), false, true);
		                	break;
		                default:
		                	// The fix is stored in the field, so later visits reuse the same area
		                	// until the field changes.
		                	if (searchArea == 0) {
		                		// Fix search area
		                		AppMainTabActivity.this.searchArea = AppPreferences.getLastSelectedAreaId(AppMainTabActivity.this);
		                	}
		                	showFragment(tabId, new SearchFragment(searchArea, searchKeyword), false, true);
		                	break;
	                }
                } else if (tabId.equals("tab_d_identifier")) {
                	showFragment(tabId, new AutoAlarmFragment(), false, true);
                } else if (tabId.equals("tab_f_identifier")) {
                	if (AppMainTabActivity.this.settingKeyword == 0) {
	            		showFragment(tabId, new SettingsFragment(), false, true);
                	}
                	else {
	                	showFragment(tabId, new SearchHistoryFragment(), false, true);
	            	}
                }
            } else {
                /** show the fragment on top of this tab's stack */
                showFragment(tabId, currentTabStack.lastElement(), false, false);
            }
        }
    };

	private Boolean hasPendingExtras = false;
    
	/**
	 * Returns 0 when the map or tab B's stack is absent, so callers can use it before onCreate has
	 * built tabStacks.
	 */
	final public int countTabBFragments() {
    	if (tabStacks == null) {
    		return 0;
    	}
    	Stack<Fragment> tabBFragments = tabStacks.get("tab_b_identifier");
    	if (tabBFragments != null) {
    		return tabBFragments.size();
    	}
    	return 0;
    }
	
	// dialog offering to hide the ads by sharing the app
	public final void showRemoveAdsDialog() {
		// Built fresh on each call; its header text is picked by comparing the default locale's
		// display language with "English".
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_remove_ads_1moth, (ViewGroup)findViewById(R.id.dialog_root_layout));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		final TextView headerTxt = (TextView)dialogView.findViewById(R.id.txt_instruction);
        String currentLocales = null;
        currentLocales = Locale.getDefault().getDisplayLanguage();
        // 英文的語境
        if ("English".equals(currentLocales)) {
        	headerTxt.setText(hideAdMessageEn);
        }
        else {
        	headerTxt.setText(hideAdMessageVi);
        }
		
		View fbButton = dialogView.findViewById(R.id.layout_share_fb);
        fbButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	dialog.dismiss();
            	// Shares directly when AccessToken.a() returns non-null; otherwise pushes the
            	// Facebook login fragment onto the current tab with animation.
            	final AccessToken accessToken = AccessToken.a();
        		final boolean fbLoggedIn = accessToken != null;
        		if (fbLoggedIn) {
                    shareLinkToFacebook();
        		}
        		else {
        			showFragment(currentTabId, new FacebookLoginFragment(), true, true);
        		}
            }
        });
        final AppMainTabActivity activity = this;
        dialogView.findViewById(R.id.layout_share_tw).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	dialog.dismiss();
            	// shareOnTwitter runs only when the Twitter app package is installed; otherwise a
            	// toast asks the user to install it.
            	if (isPackageInstalled("com.twitter.android", activity.getPackageManager())) {
            		shareOnTwitter();
            	}
            	else {
            		Toast.makeText(AppMainTabActivity.this, AppMainTabActivity.this.getString(R.string.request_sns_tw_install), Toast.LENGTH_LONG).show();
            	}
            }

        });
	}
   
    /**
     * Unlike showFragment, this always pushes, never animates and always sets the given arguments,
     * leaving pendingExtras untouched.
     */
    public final void showFragmentWithArgs(String tabId, Fragment newFragment, Bundle args) {
    	tabStacks.get(tabId).push(newFragment);
	    
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    newFragment.setArguments(args);
	    if(newFragment.isAdded()) {
	    	transaction.show(newFragment);
	    }
	    else {
	    	transaction.replace(R.id.realtabcontent, newFragment);
	    	transaction.show(newFragment);
	    }
	    
	    transaction.commitAllowingStateLoss();
    }
	
	public final void shareLinkToFacebook() {

        // The link is the static shareUrl, tagged with the same hashtag that the tweet composer
        // uses.
        shareContent = new ShareLinkContent.a()
        	    .a(Uri.parse(shareUrl))
        	    .a(new ShareHashtag.a().a("#tvvn").a())
        	    .a();

        // The content goes to shareDialog's b call only when its a check passes for NATIVE mode;
        // otherwise a toast asks the user to install the app.
        if (shareDialog.a(shareContent, com.facebook.share.widget.c.c_2.NATIVE)) {
            // 显示窗口
            shareDialog.b(shareContent, com.facebook.share.widget.c.c_2.NATIVE);
        }
        else {
            Toast.makeText(this, getString(R.string.request_sns_install), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Receives the server's answer to the share report. Index 0 hides the ads and marks them as
	 * hidden by a share; every other index is ignored.
	 */
	IndexedValueCallback shareResultListener = new IndexedValueCallback() {
		
        @Override
        public <T> void onValue(final int index, final T value) {
        	switch (index) {
    	        case 0:
    				// Work is posted through a new Handler rather than run inline, and it touches
    				// views and the static ad flags.
    				new Handler().post(new Runnable() {
                        public void run() {
                			Toast.makeText(AppMainTabActivity.this, AppMainTabActivity.this.getString(R.string.request_sns_success), Toast.LENGTH_LONG).show();
                            AppMainTabActivity.adsRemoved = true;
                            AppMainTabActivity.adsHiddenByShare = true;
                			removeAdsText.setVisibility(View.GONE);
                			adLayout.setVisibility(View.GONE);
                			// After the views are hidden here, a broadcast is sent with
                			// AppConstants.SETUP_ALARM_ACTION.
                			Intent removeAdBroadcastIntent = new Intent(AppConstants.SETUP_ALARM_ACTION);
                            sendBroadcast(removeAdBroadcastIntent);
                        }
                    });
	                break;
    	        default:
    	        	break;
        	}
        }
	};
	
}
