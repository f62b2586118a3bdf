/*
 * Runs as a sticky service that keeps two RecursiveMediaObserver trees watching media folders
 * under external storage. On API 26+ onCreate puts it in the foreground with a silent,
 * minimum-priority notification. Every onStartCommand stops any existing observers and builds
 * fresh ones, so repeated starts rescan the directory trees instead of stacking watchers.
 * onDestroy stops both observers. Removing the app's task schedules a one-shot alarm that starts
 * the service again.
 */
package com.ralleto.BackgroundService;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.MainActivity;

public class NewfileReciever extends Service {

    /**
     * Assigned only on API 26+ in onCreate, which is also the only caller of buildNotification
     * that relies on it.
     */
    private NotificationManager notificationManager;
    RecursiveMediaObserver mediaObserver, businessObserver;

    @SuppressLint("WrongConstant")
    private Notification buildNotification() {

        String channelId = "foreground_channel_id";
        // The channel is created once and reused afterwards; importance NONE and secret lockscreen
        // visibility keep the ongoing notification as unobtrusive as the system allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                CharSequence name = getString(R.string.text_value_radio_notification);
                channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_NONE);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
            }
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Tapping the notification opens MainActivity in a new task that replaces any existing
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, channelId);

        }
        else {
            builder = new NotificationCompat.Builder(this);

        }
        builder.setContentTitle("WhatsChat")
                .setContentText("WhatsChat service is running")
                .setSmallIcon(R.drawable.svg_logo)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setLocalOnly(true)
                .setContentIntent(pendingIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        return builder.build();

    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Foreground notification ids must be non-zero; the same id would update this
            // notification.
            startForeground(99988303, buildNotification());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mediaObserver != null)
        mediaObserver.stopWatching();
        if(businessObserver != null)
        businessObserver.stopWatching();



    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);


        // Stopping the old observers first makes each start replace the watch set rather than add
        // to it.
        if(mediaObserver != null)
        mediaObserver.stopWatching();
        if(businessObserver != null)
        businessObserver.stopWatching();


        // Both trees are walked when startWatching runs, so folders created later are only watched
        // after the next start command.
        mediaObserver = new RecursiveMediaObserver(Environment.getExternalStorageDirectory() +
                "/WhatsApp/Media/", NewfileReciever.this );

        businessObserver = new RecursiveMediaObserver(Environment.getExternalStorageDirectory() +
                "/WhatsApp Business/Media/", NewfileReciever.this);



        mediaObserver.startWatching();
        businessObserver.startWatching();


        // Sticky restart may redeliver a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Request code 1 with FLAG_ONE_SHOT gives a pending intent that can fire once; the wakeup
        // alarm type fires even if the device is asleep.
        Intent restartServiceIntent = new Intent(getApplicationContext(), NewfileReciever.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Restart the service 5 seconds after the task is removed
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);

    }


}
