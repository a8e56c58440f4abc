/*
 * Runs as a service that plays the alarm sound and/or vibration when an alarm fires. getWorker
 * hands each request to one static RingerController, created again only after the previous one
 * reports finished. That controller picks the alarm mode from the call state, the ringer mode and
 * the preferences, vibrates, and starts a RingtonePlayerThread. The thread sets the volume and
 * stream, plays for a bounded time, releases the player, restores the volume and ringer mode, and
 * then calls back onFinished. tryStop waits until no ringer is active before it lets the service
 * stop, and onFinished's notifyAll wakes that wait.
 */
package tv.calleza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.util.List;

import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ServiceBase;

/**
 * アラームを鳴らす時に動くサービス
 *
 */
public class AlarmPlayerService extends ServiceBase {

    /**
     * Static, so later instances of this service reuse the running controller rather than creating
     * another.
     */
    private static RingerController currentPlayer = null;

    public AlarmPlayerService() {
    }

    @Override
    protected final ServiceBase.Worker getWorker() {

        // A new controller is created and started only when none exists or the previous one
        // reports finished; otherwise the running one receives the command.
        if (currentPlayer == null || currentPlayer.isFinished()) {
            currentPlayer = new RingerController(this);
            currentPlayer.start();
        }
        return currentPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 on, a service started in the background has to call startForeground
        // promptly, so a minimum-importance channel without sound or badge is created first to
        // carry the notification.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "channel_01_tvvn_ud_service";
            String channelName = "Channel human readable title";
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = channelId;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.update_alarm_message))
                    .build();

            // Notification id 1 is the one the platform shows while the service is in the
            // foreground.
            startForeground(1, notification);
        }
    }

    /**
     * Handles the play and stop actions and owns at most one ringer thread at a time; ringerThread
     * is read and cleared under this object's lock, and that lock's monitor is also what tryStop
     * waits on.
     */
    private static final class RingerController extends ServiceBase.Worker implements RingtonePlayerThread.OnFinishedListener {

        /**
         * Null when nothing is playing; set by handleIntent and cleared by stopRinger or by the
         * finishing thread itself through onFinished.
         */
        private RingtonePlayerThread ringerThread = null;

        public RingerController(final Service context) {
            super(context);
        }

        /**
         * The join runs outside the lock, because a thread that read its callback just before it
         * was cleared may be inside onFinished, which needs this lock.
         */
        private void stopRinger() {
            RingtonePlayerThread oldThread = null;
            synchronized (this) {
                if (ringerThread != null) {
                    // The callback is cleared first so the old thread does not call onFinished;
                    // its volume and ringer mode restore is awaited before a newer ringer starts.
                    ringerThread.setCallback(null);
                    try {
                        ringerThread.stopPlayback();
                    } catch (final Exception ignored) {
                    }
                    oldThread = ringerThread;
                    ringerThread = null;
                }
            }
            if (oldThread != null) {
                try {
                    oldThread.join();
                } catch (final InterruptedException ignored) {
                }
            }
        }

        /**
         * Vibration runs only when the app's own package is found in the installed-application
         * list.
         */
        private void vibrate2() {
            boolean aosServiceAvailable = false;

            final String mPackageName = service.getApplicationContext().getPackageName();
            final List<ApplicationInfo> aInfos = service.getApplicationContext().getPackageManager()
                    .getInstalledApplications(0);
            for (final ApplicationInfo aInfo : aInfos) {
                if (aInfo.packageName.equals(mPackageName)) {
                    aosServiceAvailable = true;
                    break;
                }
            }

            if (aosServiceAvailable) {
                try {

                    final Context tempContext = service.getApplicationContext();
                    final int[] vibpatterns = {R.array.vib_pattern_0, R.array.vib_pattern_1, R.array.vib_pattern_2,
                            R.array.vib_pattern_3};
                    int pattern_num = AppPreferences.getAlarmVibrationPattern(tempContext);
                    // The preference is clamped to the four patterns: -2 becomes index 0 and 7
                    // becomes index 3.
                    if (pattern_num < 0) {
                        pattern_num = 0;
                    }
                    final int vpattern_num = pattern_num >= vibpatterns.length ? vibpatterns.length - 1
                            : pattern_num;

                    // Resource int arrays are widened into long[] because Vibrator.vibrate takes
                    // its timings as long values.
                    final int[] vibpatter_int = tempContext.getResources().getIntArray(vibpatterns[vpattern_num]);
                    final long[] vibpatters= new long[vibpatter_int.length];
                    for(int index = 0;index < vibpatter_int.length;index++){
                        vibpatters[index]=vibpatter_int[index];
                    }
                    final Vibrator vibrator = (Vibrator) tempContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // A repeat index of -1 plays the pattern once without repeating.
                    vibrator.vibrate(vibpatters, -1);
                } catch (final Throwable ignored) {
                }
            }
        }

        /**
         * The field is cleared only when the caller is still the current ringer, so a newer thread
         * started afterwards is not lost; notifyAll wakes tryStop's wait.
         */
        @Override
        public final void onFinished() {
            synchronized (this) {
                if (ringerThread == Thread.currentThread()) {
                    ringerThread = null;
                }
                notifyAll();
            }
        }

        /**
         * PLAY picks the alarm mode and restarts output; STOP only stops the current ringer, and
         * other actions are ignored.
         */
        @Override
        protected final void handleIntent(final Intent intent) {
            final String action = intent.getAction();
            if (AppConstants.PLAY_ALARM_SOUND_ACTION.equals(action)) {
                final Context tempContext = service.getApplicationContext();
                Integer alarmTypeVoiceOnAuto = 0;
                final Context context = service.getApplicationContext();
                final TelephonyManager telPhonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Priority order: an active or ringing call selects the on-call mode, otherwise
                // any non-normal ringer mode selects the silent-mode preference, otherwise the
                // default mode applies.
                final boolean isCallState = (telPhonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
                final AudioManager audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                final boolean isMannerMode = (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);

                if (isCallState) {
                    alarmTypeVoiceOnAuto = AppPreferences.getAlarmModeOnCall(context);
                } else if (isMannerMode) {
                    alarmTypeVoiceOnAuto = AppPreferences
                            .getAlarmModeOnMannerMode(context);
                } else {
                    alarmTypeVoiceOnAuto = AppPreferences
                            .getAlarmModeOnDefault(context);
                }
                boolean alarmTypeVoice = false;
                // Mode 1 gives sound only, 2 vibration only, 3 both; 0 or any other value gives
                // neither.
                switch (alarmTypeVoiceOnAuto) {
                    case 1: // 音声
                    case 3: // 音声&バイブ
                        alarmTypeVoice = true;
                        break;
                    default:
                        alarmTypeVoice = false;
                        break;
                }

                boolean alarmTypeVibration = false;
                switch (alarmTypeVoiceOnAuto) {
                    case 2: // バイブ
                    case 3: // 音声&バイブ
                        alarmTypeVibration = true;
                        break;
                    default:
                        alarmTypeVibration = false;
                        break;
                }
                // With neither output wanted, the current ringer is left untouched and nothing
                // starts.
                if (!alarmTypeVoice && !alarmTypeVibration) {
                    return;
                }
                // Any previous ringer is stopped and fully joined first, so its volume restore
                // finishes before the new thread saves the volume again.
                stopRinger();
                if (alarmTypeVibration) {
                    vibrate2();
                }
                if (alarmTypeVoice) {
                    // The sound URI comes from the preferences, and the callback lets the thread
                    // clear this field when it ends.
                    ringerThread = new RingtonePlayerThread(service,
                            AppPreferences.getAlarmSoundUri(tempContext));
                    ringerThread.setCallback(this);
                    ringerThread.start();
                }
            } else if (AppConstants.STOP_ALARM_SOUND_ACTION.equals(action)) {
                stopRinger();
            }
        }

        /**
         * Loops only while the command queue is empty and returns false as soon as new work
         * arrives, so queued work keeps the service running.
         */
        @Override
        protected final boolean tryStop(final ServiceBase.Command command) {
            boolean result = false;
            while (queue.isEmpty()) {
                // A null command or an active ringer means the service must not stop yet, so it
                // waits and checks again.
                if (command == null || ringerThread != null) {
                    synchronized (this) {
                        if (queue.isEmpty()) {
                            try {
                                // Waits at most 250 ms; onFinished's notifyAll can end the wait
                                // sooner.
                                wait(250L);
                            } catch (final InterruptedException ignored) {
                            }
                        }
                    }
                    continue;
                }
                // stopSelfResult stops the service only when command.startId is its latest start
                // id, so a newer start request keeps it alive and the method returns false.
                if (service.stopSelfResult(command.startId)) {
                    stopped = true;
                    result = true;
                }
                break;
            }
            return result;
        }
    }

    /**
     * Plays one ringtone on its own thread; the MediaPlayer is created in the constructor and
     * released when run ends.
     */
    private static final class RingtonePlayerThread extends Thread implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {
        private final Context context;
        private final String ringtoneUri;
        private final MediaPlayer mediaPlayer;
        private OnFinishedListener callback;
        /**
         * Volatile because stopPlayback and onCompletion set them from other threads while run
         * reads them.
         */
        private volatile boolean stopRequested = false;
        private volatile boolean completed = false;
        /**
         * Values read before playback and written back once it ends.
         */
        private int savedVolume = 0;
        int savedRingerMode = 0;

        public RingtonePlayerThread(final Context context, final String ringtoneUri) {
            this.context = context;
            this.ringtoneUri = ringtoneUri;
            mediaPlayer = new MediaPlayer();
        }

        /**
         * Sets the flag and stops the player, then notifies so that run's timed wait ends at once
         * rather than running out.
         */
        public final void stopPlayback() {
            stopRequested = true;
            try {
                mediaPlayer.stop();
            } catch (final Exception ignored) {
            }
            synchronized (this) {
                notifyAll();
            }
        }

        public final void setCallback(final OnFinishedListener callback) {
            this.callback = callback;
        }

        @Override
        public final void onBufferingUpdate(final MediaPlayer player, final int percent) {

        }

        /**
         * Marks natural completion and wakes run's wait, which then skips the forced stop.
         */
        @Override
        public final void onCompletion(final MediaPlayer player) {
            completed = true;
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Playback happens only when the app's own package appears among the installed
         * applications; without it, run ends with no sound, no volume change and no callback.
         */
        @Override
        public final void run() {
            final String mPackageName = context.getPackageName();
            final List<ApplicationInfo> aInfos = context.getPackageManager()
                    .getInstalledApplications(0);
            boolean aosServiceAvailable = false;
            for (final ApplicationInfo aInfo : aInfos) {
                if (aInfo.packageName.equals(mPackageName)) {
                    aosServiceAvailable = true;
                    break;
                }
            }

            if (aosServiceAvailable) {
                try {
                    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Saved before any change so the notification volume can be restored after
                    // playback.
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    final int alarmTypeVoice = AppPreferences
                            .getAlarmModeOnMannerMode(context);
                    // Values 1 and 3 of the silent-mode preference select the branch that fixes
                    // the notification stream at half volume.
                    final boolean useVibrate = alarmTypeVoice == 1
                            || alarmTypeVoice == 3;
                    savedRingerMode = audioManager.getRingerMode();

                    if (useVibrate) {
                        // Half of the maximum, rounded down by integer division: a maximum of 7
                        // gives 3.
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_NOTIFICATION,
                                audioManager
                                        .getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2,
                                0);
                        mediaPlayer
                                .setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    } else {
                        final int volumeValue = AppPreferences
                                .getAlarmSoundVolume(context);
                        int setAudioStreamType = AudioManager.STREAM_NOTIFICATION;
                        // Volume preference 1 selects the alarm stream, 2 ring, 3 music and 4
                        // system; any other value keeps the notification stream.
                        switch (volumeValue) {
                            case 1:
                                setAudioStreamType = AudioManager.STREAM_ALARM;
                                break;
                            case 2:
                                setAudioStreamType = AudioManager.STREAM_RING;
                                break;
                            case 3:
                                setAudioStreamType = AudioManager.STREAM_MUSIC;
                                break;
                            case 4:
                                setAudioStreamType = AudioManager.STREAM_SYSTEM;
                                break;
                            default:
                                setAudioStreamType = AudioManager.STREAM_NOTIFICATION;
                                break;
                        }

                        mediaPlayer.setAudioStreamType(setAudioStreamType);
                    }
                    try {
                        mediaPlayer
                                .setDataSource(context,
                                        Uri.parse(ringtoneUri));
                        mediaPlayer.prepare();
                    } catch (final Exception ignored) {
                        // When the preferred URI cannot be set or prepared, the default
                        // notification ringtone is tried on the same player.
                        try {
                            mediaPlayer
                                    .setDataSource(
                                            context,
                                            RingtoneManager
                                                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            mediaPlayer.prepare();
                        } catch (final Throwable e) {
                            // Nothing playable: skip playback; the player is released below
                            throw new IllegalStateException(e);
                        }
                    }
                    // The listener is attached before start so that a completion cannot be missed.
                    mediaPlayer.setOnCompletionListener(this);

                    // start runs under the same lock that onCompletion and stopPlayback notify on;
                    // wait releases it while sleeping.
                    synchronized (this) {
                        mediaPlayer.start();

                        while (true) {
                            if (stopRequested || completed) {
                                break;
                            }

                            try {
                                // After one wait of up to 5 s, playback that has not completed is
                                // marked stopped, so a 10 s sound ends after about 5 s.
                                wait(5000);
                            } catch (final InterruptedException ignored) {
                            }
                            if (!completed) {
                                stopRequested = true;
                            }
                        }

                        // Reached only after natural completion; a further wait of up to 1 s
                        // passes before the player is released.
                        if (!stopRequested) {
                            try {
                                wait(1000);
                            } catch (final InterruptedException ignored) {
                            }
                        }
                    }

                } catch (final Exception ignored) {
                } finally {
                    // Always releases the player, including when nothing could be prepared.
                    try {
                        mediaPlayer.release();
                    } catch (final Exception ignored) {
                    }
                }

                // Volume and ringer mode are always restored first; onFinished then runs only
                // while a callback is set, which stopRinger clears.
                try {
                    AudioManager audioManager = (AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE);
                    // Restores the saved notification volume and ringer mode whether playback
                    // succeeded or failed.
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_NOTIFICATION, savedVolume, 0);
                    audioManager.setRingerMode(savedRingerMode);
                } catch (final Exception ignored) {
                }
                if (callback != null) {
                    try {
                        callback.onFinished();
                    } catch (final Exception ignored) {
                    }
                }
            }
        }

        /**
         * Implemented by RingerController, so a finished thread can clear the controller's
         * reference to it and wake a waiting tryStop.
         */
        public interface OnFinishedListener {
            public void onFinished();
        }
    }
}
