/*
 * On each start request, asks RemoteConfigLoader to fetch settings from the api_load_app_setting
 * endpoint. The callback it passes ignores the returned color genes, and the service does not
 * support binding.
 */
package tv.calleza;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Timer;

import tv.belteren.R;

import unnamed.ColorGeneCallback;
import unnamed.RemoteConfigLoader;

import vn.dralevia.android.tv.model.PgColorGene;

public class LoadAppSettingService extends Service {

    private Timer timer = null;

    private Handler handler;

    /**
     * Public and static, so any code can change it, and the change applies across the whole
     * process.
     */
    public static int maxRetries = 3;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread, so this handler uses the main looper; each start
        // replaces the previous handler.
        this.handler = new Handler();

        RemoteConfigLoader.fetchAdSettings(this, getString(R.string.api_load_app_setting), new ColorGeneCallback() {
            @Override
            public void onColorGenes(ArrayList<PgColorGene> colorGenes) {
            }
        });

        // The restart mode is left to Service's default.
        return super.onStartCommand(intent, flags, startId);
    }
}
