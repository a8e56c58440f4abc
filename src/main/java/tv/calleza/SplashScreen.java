/*
 * Starts background services, rebuilds the automatic alarm list and then opens EnqueteScreen.
 * onCreate starts the area-list service on first use, and on roughly one launch in 89 after that.
 * The settings, genre-colour and checker services start every time. A worker thread reads the
 * stored alarm conditions. If there are conditions it posts a keyword search, and ResultListener
 * imports the reply. If there are none it clears the auto alarms. Every ending, error paths
 * included, calls openEnqueteScreen, which also finishes this activity.
 */
package tv.calleza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixletec.fragmenttabstudy.tabA.ProgramGuideFragment;
import com.mellator.android.uc.CheckerService;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;

import tv.belteren.AppController;
import tv.belteren.R;

import unnamed.PostLoaderThread;

import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/**
 * Starts the background update services (with the update check) and refreshes the automatic alarms
 * before opening the questionnaire screen.
 */
public class SplashScreen extends Activity {

    /** Duration of wait **/
    private static int splashDelayMs = 1000;
    

    final void openEnqueteScreen() {
		Intent i = new Intent(this, EnqueteScreen.class);
		this.startActivity(i);

		// Close the splash screen now that the next activity is started
		this.finish();
	}

	/** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Converts 280 dp to pixels for the shared popup width: at 480 dpi, 480 / 160 = 3.0, times
        // 280 gives 840 px.
        PopupDialogs.dialogWidth = (int) (getResources().getDisplayMetrics().densityDpi / 160f * 280f);
        
        // The flag defaults to true. UpdateListAreaService clears it only after storing at least
        // one wave, so the area list is fetched again on each launch until a fetch succeeds.
        if ( PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefKeyFirstTimeUseApp", true) ){
        	Intent intent = new Intent(this, UpdateListAreaService.class);
    		this.startService(intent);
        }
        else{
        	// nextInt(89) yields 0 to 88, so r == 1 refreshes the area list on about one launch in
        	// 89.
        	int r = new Random().nextInt(89);
        	if (r == 1){
        		Intent intent = new Intent(this, UpdateListAreaService.class);
        		this.startService(intent);
        	}
        }
        
        Intent intentUpdateAppSetting = new Intent(this, LoadAppSettingService.class);
		this.startService(intentUpdateAppSetting);
		this.startService(new Intent(this, UpdateListColorGenreService.class));
		this.startService(new Intent(this, CheckerService.class));
        
        try {
        	Long tsLong = System.currentTimeMillis();
        	// Stores the current time as the last auto-alarm update before the refresh below has
        	// run.
        	PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("TVLastAutoAlarmUpdateTime", tsLong).commit();
        	
            Calendar today = Calendar.getInstance();
    	    today.set(Calendar.HOUR_OF_DAY, 0);
    	    today.set(Calendar.MINUTE, 0);
    	    today.set(Calendar.SECOND, 0);
    	    today.set(Calendar.MILLISECOND, 0);
    	    tsLong = today.getTimeInMillis();
    	    
				Thread thread = new Thread(new Runnable(){
					public void run() {
						try{
							TvAlarmConditionStorage storage = new TvAlarmConditionStorage(SplashScreen.this, "default");
							
							TvAlarmCondition[] conds = storage.getAll().toArray(new TvAlarmCondition[0]);
							
							if(conds != null && conds.length > 0) {
								List<NameValuePair> post = SearchUrlBuilder.getKeywordConditions(SplashScreen.this, conds);
								// A null post list means no search can be built, so the auto
								// alarms are cleared as if there were no conditions.
								if(post != null) {
									PostLoaderThread fetcher = new PostLoaderThread(getString(R.string.search_url_new_post), post, false);
									fetcher.setCallback(new ResultListener());
									fetcher.start();
								} else {
									TvAlarmStorage alarmStorage = new TvAlarmStorage(SplashScreen.this, "auto");
									alarmStorage.clear();
									
									AppController.getInstance().refreshAlarms(true);
									openEnqueteScreen();
								}
							} else {
								TvAlarmStorage alarmStorage = new TvAlarmStorage(SplashScreen.this, "auto");
								alarmStorage.clear();
								
								AppController.getInstance().refreshAlarms(true);
								
								final Thread current = Thread.currentThread();
						        // Only this path holds the splash, for splashDelayMs (1000 ms),
						        // because no fetch delays it.
						        current.sleep( splashDelayMs);
								openEnqueteScreen();
							}
						}
						catch(Exception e){
							// Launch the next screen anyway
							openEnqueteScreen();
						}
					}
				});
				
				// The outer catch covers only the setup up to this start. Failures inside the
				// thread go to its own catch, which still opens the next screen.
				thread.start(); 
		} catch (Throwable e) {
	        // Launch the next screen anyway
			openEnqueteScreen();
	        e.printStackTrace();
		}
    }
	
	/**
	 * Handles the keyword search reply. onResult imports the parsed XML as auto alarms and
	 * refreshes them, but leaves navigation to the other callbacks. onError and onComplete each
	 * open the next screen.
	 */
	final class ResultListener implements PostLoaderThread.PostCallback {

		public ResultListener() {
		}
		
		@Override
		public final void onError() {
			openEnqueteScreen();
		}
		
		@Override
		public final <T> void onResult(T result) {
			// The result is cast to XmlPullParser, so any other result type throws
			// ClassCastException here.
			ProgramGuideFragment.importAutoAlarms((XmlPullParser) result, SplashScreen.this);
			
			AppController.getInstance().refreshAlarms(true);
		}
		
		
		@Override
		public final void onComplete() {
			openEnqueteScreen();
		}
	  }


}
