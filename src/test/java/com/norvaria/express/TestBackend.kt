package com.norvaria.express

import android.content.Context
import com.norvaria.express.data.dto.OtpRequest
import com.norvaria.express.data.dto.OtpVerifyRequest
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.store.FavoritesState
import com.norvaria.express.data.store.TokenStore
import java.time.Clock
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import stubs.backend.BackendServer

/**
 * The backend stand-in, started once per test sandbox on a free local port, with its clock fixed
 * at noon in the shop's time zone (inside the working hours); AppConfig's setting points the app
 * at it. Touch [server] before the app starts.
 */
object TestBackend {
    private val zone: ZoneId = ZoneId.of("Asia/Tashkent")

    val server: BackendServer by lazy {
        BackendServer.start().also {
            it.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 16, 12, 0, 0, 0, zone).toInstant(), zone)
            System.setProperty("norvaria.baseUrl", it.baseUrl)
        }
    }

    /** Moves the stand-in's fixed clock on by [seconds]. */
    fun advance(seconds: Long) {
        server.clock = Clock.fixed(server.clock.instant().plusSeconds(seconds), zone)
    }

    /** Moves the stand-in's fixed clock on to the next [hour]:00, so codes already sent stay behind it. */
    fun atHour(hour: Int) {
        val now = server.clock.instant().atZone(zone)
        val next = now.withHour(hour).withMinute(0).withSecond(0).let { if (it.isAfter(now)) it else it.plusDays(1) }
        server.clock = Clock.fixed(next.toInstant(), zone)
    }

    /** The last code the Telegram-bot stand-in delivered to [phone] ("+998…"). */
    fun lastCode(phone: String): String =
        server.logLines().last { it.startsWith("OTP for $phone:") }.substringAfterLast(' ')

    /** Signs [phone] in through the app's own API and keeps the session as the sign-in screen does. */
    fun signIn(context: Context, phone: String) = runBlocking {
        server
        ApiClient.init(context)
        advance(61)
        val digits = phone.filter(Char::isDigit)
        ApiClient.api.requestOtp(OtpRequest(phoneNumber = digits))
        TokenStore(context).saveAuth(ApiClient.api.verifyOtp(OtpVerifyRequest(phoneNumber = digits, code = lastCode(phone))))
    }

    /** Forgets any session a previous test left in the stores. */
    fun signOut(context: Context) = runBlocking {
        TokenStore(context).clear()
        FavoritesState.clear()
    }
}
