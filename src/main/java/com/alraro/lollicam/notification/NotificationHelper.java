/*
 * Posts and cancels the app's single geofence notification on either a default channel or a
 * high-importance heads-up channel. Both public senders go through notify, which creates the
 * channel on Android O and later, builds the tap intent for MainActivity and posts under
 * NOTIFICATION_ID, so dismiss cancels whichever one was shown last.
 */
package com.alraro.lollicam.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;

/**
 * The geofence notification: the geofence's message under the app's name. Tapping it opens the
 * camera screen with the geofence id in the extra "KeyDisplayGeofence". There is one such
 * notification at a time; a new one replaces it.
 */
public class NotificationHelper {
    /**
     * Both variants share this id, so a heads-up notification replaces a plain one and the other
     * way round.
     */
    private static final int NOTIFICATION_ID = 1000;
    private static final String CHANNEL_GEOFENCE = "geofence";
    private static final String CHANNEL_GEOFENCE_HEADS_UP = "geofence_heads_up";

    private NotificationHelper() {
    }

    public static void sendNotification(Context context, String geofenceId, String message) {
        notify(context, geofenceId, message, false);
    }

    /** The same notification, shown over the current screen (high priority, sound and vibration). */
    public static void sendHeadsUpNotification(Context context, String geofenceId, String message) {
        notify(context, geofenceId, message, true);
    }

    public static void dismiss(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    private static void notify(Context context, String geofenceId, String message, boolean headsUp) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = headsUp ? CHANNEL_GEOFENCE_HEADS_UP : CHANNEL_GEOFENCE;
        // Channels exist only from Android O; creating a channel whose id already exists does not
        // change its importance, so this can run on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channel,
                    context.getString(headsUp ? R.string.notification_channel_geofence_heads_up : R.string.notification_channel_geofence),
                    headsUp ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("KeyDisplayGeofence", geofenceId);
        // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already on top of the stack, which gets
        // the extra through onNewIntent instead of a new screen being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, and each post
        // overwrites its extra with the newest geofence id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (headsUp) {
            // Before O the channel importance has no effect, so high priority and the default
            // sound, vibration and lights give the heads-up behaviour there.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
