/*
 * Sets up the app's single activity. On creation it initialises the API client, the map library
 * and Firebase, and asks for notification permission on Android 13 and later. It then fetches the
 * push token and hands it to trySendFcmTokenToBackend. That method compares the token with the
 * last one stored in private preferences and skips the upload if the same token went out within
 * the last minute. Otherwise it posts the token on ioScope and records it only after success.
 * ioScope is cancelled in onDestroy.
 */
package com.norvaria.express

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norvaria.express.data.dto.FcmTokenUpsertRequest
import com.norvaria.express.data.net.ApiClient
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.yandex.mapkit.MapKitFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later launches, and the
     * IO dispatcher keeps network work off the main thread.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG_FCM, "MainActivity started")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Runs before the token fetch is started, because the upload below calls ApiClient.api.
        ApiClient.init(applicationContext)

        MapKitFactory.setApiKey(BuildConfig.YANDEX_MAPKIT_KEY)
        MapKitFactory.initialize(this)

        // Android 13+ notifications permission
        ensureNotificationPermission()

        // Init Firebase + get token
        val app = FirebaseApp.initializeApp(this)
        Log.d(TAG_FCM, "Firebase initialized: ${app != null}")

        FirebaseMessaging.getInstance()
            .token
            .addOnSuccessListener { token ->
                Log.d(TAG_FCM, "token received")
                trySendFcmTokenToBackend(token)
            }
            .addOnFailureListener { e ->
                Log.e(TAG_FCM, "failed to get token", e)
            }

        // AppRoot inside the app theme, with the dark/light curtain and system-bar colours.
        setContent(content = ComposableSingletonsMainActivity.lambda_1)
    }

    private fun ensureNotificationPermission() {
        // Below API 33 there is no runtime grant for notifications, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val granted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED

        if (!granted) {
            // The request is asynchronous, so onCreate carries on to the token fetch without
            // waiting for the user's answer.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_NOTIF
            )
            Log.d(TAG_FCM, "Requesting POST_NOTIFICATIONS permission")
        } else {
            Log.d(TAG_FCM, "POST_NOTIFICATIONS already granted")
        }
    }

    /**
     * Send FCM token to backend if:
     * - token changed OR
     * - not sent recently (throttle)
     */
    private fun trySendFcmTokenToBackend(token: String) {
        val prefs = getSharedPreferences(PREFS_FCM, Context.MODE_PRIVATE)

        val lastToken = prefs.getString(KEY_LAST_SENT_TOKEN, null)
        val lastAt = prefs.getLong(KEY_LAST_SENT_AT_ELAPSED, 0L)

        val now = SystemClock.elapsedRealtime()
        // Example: the same token saved at 100_000 ms with now at 130_000 gives a gap of 30_000,
        // which is under 60_000, so it is skipped. At 170_000 the gap is 70_000, so it is resent.
        // A different token is always sent.
        val recentlySent = (token == lastToken) && (now - lastAt < MIN_RESEND_INTERVAL_MS)

        if (recentlySent) {
            Log.d(TAG_FCM, "skip send: same token and recently sent")
            return
        }

        // Send async (do not block UI)
        ioScope.launch {
            try {
                ApiClient.api.upsertMyFcmToken(
                    FcmTokenUpsertRequest(
                        token = token,
                        deviceType = "android"
                    )
                )

                // Stored only after the call returns without throwing, so a failed upload leaves
                // the old record and the next callback tries again. The stored time is the one
                // taken before launch.
                prefs.edit()
                    .putString(KEY_LAST_SENT_TOKEN, token)
                    .putLong(KEY_LAST_SENT_AT_ELAPSED, now)
                    .apply()

                Log.d(TAG_FCM, "FCM token sent to backend OK")
            } catch (e: Exception) {
                // Any exception, network or server, is logged and swallowed, and the preferences
                // stay unchanged.
                Log.e(TAG_FCM, "Failed to send FCM token to backend", e)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        MapKitFactory.getInstance().onStart()
    }

    override fun onStop() {
        // The map is stopped before the activity's own stop, mirroring the order in onStart.
        MapKitFactory.getInstance().onStop()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any upload still in flight. That token is not recorded, so it is sent again on a
        // later launch.
        ioScope.cancel()
    }

    companion object {
        private const val TAG_FCM = "FCM_TOKEN"

        private const val REQ_NOTIF = 1001

        private const val PREFS_FCM = "fcm_prefs"
        private const val KEY_LAST_SENT_TOKEN = "last_sent_fcm_token"
        private const val KEY_LAST_SENT_AT_ELAPSED = "last_sent_fcm_at_elapsed"

        // 1 minute
        private const val MIN_RESEND_INTERVAL_MS = 60_000L
    }
}
