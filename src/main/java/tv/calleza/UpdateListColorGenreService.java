/*
 * Fetches the programme genre colour list from the api_get_color_gene URL through
 * RemoteConfigLoader on each start, and SplashScreen starts it on every launch. The callback
 * passed in leaves the received list untouched.
 */
package tv.calleza;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Timer;

import tv.belteren.R;

import unnamed.RemoteConfigLoader;
import unnamed.ColorGeneCallback;

import vn.dralevia.android.tv.model.PgColorGene;

public class UpdateListColorGenreService extends Service {
	
	public static int retryCount = 3; 
	private Timer timer = null;
	private Handler handler;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler = new Handler();
		String urlString = getString(R.string.api_get_color_gene);
		RemoteConfigLoader.fetchColorGenes(UpdateListColorGenreService.this, urlString, new ColorGeneCallback() {
			
			@Override
			public void onColorGenes(ArrayList<PgColorGene> colorGenes) {
				
			}
		});
		// Returns the base Service result without waiting for the fetch.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
