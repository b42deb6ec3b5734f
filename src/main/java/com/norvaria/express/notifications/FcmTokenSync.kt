/*
 * Pushes the device's current Firebase Messaging token to the backend, at most once a minute for
 * an unchanged token. syncFcmTokenIfPossible fetches the token through awaitCompat, which turns
 * the Task into a nullable suspend result. It compares that token with the token and
 * elapsed-realtime stamp kept in fcm_prefs, and writes both back only after the upload succeeds.
 */
package com.norvaria.express.notifications

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.norvaria.express.data.dto.FcmTokenUpsertRequest
import com.norvaria.express.data.net.ApiClient
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private const val TAG = "FCM_TOKEN_SYNC"

private const val PREFS_FCM = "fcm_prefs"
private const val KEY_LAST_SENT_TOKEN = "last_sent_fcm_token"
private const val KEY_LAST_SENT_AT_ELAPSED = "last_sent_fcm_at_elapsed"
/**
 * Throttle window: with lastAt 10_000 and now 50_000 the gap is 40_000, under 60_000, so an
 * unchanged token is skipped.
 */
private const val MIN_RESEND_INTERVAL_MS = 60_000L

suspend fun syncFcmTokenIfPossible(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_FCM, Context.MODE_PRIVATE)

    // 1) берём токен; при ошибке или отмене получаем null
    val token = withContext(Dispatchers.IO) {
        FirebaseMessaging.getInstance().token
            .addOnFailureListener { e ->
                Log.e(TAG, "get token failed", e)
            }
            .awaitCompat()
    } ?: return

    val lastToken = prefs.getString(KEY_LAST_SENT_TOKEN, null)
    // Before the first successful send these read as null and 0; a fetched token never equals
    // null, so the first call always uploads.
    val lastAt = prefs.getLong(KEY_LAST_SENT_AT_ELAPSED, 0L)
    val now = SystemClock.elapsedRealtime()

    // 2) если токен тот же и недавно отправляли — не долбим сервер
    if (token == lastToken && (now - lastAt) < MIN_RESEND_INTERVAL_MS) {
        Log.d(TAG, "skip: same token and recently sent")
        return
    }

    // Preferences are written only after upsertMyFcmToken returns, so a thrown exception leaves
    // the old token and time in place and the next call tries again.
    try {
        ApiClient.api.upsertMyFcmToken(FcmTokenUpsertRequest(token = token, deviceType = "android"))
        prefs.edit()
            .putString(KEY_LAST_SENT_TOKEN, token)
            .putLong(KEY_LAST_SENT_AT_ELAPSED, now)
            .apply()
        Log.d(TAG, "FCM token synced to backend OK")
    } catch (e: Exception) {
        Log.e(TAG, "FCM token sync failed", e)
    }
}

/**
 * Resumes with the Task's result on success and with null on failure or cancellation; the isActive
 * check stops a second resume once the coroutine is cancelled or already resumed.
 */
private suspend fun <T> Task<T>.awaitCompat(): T? = withContext(Dispatchers.IO) {
    suspendCancellableCoroutine { cont ->
        this@awaitCompat.addOnSuccessListener { if (cont.isActive) cont.resume(it) }
        this@awaitCompat.addOnFailureListener { if (cont.isActive) cont.resume(null) }
        this@awaitCompat.addOnCanceledListener { if (cont.isActive) cont.resume(null) }
    }
}
