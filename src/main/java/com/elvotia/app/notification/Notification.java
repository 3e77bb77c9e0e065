/*
 * Posts a low-importance "sync complete" notification through one process-wide instance. init must
 * run first: it stores the Context, gets the NotificationManagerCompat and, on Android O and
 * later, creates the sync channel once. Until init runs, notifySyncSuccess does nothing because
 * createBuilderSync returns null. Each success notification is posted under the same fixed id, so
 * a later one replaces the earlier one.
 */
package com.elvotia.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.syrivo.document.scanner.R;

public class Notification {

    private static final String SYNC_TO_CLOUD_CHANNEL_ID = "SYNC_TO_CLOUD";
    /**
     * Double-checked lazy singleton; volatile lets other threads see the instance only after it is
     * fully built.
     */
    private static volatile Notification sharedInstance;
    private static final int SYNC_SUCCESS_ID = 1;
    private NotificationManagerCompat notificationManager;
    private Context context;

    public static Notification sharedInstance() {
        if(sharedInstance == null) {
            synchronized (Notification.class) {
                if(sharedInstance == null) {
                    sharedInstance = new Notification();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Calling this again replaces the stored context and manager and re-runs the channel check.
     */
    public void init(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
        initChannel();
    }

    private void initChannel() {
        if(notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is looked up by id first, so repeated init calls leave an existing
            // channel as it is.
            if (notificationManager.getNotificationChannel(SYNC_TO_CLOUD_CHANNEL_ID) == null) {
                // On Android O and later the channel's low importance decides how the notification
                // is shown; the builder priority only matters on older versions.
                NotificationChannel channel = new NotificationChannel(SYNC_TO_CLOUD_CHANNEL_ID, context.getString(R.string.menu_sync_drive), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(context.getString(R.string.label_autosync_title));
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private NotificationCompat.Builder createBuilderSync() {
        // Null here means init was never called, and callers must skip posting.
        if(context==null) return null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SYNC_TO_CLOUD_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVibrate(new long[]{0L});
        return builder;
    }

    public void notifySyncSuccess() {
        NotificationCompat.Builder builder = createBuilderSync();
        if(builder!=null) {
            String title, syncCompleteText;

            syncCompleteText = context.getString(R.string.label_sync_complete);
            // Lollipop and later get the sync-named title and the baseline icon; older versions
            // use the app-name string from the org.opencv resources and the other icon.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                title = context.getString(R.string.menu_sync_drive);
                builder.setSmallIcon(R.drawable.baseline_sync_24)
                        .setContentTitle(title)
                        .setContentText(syncCompleteText);
            } else {
                title = context.getString(org.opencv.R.string.app_name);
                builder.setSmallIcon(R.drawable.ic_sync_24)
                        .setContentTitle(title)
                        .setContentText(syncCompleteText);
            }

            // Auto-cancel with ongoing off lets the user dismiss the notification.
            builder.setAutoCancel(true)
                    .setOngoing(false)
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            // The fixed id 1 makes each new success replace the previous notification instead of
            // stacking a new one.
            notificationManager.notify(SYNC_SUCCESS_ID, builder.build());
        }
    }

}
