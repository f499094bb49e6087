package com.obterex.sdk.caffeine.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.helpshift.ObterexHelpshift;

/**
 * Receives the pushes GCM delivers. Helpshift's own pushes go to Helpshift; any other is shown as a
 * notification that opens the game, and the game's push listener hears of it.
 */
public class ObterexGcmListenerService extends GcmListenerService {

    /** The extra of the launch intent that carries the message of the tapped notification. */
    private static final String EXTRA_PUSH_MESSAGE = "obterex_push_message";

    /** Each push gets its own notification and its own tap intent. */
    private static int notificationId = (int) System.currentTimeMillis();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if ("helpshift".equals(data.getString("origin"))) {
            ObterexHelpshift.getInstance().handlePush(this, data);
            return;
        }
        String message = data.getString("message");
        int id = notificationId++;
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName())
                .putExtra(EXTRA_PUSH_MESSAGE, message);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, launchIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(message)
                .setSmallIcon(getResources().getIdentifier("android_notify_msg", "drawable", getPackageName()))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        if (ObterexSdk.notificationListener != null) {
            ObterexSdk.notificationListener.onReceivePushNotification(from, ObterexSdk.isForeground(), message);
        }
    }

    /**
     * Tells the game's push listener of the notification that opened the game with this intent.
     * The message is taken out of the intent, so a later start of the same activity tells nothing.
     */
    public static void onGameOpened(Intent intent) {
        String message = intent.getStringExtra(EXTRA_PUSH_MESSAGE);
        if (message != null && ObterexSdk.notificationListener != null) {
            intent.removeExtra(EXTRA_PUSH_MESSAGE);
            ObterexSdk.notificationListener.onPushNotificationClickBack(message);
        }
    }
}
