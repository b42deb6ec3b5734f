/*
 * Checks three session and push paths. When the server rejects the stored token, the user is
 * signed out and favourites are cleared. A new FCM token reaches the backend, and a push message
 * becomes a notification only once permission is granted. AuthInterceptor attaches the stored
 * bearer unless the request brings its own, and reports a 401 as a logout event. The tests share
 * the process-wide TokenStore, ApiClient, AuthState and FavoritesState, so the first and last
 * tests clear the store before using it.
 */
package com.norvaria.express.account

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.norvaria.express.MainActivity
import com.norvaria.express.TestBackend
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.net.AuthInterceptor
import com.norvaria.express.data.store.AuthState
import com.norvaria.express.data.store.FavoritesState
import com.norvaria.express.data.store.TokenStore
import com.norvaria.express.notifications.FirebaseService
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionPushTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Blocks for the first value of the token flow; the first test takes an empty string as signed
     * out.
     */
    private fun storedToken() = runBlocking { TokenStore(app).tokenFlow().first() }

    @Test
    fun anUnauthorizedAnswerSignsTheUserOut() {
        // Touching server starts the in-process backend and points the app at it before anything
        // connects.
        TestBackend.server
        TestBackend.signOut(app)
        TestBackend.signIn(app, "+998971112233")
        // Favourite 5 is added on the server directly, so its later presence in FavoritesState
        // shows the app loaded favourites with this session.
        runBlocking { ApiClient.api.addFavorite(5) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The conditions idle the main looper, where the app's view models go on.
            val mainLooper = shadowOf(Looper.getMainLooper())
            rule.waitUntil(15_000) { mainLooper.idle(); FavoritesState.isFavorite(5) }
            // A session the server does not know, as when it has forgotten ours: the next authorized request gets 401.
            runBlocking { TokenStore(app).setToken("forgotten.session.token") }
            // Both the stored token and the favourite ids must become empty, so the 401 handling
            // is seen clearing each store.
            rule.waitUntil(15_000) { mainLooper.idle(); storedToken().isEmpty() && FavoritesState.idsFlow.value.isEmpty() }
            // The profile is the guest's again.
            rule.onNodeWithText("Profil").performClick()
            rule.waitUntil(15_000) { mainLooper.idle(); rule.onAllNodesWithText("Kirish").fetchSemanticsNodes().isNotEmpty() }
            // The guest name shows and the phone line is gone, so the profile no longer renders
            // the old account.
            rule.onNodeWithText("Mehmon").assertExists()
            rule.onNodeWithText("Telefon raqam", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun newPushTokenIsSentAndAMessageShowsANotificationOpeningTheApp() {
        TestBackend.server
        ApiClient.init(app)
        // Counts backend log lines recording a stored FCM token; comparing with the count taken
        // before keeps earlier tests out of the result.
        fun stored() = TestBackend.server.logLines().count { it.startsWith("FCM token stored") }
        val before = stored()
        val service = Robolectric.setupService(FirebaseService::class.java)
        service.onNewToken("refreshed-token")
        // The upload is seen through the backend log, waiting up to ten seconds for exactly one
        // more line.
        rule.waitUntil(10_000) { stored() == before + 1 }

        // Only a data entry named body is set; the title checked below comes from the app, not
        // from the message.
        val message = RemoteMessage.Builder("shop@fcm.googleapis.com").addData("body", "Buyurtmangiz yo‘lda").build()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Nothing is shown without the notification permission.
        service.onMessageReceived(message)
        assertTrue(notifications.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(message)
        // single() requires exactly one notification after both calls, so the call made without
        // permission left nothing behind.
        val shown = notifications.allNotifications.single()
        assertEquals("Dokon Express", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Buyurtmangiz yo‘lda", shown.extras.getString(Notification.EXTRA_TEXT))
        // The content intent must name MainActivity, so tapping the notification opens the app.
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun authInterceptorAddsStoredBearerKeepsOwnHeaderAndReports401() = runBlocking {
        val store = TokenStore(app)
        var code = 200
        val sent = mutableListOf<String?>()
        // The second interceptor ends the chain with an empty response carrying the current code,
        // and records the Authorization header AuthInterceptor passed on; no network is used.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(store))
            .addInterceptor { chain ->
                sent += chain.request().header("Authorization")
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                    .body("".toResponseBody()).build()
            }
            .build()
        fun call(ownHeader: String? = null) = client.newCall(
            Request.Builder().url("http://127.0.0.1/x").apply { ownHeader?.let { header("Authorization", it) } }.build(),
        ).execute().close()
        val logouts = mutableListOf<Unit>()
        // UNDISPATCHED starts collecting at once on runBlocking's thread, so the subscription
        // exists before the first call can emit.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { AuthState.logoutEvents.collect { logouts += it } }

        store.clear()
        call()
        store.setToken("stored.jwt.token")
        call()
        call("Bearer own.jwt.token")
        // yield lets the collector run on runBlocking's single thread before the assertions read
        // its list.
        yield()
        // With no token no header is sent, the stored token becomes Bearer stored.jwt.token, and a
        // request's own header is left as it is.
        assertEquals(listOf(null, "Bearer stored.jwt.token", "Bearer own.jwt.token"), sent)
        assertTrue(logouts.isEmpty())

        code = 401
        call()
        yield()
        assertEquals(1, logouts.size)
        // runBlocking waits for its children, so the collector is cancelled first; clearing the
        // store keeps this token from later tests.
        collector.cancel()
        store.clear()
    }
}
