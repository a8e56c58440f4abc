/*
 * A start screen that gathers program search, TV listing, and alarm shortcuts and hands each
 * choice to a tabbed activity through extras such as "tab_selected". When it is created, it starts
 * background services and launches a worker thread that posts the user's enabled alarm conditions
 * to a server. The XML reply goes to the inner AutoAlarmLoader, which parses stations and
 * programs, stores the still-running matches as automatic alarms, and then asks the widget to
 * refresh. The selected area id is shared between the search actions, the area label, and results
 * coming back from the tab activity. Rotation keeps it through the retained SavedState.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalreza.AdstirTerminate;
import com.mellator.android.uc.CheckerService;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.nend.android.NendAdInterstitial;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.belteren.R;

import unnamed.ParseFailureException;
import unnamed.PostLoaderThread;

import vn.dralevia.android.tv.common.AdTicker;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.DeviceUtils;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.SearchHistoryStorage;
import vn.dralevia.android.tv.model.SearchResult;
import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.ChannelLabels;

/**
 * Implements the interstitial ad completion callback only to satisfy the listener; the status it
 * receives is never acted on.
 */
public class TopScreen extends Activity implements NendAdInterstitial.OnCompletionListener {

    public static int counter = 0;

    /**
     * Holder handed back by onRetainNonConfigurationInstance and read in onCreate, so the chosen
     * area survives a configuration change without a preference read.
     */
    private static final class SavedState {
        public int areaId;
    }

    // AlertDialog
    AlertDialog.Builder dialogBuilder;
    /**
     * Built lazily on the first back press from dialogBuilder, then kept so later back presses
     * toggle the same dialog instead of building a new one.
     */
    AlertDialog dialog;

    /**
     * Area used for searches; 0 means no area is chosen, and both search paths check for it before
     * launching anything.
     */
    private int areaId;
    private Handler handler;
    private AutoCompleteTextView wordInput;
    private Button areaButton;
    private View clearButton;
    private View searchButton;
    private View openListButton;

    private View settingKeywordsButton;
    private View openAlarmKeywordsButton;
    private View openAlarmManagerButton;
    private View openAlarmPreferencesButton;

    private View searchLayout;
    private View alarmLayout;
    private TextView searchLabel;
    private TextView alarmLabel;
    private TextView tvScheduleLabel;
    private TextView mySheduleLabel;
    private TextView programSearchLabel;
    private TextView versionLabel;

    private CheckBox showOnStartCheckBox;
    private ScrollView scrollView;

    /**
     * Expansion flags for the three collapsible sections; each click handler flips its flag first
     * and then picks the show or hide animation from the new value.
     */
    private Boolean listExpanded = false;
    private Boolean searchExpanded = false;
    private Boolean alarmExpanded = false;
    /**
     * Records whether the last search attempt was made with no area chosen.
     */
    private boolean noAreaSelected = false;

	/**
	 * Gates the logo resizing in onWindowFocusChanged, which runs only while this is false.
	 */
	private boolean introShown = false;

	private AdTicker alarmHelper;

	String clientId = "YOUR_GCM_SENDER_ID";
    private Boolean openedFromList = false;

