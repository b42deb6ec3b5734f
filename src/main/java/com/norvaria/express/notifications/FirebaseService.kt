/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is uploaded to the backend on a
 * service-owned IO coroutine scope, and each incoming message becomes a system notification that
 * opens MainActivity. onMessageReceived picks the title and body, and showNotification checks the
 * notification permission. It then makes sure the channel exists via createChannelIfNeeded and
 * posts the notification under a random id. The scope lives as long as the service and is
 * cancelled in onDestroy.
 */
package com.norvaria.express.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.norvaria.express.MainActivity
import com.norvaria.express.R
import com.norvaria.express.data.dto.FcmTokenUpsertRequest
import com.norvaria.express.data.net.ApiClient
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FirebaseService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope; the cancel in onDestroy
     * also aborts any upload still running.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        private const val TAG = "FCM"
        private const val CHANNEL_ID = "dokon_channel"
        private const val CHANNEL_NAME = "Dokon Notifications"
        private const val CHANNEL_DESC = "Push уведомления Dokon Express"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "onNewToken")

        // Unlike syncFcmTokenIfPossible, this path neither throttles nor records the token in
        // fcm_prefs, so a later sync call still sends the new token once.
        serviceScope.launch {
            try {
                ApiClient.api.upsertMyFcmToken(FcmTokenUpsertRequest(token))
                Log.d(TAG, "FCM token successfully sent to backend")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send FCM token", e)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val dataPayload = message.data
        val notification = message.notification

        Log.d(TAG, "onMessageReceived: data=$dataPayload notif=$notification")

        // The title falls back to the app name. The body prefers the notification payload, then
        // the data key "body", and ends as an empty string when neither exists.
        val title = message.notification?.title ?: "Dokon Express"
        val body = message.notification?.body
            ?: message.data["body"].orEmpty()

        showNotification(title, body)
    }

    private fun showNotification(title: String, body: String) {
        // Android 13+: без POST_NOTIFICATIONS показывать нельзя
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                Log.w(TAG, "POST_NOTIFICATIONS not granted — skip notify")
                return
            }
        }

        createChannelIfNeeded()

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and a tap reuses the existing MainActivity because of CLEAR_TOP and
        // SINGLE_TOP. FLAG_IMMUTABLE stops the receiving side from altering the intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val smallIcon = R.mipmap.ic_launcher

        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // случайный id, чтобы новые уведомления не заменяли предыдущие
        val id = Random.nextInt(1, Int.MAX_VALUE)
        // The id drawn above lies between 1 and Int.MAX_VALUE minus 1, since the upper bound is
        // exclusive.
        NotificationManagerCompat.from(this).notify(id, notif)

        Log.d(TAG, "Notification shown (id=$id)")
    }

    private fun createChannelIfNeeded() {
        val mgr = getSystemService(NotificationManager::class.java)
        // Importance is fixed when a channel is first created, so changing IMPORTANCE_HIGH below
        // does not affect devices where dokon_channel already exists.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CHANNEL_DESC
        }
        mgr.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }
}
