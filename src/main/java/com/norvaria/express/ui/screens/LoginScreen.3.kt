package com.norvaria.express.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.norvaria.express.data.store.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun submitPhone(
  keyboard: SoftwareKeyboardController?,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  resendLoading: MutableState<Boolean>,
  error: MutableState<String?>,
  phone: MutableState<String>,
  acceptedPolicy: MutableState<Boolean>,
  needTelegram: MutableState<Boolean>,
  showNeedTelegramDialog: MutableState<Boolean>,
  step: MutableState<Int>,
  code: MutableState<String>,
  otpSecondsLeft: MutableState<Int>,
  timerKey: MutableIntState
) {
  // Both flags are checked so a phone submit never overlaps a running verify or resend request.
  if (readLoading(loading) || readResendLoading(resendLoading)) return
  keyboard?.hide()
  writeError(error, null)

  val normalized = normalizePhone(readPhone(phone).trim())
  if (!isUzPhoneValid(normalized)) {
    writeError(error, "Telefon raqam noto'g'ri. Masalan: +998012345678")
    return
  }
  if (!readAcceptedPolicy(acceptedPolicy)) {
    writeError(error, "Davom etish uchun foydalanish shartlarini qabul qiling.")
    return
  }

  // Loading is set only after validation passes, so a rejected number never leaves the button
  // disabled.
  writeLoading(loading, true)
  scope.launch {
    try {
      val resp = requestOtpSafe(normalized)
      // needTelegram is checked before sent, so the Telegram dialog wins even if the response also
      // reports sent.
      if (resp.needTelegram) {
        writeNeedTelegram(needTelegram, true)
        writeShowNeedTelegramDialog(showNeedTelegramDialog, true)
        return@launch
      }
      if (!resp.sent) {
        writeNeedTelegram(needTelegram, false)
        // A null retry delay counts as 0 and falls back to the generic message.
        val wait = resp.retryAfterSeconds ?: 0
        writeError(
          error,
          if (wait > 0) "Iltimos $wait soniya kuting va qayta urinib ko'ring."
          else "Hozircha kod yuborilmadi. Birozdan so'ng qayta urinib ko'ring."
        )
        return@launch
      }
      writeNeedTelegram(needTelegram, false)
      // Moving to step 2 clears any old code and restarts the 60-second countdown, which also
      // gates resend.
      writeStep(step, 2)
      writeCode(code, "")
      startTimer60(otpSecondsLeft, timerKey)
    } catch (t: Throwable) {
      writeError(error, prettyAuthError(t, "requestOtp"))
    } finally {
      // Runs on every path, including the needTelegram and not-sent early returns and thrown
      // errors.
      writeLoading(loading, false)
    }
  }
}

private fun submitCode(
  keyboard: SoftwareKeyboardController?,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  resendLoading: MutableState<Boolean>,
  error: MutableState<String?>,
  needTelegram: MutableState<Boolean>,
  tokenStore: TokenStore,
  ctx: android.content.Context,
  onLoggedIn: (String) -> Unit,
  phone: MutableState<String>,
  code: MutableState<String>,
  acceptedPolicy: MutableState<Boolean>
) {
  if (readLoading(loading) || readResendLoading(resendLoading)) return
  keyboard?.hide()
  writeLoading(loading, true)
  writeError(error, null); writeNeedTelegram(needTelegram, false)

  scope.launch {
    try {
      verifyOtpAndLogin(
        tokenStore, ctx, onLoggedIn,
        phone, error, code, acceptedPolicy
      )
    } catch (t: Throwable) {
      writeError(error, prettyAuthError(t, "verifyOtp"))
    } finally {
      writeLoading(loading, false)
    }
  }
}

private fun resendOtpClick(
  scope: CoroutineScope,
  resendLoading: MutableState<Boolean>,
  otpSecondsLeft: MutableState<Int>,
  error: MutableState<String?>,
  phone: MutableState<String>,
  needTelegram: MutableState<Boolean>,
  showNeedTelegramDialog: MutableState<Boolean>,
  step: MutableState<Int>,
  code: MutableState<String>,
  timerKey: MutableIntState
) {
  if (readResendLoading(resendLoading)) return
  // Resend is ignored while the countdown is still above zero.
  if (readOtpSecondsLeft(otpSecondsLeft) > 0) return
  writeResendLoading(resendLoading, true)
  writeError(error, null)
  scope.launch {
    resendOtpRequest(
      phone, error, needTelegram, showNeedTelegramDialog,
      step, code, otpSecondsLeft, timerKey, resendLoading
    )
  }
}