    /**
     * Interstitial completion is ignored; nothing in this screen waits on it.
     */
    @Override
    public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode arg0) {
    }

    /**
     * Registers handlers before any view lookup that depends on the layout. Any Throwable in the
     * layout block is swallowed, so a failure part way through leaves later views without
     * listeners rather than crashing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

         	// Created on the UI thread, so runnables posted to it later, including the widget
         	// refresh from AutoAlarmLoader's network callback, run on the main thread.
         	handler = new Handler();
         	Intent intentService = new Intent(TopScreen.this
 					,UpdateListAreaService.class);
         	startService(intentService);

         try {
        	    
        	    long start = 0, now = 0;
        	    
        	    Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				
				start = c.getTimeInMillis();
				now = System.currentTimeMillis();
				
				//----Start New Post Auto Alarm ---------
			 	 new Thread(new Runnable() {

			 		 
					// Runs off the UI thread because it reads stored alarm conditions and starts a
					// network post. Every exception is swallowed, so a failure here simply leaves
					// the automatic alarms as they were.
					public void run() {
						try {
							
							// Reads the alarm conditions stored under the "default" name;
							// automatic results are written to the separate "auto" alarm store.
							TvAlarmConditionStorage storage = new TvAlarmConditionStorage(
									TopScreen.this, "default");
		
							TvAlarmCondition[] conditions = storage.getAll().toArray(
									new TvAlarmCondition[] {});
		
							if(conditions != null && conditions.length > 0) {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								
								String postDataA ="";
								String postDataW ="";
								// Builds two tab-separated lists in parallel, one area entry and
								// one word per enabled condition, so the nth area entry pairs with
								// the nth word. For example, two enabled conditions with words
								// "news" and "drama" give w = "news\tdrama".
								for(TvAlarmCondition c : conditions) {
									//Allow find program on alarm
									if(c.enable == 1)
									{
										// Unboxes the condition's area ids into an int array,
										// which is the form SearchUrlBuilder.getDownloadAreaId
										// takes.
										Integer checkedAreaIdList[] = c.areaIds.toArray(new Integer[]{});
										int[] checkedAreaIdInt = new int[checkedAreaIdList.length];
										for (int j = 0; j < checkedAreaIdInt.length; j++) {
											checkedAreaIdInt[j] = checkedAreaIdList[j];
										}
										// The tab is added only between entries, so a single
										// condition produces no leading or trailing separator.
										if(postDataA.equals("")){
											postDataA +=SearchUrlBuilder.getDownloadAreaId(TopScreen.this,checkedAreaIdInt);
										}else{
											postDataA +="\t"+ SearchUrlBuilder.getDownloadAreaId(TopScreen.this,checkedAreaIdInt);
										}
										
										if(postDataW.equals("")){
											postDataW += c.word; 
										}else{
											postDataW += "\t"+ c.word;
										}
									}
								}
								// When no condition is enabled, both strings stay empty, no
								// request is sent, and the stale automatic alarms are cleared as
								// in the no-conditions case.
								if(postDataA.length() > 0 && postDataW.length() > 0)
								{
									params.add(new BasicNameValuePair("a", postDataA));
									params.add(new BasicNameValuePair("w", postDataW));
									// The post carries the area list (a), the word list (w), the
									// stored device id (d), and the notification setting (t).
									params.add(new BasicNameValuePair("d", DeviceUtils.getStoredDeviceId(TopScreen.this)));
									params.add(new BasicNameValuePair("t", AppPreferences.getSettingNotification(TopScreen.this)));
									DeviceUtils.getStoredDeviceId(TopScreen.this);
									AppPreferences.getSettingNotification(TopScreen.this);
									// The URL comes from a string resource; the loader runs on its
									// own thread and reports back through the callback set next.
									PostLoaderThread loader = new PostLoaderThread(
											getString(R.string.search_url_new_post_start_app),
											params, false);
							
									// The callback must be set before start(); otherwise the
									// parsed reply would have nowhere to go.
									loader.setCallback(new AutoAlarmLoader());
							
									
									loader.start();
								}
								else{
									// Clearing the "auto" store here keeps alarms from earlier
									// runs from outliving conditions that have since been
									// disabled.
									TvAlarmStorage tvAlarmStorage = new TvAlarmStorage(TopScreen.this,
											"auto");
									tvAlarmStorage.clear();
								}
								
							}
							else
							{
								// With no stored conditions at all, every automatic alarm is
								// dropped.
								TvAlarmStorage tvAlarmStorage = new TvAlarmStorage(TopScreen.this,
										"auto");
								tvAlarmStorage.clear();
							}
						} catch(Exception e) {
						}
					}
				}).start();
 	 	//----Stop New Post Auto Alarm ---------
		         
				} catch (Throwable e) {
					e.printStackTrace();
				}
              
        	//最初にメッセージが表示されるようにAlertDialogを宣言
        	LayoutInflater inflater = LayoutInflater.from(TopScreen.this);
			// The exit confirmation view is inflated once here; onBackPressed shows the dialog
			// built from it.
			View detailsView = inflater.inflate(R.layout.dialog_exist_app,
					(ViewGroup)TopScreen.this.findViewById(R.id.dialog_root_layout));
			
			dialogBuilder = new AlertDialog.Builder(TopScreen.this);
			dialogBuilder.setTitle(getString(R.string.app_name));
			dialogBuilder.setView(detailsView);
		       
			TextView tvMessage = (TextView) detailsView.findViewById(R.id.details_description);
			tvMessage.setText(getString(R.string.confirm_exist_app));
				
			// Confirming exit finishes this activity; the dialog dismisses itself on either
			// button.
			dialogBuilder.setPositiveButton(getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
	                
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
	
				});
			
			// Declining needs no action because the dialog closes on its own.
			dialogBuilder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
		                
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	      	prefs.getBoolean("prefKeyStartServiceAlarm", true);

        try{
			Configuration config = getResources().getConfiguration();
            // The fullscreen flag is added before setContentView, so the layout is measured
            // without the status bar in landscape.
            if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {	
            	// Dismiss status bar on landscape mode 
            	Window window = TopScreen.this.getWindow();
            	window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            
            // Every findViewById below depends on this layout being set first.
            setContentView(R.layout.top_new);

            // Keep the software keyboard hidden
            getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
       
            scrollView = (ScrollView)findViewById(R.id.scroll);
            areaButton = (Button)findViewById(R.id.area);
            wordInput = (AutoCompleteTextView)findViewById(R.id.word);
            clearButton = findViewById(R.id.clear);
            searchButton = findViewById(R.id.search);   
            versionLabel = (TextView)findViewById(R.id.tv_version);
            // If the package lookup fails, the version label keeps the text from the layout.
            try {
				String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				versionLabel.setText("Version " +versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 
            settingKeywordsButton = findViewById(R.id.setting_keywords);
            openListButton = findViewById(R.id.open_list);
            showOnStartCheckBox = (CheckBox)findViewById(R.id.show_on_start);
            openAlarmKeywordsButton = findViewById(R.id.open_alarm_keywords);
            openAlarmManagerButton  = findViewById(R.id.open_alarm_manager);
            openAlarmPreferencesButton = findViewById(R.id.open_alarm_preferences);
            tvScheduleLabel        = (TextView)findViewById(R.id.tv_tv_schedule);
            mySheduleLabel          = (TextView)findViewById(R.id.tv_my_schedule);
            programSearchLabel      = (TextView)findViewById(R.id.tv_program_search);
            alarmLabel        = (TextView)findViewById(R.id.tv_alarm);
            searchLabel       = (TextView)findViewById(R.id.tv_seach_label);
            
            alarmLayout       = findViewById(R.id.layout_alarm);
            searchLayout      = findViewById(R.id.layout_search);
            
            // Every tab launch uses request code 1001, so onActivityResult handles all of them in
            // one case.
            mySheduleLabel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent i = new Intent(TopScreen.this.getApplicationContext(), AppMainTabActivity.class);
					i.putExtra("tab_selected", 1);
					startActivityForResult(i, 1001);
				}
			});
            clearButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            wordInput.setText("");
                        }
                            
                    });  
            
            // Opens the history dropdown on any touch. Returning false lets the field still handle
            // the touch for the cursor and keyboard.
            wordInput.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					wordInput.showDropDown();
					return false;
				}
			});
            
            // Suggestions filter after a single typed character.
            wordInput.setThreshold(1);
			tvScheduleLabel.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                        	// Same toggle pattern as the alarm and search sections: flip the flag,
                        	// then animate in or out.
                        	listExpanded = !listExpanded;
                        	if (listExpanded) {
                        		Animation anim = AnimationUtils.loadAnimation(TopScreen.this, R.anim.show_selector);
                        		// fillAfter holds the last frame of the show animation, so the
                        		// views stay in their shown state afterwards.
                        		anim.setFillAfter(true);
                        		openListButton.setVisibility(View.VISIBLE);
                        		showOnStartCheckBox.setVisibility(View.VISIBLE);
                        		openListButton.startAnimation(anim);
                        		showOnStartCheckBox.startAnimation(anim);
                        	} else {
                        		Animation anim = AnimationUtils.loadAnimation(TopScreen.this, R.anim.hide_selector);
                        		// The views become GONE only when the hide animation ends; hiding
                        		// them at once would cut the animation off.
                        		anim.setAnimationListener(new Animation.AnimationListener() {
									
									public void onAnimationStart(Animation animation) {}
									
									public void onAnimationRepeat(Animation animation) {}
									
									public void onAnimationEnd(Animation animation) {
										openListButton.setVisibility(View.GONE);
										showOnStartCheckBox.setVisibility(View.GONE);
									}
								});
                        		openListButton.startAnimation(anim);
                        		showOnStartCheckBox.startAnimation(anim);
                        	}
                        }
                    }); 
 
			// Each change of the box is written straight to the show-list-on-start preference.
			showOnStartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppPreferences.setShowProgramListOnStart(TopScreen.this, isChecked);
				}
			});
            
            alarmLabel.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                        	// Toggles the alarm section, showing or hiding the whole alarm layout
                        	// with the same animations.
                        	alarmExpanded = !alarmExpanded;
                        	if (alarmExpanded) {
                        		Animation anim = AnimationUtils.loadAnimation(TopScreen.this, R.anim.show_selector);
                        		anim.setFillAfter(true);
                        		alarmLayout.setVisibility(View.VISIBLE);
                        		alarmLayout.startAnimation(anim);
                        	} else {
                        		Animation anim = AnimationUtils.loadAnimation(TopScreen.this, R.anim.hide_selector);
                        		anim.setAnimationListener(new Animation.AnimationListener() {
									
									public void onAnimationStart(Animation animation) {}
									
									public void onAnimationRepeat(Animation animation) {}
									
									public void onAnimationEnd(Animation animation) {
										alarmLayout.setVisibility(View.GONE);
									}
								});
                        		alarmLayout.startAnimation(anim);
                        	}
                        }
                    });  
  
            programSearchLabel.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                        	// Toggles the search section in the same way.
                        	searchExpanded = !searchExpanded;
                        	if (searchExpanded) {
                        		Animation anim = AnimationUtils.loadAnimation(TopScreen.this, R.anim.show_selector);
                        		anim.setFillAfter(true);
                        		searchLayout.setVisibility(View.VISIBLE);
                        		searchLayout.startAnimation(anim);
                        	} else {
                        		Animation anim = AnimationUtils.loadAnimation(TopScreen.this, R.anim.hide_selector);
                        		anim.setAnimationListener(new Animation.AnimationListener() {
									
									public void onAnimationStart(Animation animation) {}
									
									public void onAnimationRepeat(Animation animation) {}
									
									public void onAnimationEnd(Animation animation) {
										searchLayout.setVisibility(View.GONE);
									}
								});
                        		searchLayout.startAnimation(anim);
                        	}
                        }
                    });
 
            // Tapping the area button calls logAreaSelection with the current area id.
            areaButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                        	logAreaSelection();
                        }
            });
            
            // Search on IME action
            wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				// Handles the keyboard's action key the same way as the search button, so both
				// entry points behave alike.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					 try{
						 // With no area chosen, the search is not launched; the flag is set and
						 // logAreaSelection is called instead.
						 if(areaId == 0)
                    	   {
                    		   noAreaSelected = true;
                    		   logAreaSelection();
	       					}else
	       					{
	       						noAreaSelected = false;
	       						String word = wordInput.getText().toString().trim();
	       						
	       						//hide keyboard
	       						InputMethodManager imm = (InputMethodManager)getSystemService(
	       					    	      Context.INPUT_METHOD_SERVICE);
	       					    	// The keyboard is hidden before leaving the screen so it does
	       					    	// not stay over the next activity.
	       					    	imm.hideSoftInputFromWindow(wordInput.getWindowToken(), 0);
	       						
	       					    	ArrayList<Integer> checkedAreaIdList = new ArrayList<Integer>();
	       					    	checkedAreaIdList.add(101);
	       					    	checkedAreaIdList.add(102);
	       					    	checkedAreaIdList.add(103);
	       					    	checkedAreaIdList.add(104);
	       					    	
	       					    	int[] checkedAreaIdInt = new int[checkedAreaIdList.size()];
		       						for (int i = 0; i < checkedAreaIdInt.length; i++) {
		       							checkedAreaIdInt[i] = checkedAreaIdList.get(i);
		       						}
		       						
	       						// The search tab (index 4) receives the area and the trimmed
	       						// keyword; an empty keyword is still passed as "".
	       						Intent intent = new Intent(getApplicationContext(), AppMainTabActivity.class);
	       					 	intent.putExtra("SearchMainArea", areaId);
	       					 	intent.putExtra("SearchKeyword", word);
	       					 	intent.putExtra("tab_selected", 4);
	       						startActivityForResult(intent, 1001);	
	       					}
                    	    
					 }catch (Throwable e) {
					 }
					// Returning true consumes the action in every case, including the no-area path
					// and a swallowed exception.
					return true;
					
				}
			});
            searchButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                         try{
                    	   
                    	   // Same rules as the editor action: area 0 blocks the search, and
                    	   // otherwise the keyword goes to tab 4.
                    	   if(areaId == 0)
                    	   {
                    		   noAreaSelected = true;
                    		   logAreaSelection();
	       					}else
	       					{
	       						noAreaSelected = false;
	       						String word = wordInput.getText().toString().trim();
	       						
	       						//hide keyboard
	       						InputMethodManager imm = (InputMethodManager)getSystemService(
	       					    	      Context.INPUT_METHOD_SERVICE);
	       					    	imm.hideSoftInputFromWindow(wordInput.getWindowToken(), 0);
	       						
	       					    	ArrayList<Integer> checkedAreaIdList = new ArrayList<Integer>();
	       					    	checkedAreaIdList.add(101);
	       					    	checkedAreaIdList.add(102);
	       					    	checkedAreaIdList.add(103);
	       					    	checkedAreaIdList.add(104);
	       					    	
	       					    	int[] checkedAreaIdInt = new int[checkedAreaIdList.size()];
		       						for (int i = 0; i < checkedAreaIdInt.length; i++) {
		       							checkedAreaIdInt[i] = checkedAreaIdList.get(i);
		       						}
		       						
	       						Intent intent = new Intent(getApplicationContext(), AppMainTabActivity.class);
	       					 	intent.putExtra("SearchMainArea", areaId);
	       					 	intent.putExtra("SearchKeyword", word);
	       					 	intent.putExtra("tab_selected", 4);
	       						startActivityForResult(intent, 1001);	
	       					}
                    	    
                         }catch (Throwable e) {
						}
                        }
                    });
                   
      
            settingKeywordsButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), KeywordManagerActivity.class));
				}
			});
            
            // Marks that the list was opened from here, then opens tab 0 with search_selected 0.
            openListButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					openedFromList = true;
					Intent i = new Intent(getApplicationContext(), AppMainTabActivity.class);
					i.putExtra("tab_selected", 0);
					i.putExtra("search_selected", 0);
					startActivityForResult(i, 1001);
				}
			});
            
            //---Keyword Alm--
            openAlarmKeywordsButton.setOnClickListener(new View.OnClickListener() {
				
				// Opens tab 3 with alarm_selected 0.
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), AppMainTabActivity.class);
					i.putExtra("tab_selected", 3);
					i.putExtra("alarm_selected", 0);
					startActivityForResult(i, 1001);
				}
			});
            
            //---Alm Condition--
            openAlarmManagerButton.setOnClickListener(new View.OnClickListener() {
				
				// Opens tab 2 with alarm_selected 1; the widget's start_alarm_manager path later
				// in onCreate uses the same pair.
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), AppMainTabActivity.class);
					i.putExtra("tab_selected", 2);
					i.putExtra("alarm_selected", 1);
					startActivityForResult(i, 1001);
				}
			});
            
            //--Setting Notification--
            openAlarmPreferencesButton.setOnClickListener(new View.OnClickListener() {
				
				// Opens tab 2 with alarm_selected 2.
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), AppMainTabActivity.class);
					i.putExtra("tab_selected", 2);
					i.putExtra("alarm_selected", 2);
					startActivityForResult(i, 1001);
				}
			});
            
            // Feedback and help open with plain startActivity because no result is read back from
            // them.
            findViewById(R.id.contact_us).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
				}
			});

            findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), AppMainTabActivity.class);
					i.putExtra("tab_selected", 5);
					startActivityForResult(i, 1001);
				}
			});
            
            findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), HelpWebActivity.class));
				}
			});
            
            // A retained SavedState exists only after a configuration change; on a fresh start,
            // the last area saved in preferences is used.
            final Object retained = getLastNonConfigurationInstance();
            if (retained != null) {
                SavedState state = (SavedState)retained;
                areaId = state.areaId;
            } else {
                areaId = AppPreferences.getLastSelectedAreaId(this);
            }
            
            // Must run after areaId is set above, or the button would show the label for area 0.
            updateAreaLabel();
            
            final View logo = findViewById(R.id.logo);
            
            // Putting focus on the logo keeps it off the word field. If the logo cannot take focus
            // in the current mode, requestFocusFromTouch tries again through touch mode.
            if (!logo.requestFocus()) logo.requestFocusFromTouch();
            
            final Context appContext = getApplicationContext(); 
            // Starts the notifier and checker services one second after creation. Using the
            // application context keeps the runnable from holding this activity.
            handler.postDelayed(new Runnable() {
        			
        			public void run() {
        				NotifierService.start2(appContext);
        				Intent i = new Intent(appContext, CheckerService.class);
        				appContext.startService(i);
        				
        			}
        		}, 1000);
            
            alarmHelper = new AdTicker(this);
			// Launches from the widget skip the normal start screen flow and jump straight into a
			// tab.
			if(getIntent().getBooleanExtra("datefromwidget", false) == true) {
				if(getIntent().getBooleanExtra("start_alarm_manager", false)) {
					// The short delay posts the launch after onCreate returns, so this activity
					// finishes starting before the tab activity is opened over it.
					new Handler().postDelayed(new Runnable() {
						
						public void run() {
							Context appContext = getApplicationContext();
							Intent i = new Intent(appContext, MainScreen.class);
							Bundle bundle = getIntent().getExtras();
							Intent intent = new Intent(TopScreen.this, AppMainTabActivity.class);
							intent.putExtra("tab_selected", 2);
							intent.putExtra("alarm_selected", 1);
							i.putExtra("IgnoreShowPgListOnStart", true);
							startActivityForResult(intent, 1001);
						}
					}, 10);
				} else {
					new Handler().postDelayed(new Runnable() {
						
						public void run() {
							Context appContext = getApplicationContext();
							Intent i = new Intent(appContext, MainScreen.class);
							Bundle bundle = getIntent().getExtras();
							Intent intent = new Intent(TopScreen.this, AppMainTabActivity.class);
							intent.putExtra("tab_selected", 0);
							intent.putExtra("search_selected", 0);
							i.putExtra("IgnoreShowPgListOnStart", true);
							// The widget may pass a start time; it is copied only when present, so
							// the tab otherwise uses its own default.
							if (bundle != null && bundle.containsKey("InitialDateTime")) {
								intent.putExtra("InitialDateTime",
										bundle.getLong("InitialDateTime"));
							}
							startActivityForResult(intent, 1001);
						}
					}, 10);
				}
			} else {
				// Callers that already showed the program list pass IgnoreShowPgListOnStart to
				// skip it here.
				if(!getIntent().getBooleanExtra("IgnoreShowPgListOnStart", false)) {
					introShown = false;
					if(introShown)
					{
						new Handler().postDelayed(new Runnable() {
							
							public void run() {
								Context appContext = getApplicationContext();
								Intent i = new Intent(appContext, MainScreen.class);
								Intent intent = new Intent(TopScreen.this, AppMainTabActivity.class);
								intent.putExtra("tab_selected", 0);
								intent.putExtra("search_selected", 0);
								i.putExtra("IgnoreShowPgListOnStart", true);
								startActivityForResult(intent, 1001);
								
							}
						}, 10);
					}
				}
			}

        } catch (Throwable e) {
            
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode,
                final Intent data) {
        // Handles the results of every tab launch, since all of them use request code 1001.
        switch (requestCode) {
            case 1001 :
                if (data != null) {
                	// The tab activity can ask this screen to close as well by returning is_finish
                	// set to true.
                	if (data.getExtras().getBoolean("is_finish")) {
                		finish();
                	}
                	
                    // The tab activity may have changed the area, so it is read back from
                    // preferences and the label is refreshed.
                    areaId           = AppPreferences.getLastSelectedAreaId(this);
                    updateAreaLabel();
                }
                break;
        }
        
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
	    AdstirTerminate.a(this);
        } catch (Exception e) {
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizing runs only once the window has focus, because before that the logo has not been
        // laid out and its width is 0.
        if (!introShown && hasFocus) {
            try {
                final View view = findViewById(R.id.logo);
                final int width = view.getWidth();
                // A width of 0 means layout has not happened yet, so nothing is changed.
                if (width > 0) {
                    Rect rect = new Rect();
                    final Window window = getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    // The logo is capped at one fifth of the visible window height.
                    int max = rect.height() / 5;
                    Resources res = getResources();
                    final BitmapFactory.Options opt = new BitmapFactory.Options();
                    // With bounds-only decoding, only the bitmap's size is read; no pixels are
                    // loaded.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(res, R.drawable.logo, opt);
                    final Point size = new Point(opt.outWidth, opt.outHeight);
                    // Retain factor
                    int calculated = ((int) ((width / (float) size.x * size.y)
                        + 0.99f));
                    // The height keeps the bitmap's aspect ratio, rounded up by the added 0.99,
                    // and is capped at max. For example, a 500 px view and a 300×100 bitmap give
                    // 166.67 + 0.99, which is 167; with an 800 px frame, max is 160, so the target
                    // is 160.
                    int target = calculated < max ? calculated : max;
                    // Layout is requested only when the height actually changes, so repeated focus
                    // events do not relayout again and again.
                    if (view.getLayoutParams().height != target) {
                        view.getLayoutParams().height = target;
                        view.requestLayout();
                        // After the resize, the scroll view returns to the top and focus goes back
                        // to the logo, as in onCreate.
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                        if (!view.requestFocus()) view.requestFocusFromTouch();

                    } 
                }
            } catch(Throwable e) {

            } 
        }
    }
        
    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Turning the box off fires its listener only when it was on, and in that case false
            // is stored as the preference.
            showOnStartCheckBox.setChecked(false);
            String[] hs;
            try {
			// If the history cannot be read, an empty array is used so the adapter still gets set
			// and simply offers no suggestions.
			hs = new SearchHistoryStorage(this, "").getAll();
		} catch (IOException e) {
			hs  = new String[0];
		}
        // The adapter is rebuilt on every resume so that searches made in other screens appear in
        // the suggestions.
        wordInput.setAdapter(
                    new ArrayAdapter<String>(
                    this, R.layout.history_search_item, hs));

           

        } catch(Exception e) { 
         
        }
    }

      @Override
        public Object onRetainNonConfigurationInstance() {
            // Returns null only if building the state throws, and onCreate treats null as no
            // retained state.
            SavedState state = null;
            try {
                state = new SavedState();
                state.areaId = areaId;
            } catch (Throwable e) {
            }
            return state;
        
        }
        
      
      @Override
      public void onBackPressed() {
    	  // 初回の時AlertDialogを生成して一時保持
    	  if (dialogBuilder != null) {
    		// ２回目以降はAlertDialog生成済みなのでダイアログ生成はパスし"保持したものを再表示"
    		  if(dialog != null){    	
    			  // Once the dialog exists, back presses toggle it: a showing dialog is dismissed,
    			  // and a hidden one is shown again.
    			  if(dialog != null && dialog.isShowing() ){
    				  dialog.dismiss();
    			  }else{
    				  dialog.show(); 
    			  }	  
    		  }else{
    			  // The first back press builds and shows the dialog in one call and keeps it for
    			  // reuse.
    			  dialog = dialogBuilder.show();		  
    		  }	 
    	  }else{
    		  // dialogBuilder is null only if onCreate failed before building it; back then just
    		  // closes the screen.
    		  finish();
    	  }
      }

	private void logAreaSelection() {
		try {
			String areaCode = String.valueOf(areaId);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Any failure in the lookup is swallowed, leaving the previous button text in place.
	 */
	private void updateAreaLabel() {
		try {
			areaButton.setText(ChannelLabels.findWaveLabel(this, areaId));
		} catch (Throwable e) {
		}
	}
	
	/**
	 * A missing attribute gives 0. A value that is not numeric throws NumberFormatException, which
	 * onResult turns into ParseFailureException.
	 */
	private static int getIntAttribute(XmlPullParser parser, String name) throws NumberFormatException {
		String value = parser.getAttributeValue(null, name);
		return value == null ? 0 :Integer.valueOf(value);
	}
	
    /**
     * A missing or empty attribute gives 1 rather than throwing. A value that is present but
     * cannot be parsed is turned into ParseFailureException, with the attribute name included in
     * the message.
     */
    private static long getDateAttribute(XmlPullParser parser, String name) throws ParseFailureException {
		try {
			String value = parser.getAttributeValue(null, name);
			// The space between date and time is replaced with 'T', and a fixed +0700 offset is
			// appended, so the value matches AppConstants.ISO_DATE_FORMAT whatever the device time
			// zone is.
			return (value != null && value.length() > 0) ? AppConstants.ISO_DATE_FORMAT.parse(value.replace(" ", "T") + "+0700").getTime() : 1;
		} catch (ParseException e) {
			throw new ParseFailureException("Datetime decode error: " + name, e);
		}
	}

	
    /**
     * Receives the server reply to the alarm post, turns it into alarm items in the "auto" store,
     * and then triggers a widget refresh.
     */
    final class AutoAlarmLoader implements PostLoaderThread.PostCallback {

		@Override
		public final void onComplete() {
		}

		@Override
		public final <T> void onResult(T files) {
			// The loader hands over a parser that is ready to read, so parsing starts from its
			// current event.
			XmlPullParser parser = (XmlPullParser) files;
			
			Calendar c = Calendar.getInstance();
    		c.set(Calendar.HOUR_OF_DAY, 0);
    		c.set(Calendar.MINUTE, 0);
    		c.set(Calendar.SECOND, 0);
    		c.set(Calendar.MILLISECOND, 0);
    		// Midnight today and the current time bound which programs are kept as alarms below.
    		long start = c.getTimeInMillis();
    		long now = System.currentTimeMillis();
    		try
    		{
    			TvAlarmStorage storage = new TvAlarmStorage(
						TopScreen.this,
						"auto");
    			
    			TvAlarmConditionStorage condStorage = new TvAlarmConditionStorage(
    					TopScreen.this, "default");

    			condStorage.getAll().toArray(new TvAlarmCondition[] {});
        		
    			SparseArray<TvListStation> idToStations = new SparseArray<TvListStation>(); 
    			SearchResult result = new SearchResult(Calendar.getInstance());
    			List<TvListServiceException.ErrorItem> errors = new ArrayList<TvListServiceException.ErrorItem>();
    			
    			ProgramItem program = null;
    			TvListStation station = null;
    			TvListArea area = null;
    			// State 1, 2, and 3 mark being inside an Area, a Station, or a Program; each
    			// matching end tag resets it to 0.
    			int state = 0;
    			String currentTag = null;
    			int eventType = parser.getEventType();
    			// A single pull loop fills the station map and the result. Each START_TAG records
    			// its name in currentTag, so the following TEXT event knows which field it fills.
    			while (eventType != XmlPullParser.END_DOCUMENT) {
    				switch (eventType) {
    				case XmlPullParser.START_TAG:
    					currentTag = parser.getName();
    					// A Program's station, start, end, and genre come from its attributes; the
    					// title and other text come from child elements.
    					if ("Program".equals(currentTag)) {
    						state = 3;
    						program = new ProgramItem();
    						program.stationId = getIntAttribute(parser, "station");
    						program.start = getDateAttribute(parser, "start");
    						program.end = getDateAttribute(parser, "end");
    						program.genre = getIntAttribute(parser, "genre");
    					} else if ("Station".equals(currentTag)) {
    						state = 2;
    						station = new TvListStation();
    						station.id = getIntAttribute(parser, "id");
    						station.channelNumber = parser.getAttributeValue(null, "channel");
    						station.channelNumber2 = getIntAttribute(parser, "channel2");
    						station.label = parser.getAttributeValue(null, "label");
    					} else if ("Area".equals(currentTag)) {
    						area = new TvListArea();
    						state = 1;
    						area.id = getIntAttribute(parser, "id");
    						area.label = parser.getAttributeValue(null, "label");
    					}
    					break;
    				case XmlPullParser.END_TAG:
    					// A Station or Program is committed only at its end tag. A failure while
    					// adding one is swallowed, so that entry is dropped and the rest still
    					// parse.
    					if ("Area".equals(parser.getName())) {
    						state = 0;
    						area = null;
    					} else if ("Station".equals(parser.getName())) {
    						state = 0;
    						try {
    							// Stations are indexed by id so each program's station can be
    							// looked up when the alarms are built.
    							idToStations.put(station.id, station);
    							result.addStation(station);
    						} catch (Throwable e) {
    						}
    						station = null;
    					} else if ("Program".equals(parser.getName())) {
    						state = 0;
    						try {
    							result.addItem(program);
    						} catch (Throwable e) {
    						}
    						program = null;
    					} else if ("Error".equals(parser.getName())) {
    						errors.add(null);
    					} else if ("ErrorResponse".equals(parser.getName())) {
    						// An ErrorResponse element aborts the whole parse through an
    						// exception, so nothing is stored for that reply.
    						throw new TvListServiceException(errors.toArray(new TvListServiceException.ErrorItem[] {}));
    					}
    					break;
    				case XmlPullParser.TEXT:
    					String text = parser.getText();
    					switch (state) {
    					case 1: // Area
    						
    						break;
    					case 2:	// Station
    						break;
    					case 3: // Program
    						// The title text resets description, credits, and content to "", so
    						// those fields must follow the title in the reply or they are wiped.
    						// Line breaks of any style become single spaces.
    						if ("title".equals(currentTag)) {
    							if (text != null && text.length() > 0) {
    								program.title = text.replaceAll("\\r\\n|\\r|\\n", " ");
    							}
    							program.description = "";
    							program.credits = "";
    							program.content = "";
    							// Clearing currentTag means only the first text event after an
    							// element's start is used, so whitespace after its end tag cannot
    							// overwrite the field.
    							currentTag = null;
    						} else if ("description".equals(currentTag)) {
    							program.description = text;
    							if (program.description != null && program.description.length() > 0)
    								program.description = text.replaceAll("\\r\\n|\\r|\\n", " ");
    							currentTag = null;
    						} else if ("credits".equals(currentTag)) {
    							program.credits = text;
    							if (text != null && text.length() > 0)
    								program.credits = text.replaceAll("\\r\\n|\\r|\\n", " ");
    							currentTag = null;
    						} else if ("content".equals(currentTag)) {
    							program.content = text;
    							if (text != null && text.length() > 0)
    								program.content = text.replaceAll("\\r\\n|\\r|\\n", " ");
    							currentTag = null;
    						} else if ("genre".equals(currentTag)) {
    							// A genre element overrides the genre attribute. Non-numeric text
    							// throws NumberFormatException, which is rethrown as
    							// ParseFailureException.
    							if (text != null && text.length() > 0)
    								program.genre = Integer.valueOf(text);
    							currentTag = null;
    						}
    						break;
    					}
    				}
    				eventType = parser.next();
    			}
    			
    			// Builds the new alarm list from the parsed programs.
    			ArrayList<TvAlarmItem> newAlarms = new ArrayList<TvAlarmItem>();
    			for(ProgramItem item : result.get()) {
    				TvListStation tvStation= idToStations.get(item.stationId);
    				// Programs whose station never appeared in the reply are skipped, because the
    				// alarm needs the station's channel and name.
    				if(tvStation == null) {
    					continue;
    				}
    				// Skip programs that have already ended
    				if(item.end < now || item.end < start)
    				{
    					Calendar startCal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
    			        startCal.setTimeInMillis(item.start);
    			        StringBuffer programStart = new StringBuffer()
    			        		.append(startCal.get(Calendar.YEAR)).append(":") 
    			        		.append(startCal.get(Calendar.MONTH)).append(":")  
    			        		.append(startCal.get(Calendar.DAY_OF_MONTH)).append(":") 
    			        		.append(startCal.get(Calendar.HOUR_OF_DAY)).append(":") 
    			        		.append(String.format("%02d", startCal.get(Calendar.MINUTE)));
    					continue;
    				}

    				
    				// Each alarm copies the program's times and text together with its station's
    				// channel numbers and label.
    				TvAlarmItem alarm = new TvAlarmItem();
    				alarm.stationId = item.stationId;
    				alarm.start = item.start;
    				alarm.end = item.end;
    				alarm.channelNumber = tvStation.channelNumber;
    				alarm.channelNumber2 = tvStation.channelNumber2;
    				alarm.stationName = tvStation.label;
    				alarm.title = item.title;
    				alarm.description = item.description;
    				alarm.credits = item.credits;
    				alarm.content = item.content;
    				newAlarms.add(alarm);
    			}
    			
    			// Writes the whole new list to the "auto" store in one call.
    			storage.putAllUpdate(newAlarms);
    			
    			// Reaching this point means the parse and store succeeded, so the error flag for
    			// the last update is reset.
    			AppPreferences.setErrorAtLastAutoAlarmUpdate(TopScreen.this, false);
    			// Posted through the activity's handler, so the widget refresh starts on the main
    			// thread half a second after storing.
    			handler.postDelayed(new Runnable() {
    				
    				public void run() {
    						WidgetUpdaterService.startUpdateService(TopScreen.this);
    				}
    			}, 500);
    		}
    		catch (NumberFormatException e) {
    			// Number and XML errors are rethrown as ParseFailureException; any other exception
    			// from the parse ends it silently.
    			throw new ParseFailureException(e);
    		} catch (XmlPullParserException e) {
    			throw new ParseFailureException(e);
    		}
    		catch (Exception e) {
    		}
		}
		
		/**
		 * Load failures are ignored, and the existing automatic alarms stay as they were.
		 */
		@Override
		public final void onError() {
			
		}
    	
    }
}
