package com.norvaria.express.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norvaria.express.data.dto.OtpRequest
import com.norvaria.express.data.dto.OtpRequestResponse
import com.norvaria.express.data.dto.OtpVerifyRequest
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.store.TokenStore
import com.norvaria.express.notifications.syncFcmTokenIfPossible
import retrofit2.HttpException

// This file shows part 2 of 5 of the LoginScreen top-level functions. This part holds
// phone normalisation and checks, the OTP countdown helpers, error text selection,
// and OTP verification with login.

private fun normalizePhone(raw: String): String = raw.filter { it.isDigit() }

/**
 * Expects digits only: "+998 90 123 45 67" normalises to "998901234567", which is 12 digits
 * starting with 998.
 */
private fun isUzPhoneValid(digits: String): Boolean = digits.length == 12 && digits.startsWith("998")

private fun formatMmSs(totalSeconds: Int): String {
    // Negative values show as "00:00". For example, 125 gives "02:05".
    val s = totalSeconds.coerceAtLeast(0)
    val mm = s / 60
    val ss = s % 60
    return "%02d:%02d".format(mm, ss)
}

private fun openTelegramBot(botUsername: String, botStartParam: String, ctx: Context) {
    val tgUri = Uri.parse("tg://resolve?domain=$botUsername&start=$botStartParam")
    val webUri = Uri.parse("https://t.me/$botUsername?start=$botStartParam")

    try {
        // The tg: scheme is tried first, and the https link is used when no app handles it or the
        // launch throws.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, tgUri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    } catch (e: ActivityNotFoundException) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, webUri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    } catch (e: Throwable) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, webUri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }
}

private fun isJwtLike(token: String): Boolean {
    val t = token.trim()
    if (t.isBlank()) return false
    return t.count { it == '.' } == 2
}

private fun goBackToPhone(
    step: MutableState<Int>,
    code: MutableState<String>,
    error: MutableState<String?>,
    otpSecondsLeft: MutableState<Int>,
    timerKey: MutableIntState
) {
    step.value = 1
    code.value = ""
    error.value = null
    otpSecondsLeft.value = 0
    // The increment always changes timerKey, even when seconds left is already 0.
    timerKey.intValue = timerKey.intValue + 1
}

private fun prettyAuthError(t: Throwable, context: String): String {
    if (t is HttpException) {
        // Reading the error body is wrapped so a failure while logging cannot replace the original
        // error.
        val raw = runCatching { t.response()?.errorBody()?.string() }.getOrNull()
        Log.e("LoginScreen", "$context http=${t.code()} body=$raw", t)
    } else {
        Log.e("LoginScreen", "$context ${t.javaClass.simpleName}: ${t.message}", t)
    }
    return when (t) {
        is HttpException -> when (t.code()) {
            401 -> "Kod noto'g'ri yoki muddati tugagan. Qayta urinib ko'ring."
            429 -> "Juda ko‘p urinish. Iltimos biroz kuting va qayta urinib ko‘ring."
            in 500..599 -> "Serverda xatolik. Keyinroq urinib ko‘ring."
            else -> "Xatolik yuz berdi. Qayta urinib ko‘ring."
        }
        else -> "Internet yoki tarmoqda muammo. Qayta urinib ko‘ring."
    }
}

private fun startTimer60(otpSecondsLeft: MutableState<Int>, timerKey: MutableIntState) {
    otpSecondsLeft.value = 60
    timerKey.intValue = timerKey.intValue + 1
}

private suspend fun requestOtpSafe(normalized: String): OtpRequestResponse {
    return ApiClient.api.requestOtp(OtpRequest(phoneE164 = normalized))
}

private suspend fun verifyOtpAndLogin(
    store: TokenStore,
    context: Context,
    onLoggedIn: (String) -> Unit,
    phone: MutableState<String>,
    error: MutableState<String?>,
    code: MutableState<String>,
    acceptedPolicy: MutableState<Boolean>
) {
    val normalized = normalizePhone(phone.value.trim())
    if (!isUzPhoneValid(normalized)) {
        error.value = "Telefon raqam noto'g'ri. Masalan: +998012345678"
        return
    }
    // Only the length is checked, so non-digit characters pass.
    if (code.value.length < 4) {
        error.value = "Kod noto'g'ri (kamida 4 ta raqam)."
        return
    }
    if (!acceptedPolicy.value) {
        error.value = "Davom etish uchun foydalanish shartlarini qabul qiling."
        return
    }
    // Exceptions from verifyOtp are not caught here and reach the caller.
    val resp = ApiClient.api.verifyOtp(
        OtpVerifyRequest(phoneE164 = normalized, code = code.value)
    )
    val t = resp.token.trim()
    // The token must be non-blank with exactly two dots, such as "a.b.c". Otherwise nothing is
    // saved and onLoggedIn is never called.
    if (!isJwtLike(t)) error.value = "Kirish muvaffaqiyatsiz. Qayta urinib ko‘ring."
    else {
        // Auth is saved before the FCM sync and the callback, and any sync failure is swallowed,
        // so a login is never blocked by FCM.
        store.saveAuth(resp)
        try {
            context.syncFcmTokenIfPossible()
        } catch (e: Throwable) {
            // FCM sync errors are ignored
        }
        onLoggedIn(t)
    }
}
