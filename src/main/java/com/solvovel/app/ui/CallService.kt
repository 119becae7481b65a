package com.solvovel.app.ui

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.solvovel.app.PushService
import com.solvovel.app.R

/**
 * Keeps the process and the microphone alive while a call runs in the background. CallManager
 * starts it when a call begins and stops it when the call ends.
 */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushService.ensureChannel(this)
        val notification = NotificationCompat.Builder(this, PushService.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("📞")
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        return START_NOT_STICKY
    }
}
