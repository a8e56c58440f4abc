/*
 * Downloads the area (wave) list and stores it. Each start resets the list and launches a
 * WaveLoaderThread on the init_wave URL. fetchListener collects each wave the loader reports. On
 * completion it saves them to TvListDatabase and to preferences as two label arrays. Only a
 * non-empty result clears the first-use flag that SplashScreen checks.
 */
package tv.calleza;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Timer;

import tv.belteren.R;

import unnamed.PostLoaderThread;
import unnamed.WaveLoaderThread;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.TvListDatabase;
import vn.dralevia.android.tv.model.TvListWave;

public class UpdateListAreaService extends Service {
	
	public static int maxRetries = 3; 
	private Timer refreshTimer = null;
	private PostLoaderThread fetcher = null;
	TvListDatabase waveStorage;
	private ArrayList<TvListWave> waves = new ArrayList<TvListWave>(); 
	private Handler handler;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler = new Handler();
		waveStorage = new TvListDatabase(this);
		// Each start begins with an empty list instead of adding to a previous run's waves.
		waves = new ArrayList<TvListWave>(); 
		WaveLoaderThread fetcher = new WaveLoaderThread( getString(R.string.init_wave), this);
		fetcher.setCallback(fetchListener);
		fetcher.start();
		return super.onStartCommand(intent, flags, startId);
	}
	
	WaveLoaderThread.WaveCallback fetchListener = new WaveLoaderThread.WaveCallback() {

		@Override
		public void onWave(TvListWave wave) {
			waves.add(wave);
		}

		@Override
		public void onComplete() {
			if(UpdateListAreaService.this.waves != null && UpdateListAreaService.this.waves.size() > 0)
			{
				waveStorage.insertAll(waves);
				// Cleared only after at least one wave is saved. An empty result leaves it true,
				// so SplashScreen starts this service again on the next launch.
				PreferenceManager.getDefaultSharedPreferences(UpdateListAreaService.this.getApplicationContext()).edit().putBoolean("prefKeyFirstTimeUseApp", false).commit();
				
				int size = waves.size();
		    	
		    	// The two arrays stay index-aligned: with three waves, index 1 of each holds the
		    	// full_label and label of the second wave.
		    	String[] listLabel = new String[size];
		    	String[] listShort = new String[size];
		        for (int i = 0; i < size; i++) {
		        	TvListWave area = waves.get(i);
			        listLabel[i] = area.full_label;
		        	listShort[i] = area.label;
		        }

				AppPreferences.setListWaveFull(UpdateListAreaService.this.getApplicationContext(), listLabel);
		        AppPreferences.setListWaveShort(UpdateListAreaService.this.getApplicationContext(), listShort);
			}
		}
	};
}
