/*
 * Shows the notification part of incoming Firebase Cloud Messaging messages in the tray, stores
 * refreshed tokens, and keeps the device subscribed to exactly one language topic. An incoming
 * message goes from onMessageReceived into showPushNotification, which calls ensureChannel first
 * so that the single "general" channel exists before anything is posted. A new token is written to
 * the "push" preferences, and its "fcm_sent" flag is reset to false. The helpers live on the
 * companion, so they can be called without a service instance.
 */
package com.solvovel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM-қызметі:
 *  • [onMessageReceived] — tray-нотификация көрсету;
 *  • [onNewToken] — токен жаңарғанда SharedPreferences-қа жазу;
 *  • [subscribeTopics] — FCM topic `all_<lang>`-қа жазылу, ал басқаларынан
 *    шығу.
 */
class PushService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL = "general"

        /**
         * Тек `all_<lang>` topic-ына жазылады (`kz`/`ru`/`en`, белгісіз тіл
         * үшін `kz`), қалған тіл topic-тарынан шығарылады.
         */
        fun subscribeTopics(lang: String) {
            // An unknown language falls back to kz. For example, "de" subscribes to all_kz and
            // unsubscribes from all_ru and all_en.
            val safe = if (lang in listOf("kz", "ru", "en")) lang else "kz"
            try {
                // Any throwable from Firebase is swallowed by the empty catch, so callers never
                // learn that a subscription failed.
                val fcm = FirebaseMessaging.getInstance()
                // Ескі `all` topic-ынан да шығамыз.
                fcm.unsubscribeFromTopic("all")
                for (old in listOf("kz", "ru", "en")) {
                    if (old != safe) fcm.unsubscribeFromTopic("all_$old")
                }
                fcm.subscribeToTopic("all_$safe")
            } catch (_: Throwable) { }
        }

        fun ensureChannel(context: Context) {
            // Notification channels exist only from API 26. On older versions the builder's
            // priority is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            try {
                // Every channel except "general" is deleted on each call. If listing or deleting
                // fails, the error is ignored so that creation below still runs.
                val existing = mgr.notificationChannels
                for (ch in existing) {
                    if (ch.id != CHANNEL) mgr.deleteNotificationChannel(ch.id)
                }
            } catch (_: Throwable) { }

            // The channel is created only when it is absent, so an existing channel keeps the
            // settings the user may have changed.
            if (mgr.getNotificationChannel(CHANNEL) == null) {
                val ch = NotificationChannel(
                    CHANNEL,
                    "SolvoVel",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Хабарламалар мен жаңалықтар"
                    setShowBadge(true)
                    enableVibration(true)
                    enableLights(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                mgr.createNotificationChannel(ch)
            }
        }

        /** Нотификацияны `general` арнасы арқылы көрсетеді. */
        fun showPushNotification(context: Context, title: String, body: String) {
            // On API 26 and later, a notification posted to a missing channel is not shown, so the
            // channel is ensured before building.
            ensureChannel(context)
            val intent = Intent(context, MainActivity::class.java).apply {
                // SINGLE_TOP reuses a MainActivity that is already on top instead of stacking a
                // second copy.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // Request code 0 means all notifications share one PendingIntent. FLAG_IMMUTABLE is
            // required on API 31 and later.
            val pending = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notif = NotificationCompat
                .Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(0xFF055AC7.toInt())
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            try {
                // The ID is the time in milliseconds mod 100000, which gives 0 to 99999. For
                // example, 1700000012345 gives 12345. Notifications posted close together
                // therefore rarely replace each other, but the IDs repeat every 100 seconds.
                NotificationManagerCompat.from(context)
                    .notify((System.currentTimeMillis() % 100000).toInt(), notif)
            } catch (_: Throwable) { }
        }
    }

    override fun onNewToken(token: String) {
        getSharedPreferences("push", MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .putBoolean("fcm_sent", false)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-only messages, which carry no notification payload, are ignored.
        val n = message.notification ?: return
        // A missing title falls back to the app name, and a missing body falls back to an empty
        // string.
        val title = n.title ?: "SolvoVel"
        val body = n.body ?: ""
        showPushNotification(this, title, body)
    }
}
