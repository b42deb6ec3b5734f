/*
 * Runs a two-step phone sign-in: the user enters a phone number and accepts the terms, the server
 * is asked to send a one-time code, and the typed code is then verified before the returned token
 * is stored and passed to onLoggedIn. LoginScreen keeps all UI state in remembered MutableState
 * objects and hands them to top-level functions. Those functions validate input, launch requests
 * in the screen's coroutine scope and write results back, which triggers recomposition. A loading
 * flag set before each launch and cleared in finally blocks blocks overlapping requests, and a
 * key-driven LaunchedEffect runs the resend countdown. PrivacyPolicyScreen replaces the form while
 * it is open and loads the policy text from the API.
 */
package com.norvaria.express.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.norvaria.express.R
import com.norvaria.express.data.dto.OtpRequest
import com.norvaria.express.data.dto.OtpRequestResponse
import com.norvaria.express.data.dto.OtpVerifyRequest
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.store.TokenStore
import com.norvaria.express.notifications.syncFcmTokenIfPossible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Shows the sign-in form and calls onLoggedIn with the trimmed token once verification succeeds.
 * stepState chooses which half of the form is composed.
 */
@Composable
fun LoginScreen(onLoggedIn: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current

    // Remembered so recompositions reuse one TokenStore instead of building a new one for every
    // frame.
    val tokenStore = remember { TokenStore(context) }

    // Prefilled with the country prefix. "+998" normalizes to "998", which is only 3 digits, so it
    // fails isUzPhoneValid until 9 more digits are typed.
    val phoneState = remember { mutableStateOf("+998") }
    val codeState = remember { mutableStateOf("") }
    val stepState = remember { mutableStateOf(1) } // 1=phone, 2=code

    val isLoadingState = remember { mutableStateOf(false) }
    val isResendLoadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val needTelegramState = remember { mutableStateOf(false) }
    // needTelegramState controls the persistent bot button, while this flag controls only the
    // dialog. Dismissing the dialog therefore leaves the button visible.
    val showNeedTelegramDialogState = remember { mutableStateOf(false) }

    val acceptedPolicyState = remember { mutableStateOf(false) }
    val showPolicyScreenState = remember { mutableStateOf(false) }

    // OTP / resend cooldown (seconds)
    val otpSecondsLeftState = remember { mutableStateOf(0) }
    // Its value means nothing by itself: it only keys the countdown LaunchedEffect. Each increment
    // cancels the running countdown and starts a fresh one.
    val timerRunKeyState = remember { mutableIntStateOf(0) }

    // Used with botStartParam to build the deep link and web link in openTelegramBot.
    val botUsername = "sample_shop_helper"
    val botStartParam = "app"

    val needTelegramText = "Bu telefon raqami topilmadi.\n" +
            "DO'KON Express telegram botida ro'yxatdan o'ting, keyin shu oynaga qaytib \"Kod olish\" ni bosing."

    // BackHandler: ichki 2-bosqichdan oldinga chiqish/back ni oldini olish
    BackHandler(
        enabled = showPolicyScreenState.value || stepState.value == 2
    ) {
        // The policy overlay is checked first, so back closes it even while on step 2. While
        // neither case holds, the handler is disabled and back falls through to the default
        // handling.
        when {
            showPolicyScreenState.value -> showPolicyScreenState.value = false
            stepState.value == 2 -> {
                // UI bosqichi 2 -> 1: faqat OTP input'dan orqaga qaytish
                goBackToPhone(
                    step = stepState,
                    code = codeState,
                    error = errorState,
                    otpSecondsLeft = otpSecondsLeftState,
                    timerKey = timerRunKeyState
                )
            }
        }
    }

    // OTP resend timer:
    // faqat timerRunKey o'zgarganda qayta ishga tushadi.
    LaunchedEffect(timerRunKeyState.intValue) {
        // On step 1 there is nothing to count. This is the case right after goBackToPhone bumps
        // the key, so the restarted effect ends at once.
        if (stepState.value != 2) return@LaunchedEffect
        // The state is re-read on every pass. From 60, the loop runs 60 times, about one second
        // each, and stops at 0, which re-enables the resend button. If the key changes or the
        // screen leaves composition, the coroutine is cancelled during delay.
        while (otpSecondsLeftState.value > 0) {
            delay(1000)
            otpSecondsLeftState.value -= 1
        }
    }

    // Privacy policy full-screen
    if (showPolicyScreenState.value) {
        // The overlay is composed in place of the form. The remember calls and the countdown
        // effect above it still run, so phone, code, checkbox and timer state survive while the
        // policy is open.
        PrivacyPolicyScreen(
            onBack = { showPolicyScreenState.value = false }
        )
        // Returning early keeps the form and the dialog from being composed underneath the
        // full-screen policy.
        return
    }

    // Alert uslub dialog: bot orqali ro'yxatdan o'tish haqida
    if (showNeedTelegramDialogState.value) {
        // Shown when a code request answers needTelegram. Dismissing it only hides the dialog and
        // does not change the step.
        Dialog(
            onDismissRequest = { showNeedTelegramDialogState.value = false }
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                tonalElevation = 6.dp
            ) {
                Column(modifier = Modifier.padding(6.dp)) {
                    Text(text = needTelegramText)
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-24).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Step 2 gets its own back control above the logo. On step 1 a spacer of the same
            // height keeps the logo from shifting between steps.
            if (stepState.value == 2) {
                // 2-bosqich: back tugma faqat OTP input tepasida
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Takes the same path as the system back handler. It is disabled during any
                    // request, so the step cannot change under an in-flight call.
                    IconButton(
                        onClick = {
                            goBackToPhone(
                                step = stepState,
                                code = codeState,
                                error = errorState,
                                otpSecondsLeft = otpSecondsLeftState,
                                timerKey = timerRunKeyState
                            )
                        },
                        enabled = !isLoadingState.value && !isResendLoadingState.value
                    ) {
                        Text("<")
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
            } else {
                Spacer(modifier = Modifier.height(6.dp))
            }

            Image(
                painter = painterResource(id = R.drawable.dokon_logo),
                contentDescription = "Logo",
                modifier = Modifier.size(180.dp)
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = "Xush kelibsiz!",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Done is offered only on step 1. On step 2 the code field owns the Done action, and
            // the phone field's onDone also re-checks the step before submitting.
            val phoneKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = if (stepState.value == 1) ImeAction.Done else ImeAction.Default
            )

            // The phone field stays visible on step 2, so it is still editable there. The number
            // sent for verification is read from it when the code is submitted.
            OutlinedTextField(
                value = phoneState.value,
                onValueChange = {
                    phoneState.value = it
                    errorState.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoadingState.value && !isResendLoadingState.value,
                label = { Text("Telefon raqam") },
                placeholder = { Text("+998XXXXXXXXX") },
                keyboardOptions = phoneKeyboardOptions,
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (stepState.value == 1) {
                            // Same entry point as the send-code button. Because of this, the
                            // policy checkbox is still enforced inside submitPhone even though the
                            // keyboard bypasses the button's enabled state.
                            submitPhone(
                                keyboard = keyboard,
                                scope = scope,
                                loading = isLoadingState,
                                resendLoading = isResendLoadingState,
                                error = errorState,
                                phone = phoneState,
                                acceptedPolicy = acceptedPolicyState,
                                needTelegram = needTelegramState,
                                showNeedTelegramDialog = showNeedTelegramDialogState,
                                step = stepState,
                                code = codeState,
                                otpSecondsLeft = otpSecondsLeftState,
                                timerKey = timerRunKeyState
                            )
                        }
                    }
                ),
                singleLine = true
            )

            if (stepState.value == 1) {
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Sending a code is possible only after this box is ticked. canSendCode and
                    // submitPhone both check it, and verifyOtpAndLogin checks it again.
                    Checkbox(
                        checked = acceptedPolicyState.value,
                        onCheckedChange = { isChecked ->
                            acceptedPolicyState.value = isChecked
                        },
                        modifier = Modifier.semantics { contentDescription = "Foydalanish shartlariga roziman" },
                        enabled = !isLoadingState.value && !isResendLoadingState.value
                    )
                    Spacer(modifier = Modifier.width(6.dp))

                    // Read here because MaterialTheme's getters are composable and cannot be
                    // called inside the drawBehind lambda, which is not composable.
                    val policyLinkColor = MaterialTheme.colorScheme.primary
                    val policyLinkStyle = MaterialTheme.typography.bodyMedium

                    Text(
                        modifier = Modifier
                            .clickable { showPolicyScreenState.value = true }
                            .drawBehind {
                                val stroke = 1.dp.toPx()
                                // Centres the stroke half its width above the bottom edge so it
                                // stays inside the bounds. For example, with a 3px stroke on a
                                // 40px-tall text, y is 38.5 and the line covers 37 to 40.
                                val y = size.height - stroke / 2f
                                drawLine(
                                    color = policyLinkColor,
                                    start = Offset(0f, y),
                                    end = Offset(size.width, y),
                                    strokeWidth = stroke
                                )
                            },
                        text = "Foydalanish shartlariga",
                        color = policyLinkColor,
                        style = policyLinkStyle
                    )
                    Text(
                        text = " roziman!",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            if (stepState.value == 2) {
                Spacer(modifier = Modifier.height(12.dp))

                val codeKeyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                )

                // Keeps digits only and caps the result at six. For example, pasting "12a3456789"
                // becomes "123456". verifyOtpAndLogin then rejects anything shorter than 4 digits.
                OutlinedTextField(
                    value = codeState.value,
                    onValueChange = {
                        // Faqat raqam qabul qilinsin
                        val filtered = it.filter { ch -> ch.isDigit() }
                        codeState.value = filtered.take(6)
                        errorState.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoadingState.value && !isResendLoadingState.value,
                    label = { Text("Kod") },
                    keyboardOptions = codeKeyboardOptions,
                    keyboardActions = KeyboardActions(
                        onDone = {
                            submitCode(
                                keyboard = keyboard,
                                scope = scope,
                                loading = isLoadingState,
                                resendLoading = isResendLoadingState,
                                error = errorState,
                                needTelegram = needTelegramState,
                                tokenStore = tokenStore,
                                ctx = context,
                                onLoggedIn = onLoggedIn,
                                phone = phoneState,
                                code = codeState,
                                acceptedPolicy = acceptedPolicyState
                            )
                        }
                    ),
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = "Kod DO'KON Express telegram botida yuborildi.",
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Enabled only when no request is running and the countdown has reached 0.
                // resendOtpClick repeats the countdown and resend checks itself.
                TextButton(
                    onClick = {
                        resendOtpClick(
                            scope = scope,
                            resendLoading = isResendLoadingState,
                            otpSecondsLeft = otpSecondsLeftState,
                            error = errorState,
                            phone = phoneState,
                            needTelegram = needTelegramState,
                            showNeedTelegramDialog = showNeedTelegramDialogState,
                            step = stepState,
                            code = codeState,
                            timerKey = timerRunKeyState
                        )
                    },
                    enabled = !isLoadingState.value && !isResendLoadingState.value && otpSecondsLeftState.value == 0
                ) {
                    Text("Kodni qayta yuborish")
                }
            }

            // Error
            val errorText = errorState.value
            // One error slot serves both steps. Each helper clears it before a new attempt, and
            // every edit in either field also clears it.
            if (errorText != null) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = errorText,
                    color = MaterialTheme.colorScheme.error
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            if (stepState.value == 1) {
                // Gates the button on the policy checkbox as well as the loading flags. Phone
                // validity is checked only after the tap, so a bad number still produces an error
                // message.
                val canSendCode = !isLoadingState.value &&
                    !isResendLoadingState.value &&
                    acceptedPolicyState.value

                Button(
                    onClick = {
                        submitPhone(
                            keyboard = keyboard,
                            scope = scope,
                            loading = isLoadingState,
                            resendLoading = isResendLoadingState,
                            error = errorState,
                            phone = phoneState,
                            acceptedPolicy = acceptedPolicyState,
                            needTelegram = needTelegramState,
                            showNeedTelegramDialog = showNeedTelegramDialogState,
                            step = stepState,
                            code = codeState,
                            otpSecondsLeft = otpSecondsLeftState,
                            timerKey = timerRunKeyState
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = canSendCode
                ) {
                    Text(if (isLoadingState.value) "Kuting..." else "Kod olish")
                }

                // needTelegramState is set only by an OtpRequestResponse with needTelegram.
                // applyOtpResponse and submitCode clear it, so the button lasts until the next
                // request.
                if (needTelegramState.value) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Button(
                        onClick = {
                            openTelegramBot(
                                botUsername = botUsername,
                                botStartParam = botStartParam,
                                ctx = context
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoadingState.value && !isResendLoadingState.value
                    ) {
                        Text("Telegram botga o'tish")
                    }
                }
            } else {
                // There is no length check here. A short code is caught inside verifyOtpAndLogin,
                // which shows an error instead of calling the server.
                val canLogin = !isLoadingState.value && !isResendLoadingState.value

                Button(
                    onClick = {
                        submitCode(
                            keyboard = keyboard,
                            scope = scope,
                            loading = isLoadingState,
                            resendLoading = isResendLoadingState,
                            error = errorState,
                            needTelegram = needTelegramState,
                            tokenStore = tokenStore,
                            ctx = context,
                            onLoggedIn = onLoggedIn,
                            phone = phoneState,
                            code = codeState,
                            acceptedPolicy = acceptedPolicyState
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = canLogin
                ) {
                    Text(if (isLoadingState.value) "Kuting..." else "Kirish")
                }
            }
        }
    }
}

// Top-level helpers of LoginScreen: phone normalisation and checks, the OTP countdown helpers,
// error text selection, and OTP verification with login.

private fun normalizePhone(raw: String): String = raw.filter { it.isDigit() }

/**
 * Works on already-normalized digits. For example, "+998 90 123 45 67" normalizes to
 * "998901234567": 12 digits starting with 998, so it is valid. Leaving out a digit gives 11 and
 * fails.
 */
private fun isUzPhoneValid(digits: String): Boolean = digits.length == 12 && digits.startsWith("998")

/**
 * Negative input is clamped to 0 first. For example, 75 gives "01:15", and -5 gives "00:00".
 * Minutes are not capped, so 3600 gives "60:00".
 */
private fun formatMmSs(totalSeconds: Int): String {
    val s = totalSeconds.coerceAtLeast(0)
    val mm = s / 60
    val ss = s % 60
    return "%02d:%02d".format(mm, ss)
}

private fun openTelegramBot(botUsername: String, botStartParam: String, ctx: Context) {
    val tgUri = Uri.parse("tg://resolve?domain=$botUsername&start=$botStartParam")
    val webUri = Uri.parse("https://t.me/$botUsername?start=$botStartParam")

    try {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity context.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, tgUri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    } catch (e: ActivityNotFoundException) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, webUri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    } catch (e: Throwable) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, webUri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }
}

/**
 * Checks only the shape of a three-part dot-separated token; it does not parse or verify it. For
 * example, "a.b.c" passes, while "abc", "a.b" and an all-blank string fail.
 */
private fun isJwtLike(token: String): Boolean {
    val t = token.trim()
    if (t.isBlank()) return false
    return t.count { it == '.' } == 2
}

/**
 * Resets the form to step 1 and drops the typed code and error. The phone number and checkbox are
 * kept.
 */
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
    // Zeroing the counter before bumping the key makes the restarted countdown effect see step 1
    // and zero, so no stale countdown continues.
    otpSecondsLeft.value = 0
    timerKey.intValue = timerKey.intValue + 1
}

/**
 * Logs the failure under the given context label, then picks a user-facing message. For example,
 * HTTP 503 falls in 500..599 and gets the server message, an HTTP 404 gets the generic one, and
 * any non-HTTP throwable gets the network message.
 */
private fun prettyAuthError(t: Throwable, context: String): String {
    if (t is HttpException) {
        // Reading the error body can itself throw, so runCatching turns that into null and the log
        // line still gets written.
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

/**
 * The order matters: the seconds must be 60 before the key changes, so that the restarted
 * LaunchedEffect finds a positive count and starts looping.
 */
private fun startTimer60(otpSecondsLeft: MutableState<Int>, timerKey: MutableIntState) {
    otpSecondsLeft.value = 60
    timerKey.intValue = timerKey.intValue + 1
}

/**
 * Any HTTP or network failure propagates to the caller's catch block, where prettyAuthError turns
 * it into a message.
 */
private suspend fun requestOtpSafe(normalized: String): OtpRequestResponse {
    return ApiClient.api.requestOtp(OtpRequest(phoneNumber = normalized))
}

/**
 * Runs inside submitCode's coroutine. Validation failures set the error and return normally, and
 * exceptions from verifyOtp propagate to submitCode's catch. In both cases the finally block there
 * clears loading.
 */
private suspend fun verifyOtpAndLogin(
    store: TokenStore,
    context: Context,
    onLoggedIn: (String) -> Unit,
    phone: MutableState<String>,
    error: MutableState<String?>,
    code: MutableState<String>,
    acceptedPolicy: MutableState<Boolean>
) {
    // The number is re-read from the field at verify time, so edits made on step 2 are what gets
    // verified.
    val normalized = normalizePhone(phone.value.trim())
    if (!isUzPhoneValid(normalized)) {
        error.value = "Telefon raqam noto'g'ri. Masalan: +998012345678"
        return
    }
    if (code.value.length < 4) {
        error.value = "Kod noto'g'ri (kamida 4 ta raqam)."
        return
    }
    if (!acceptedPolicy.value) {
        error.value = "Davom etish uchun foydalanish shartlarini qabul qiling."
        return
    }
    val resp = ApiClient.api.verifyOtp(
        OtpVerifyRequest(phoneNumber = normalized, code = code.value)
    )
    // The token is trimmed before the shape check. A response whose token fails isJwtLike is shown
    // as a failed login, and nothing is saved.
    val t = resp.token.trim()
    if (!isJwtLike(t)) error.value = "Kirish muvaffaqiyatsiz. Qayta urinib ko‘ring."
    else {
        // Auth is saved before onLoggedIn so that code reached through the callback can read the
        // stored session. The whole response is handed to the store.
        store.saveAuth(resp)
        try {
            // Exceptions from the push-token sync are swallowed, so a sync failure never blocks a
            // successful login.
            syncFcmTokenIfPossible(context)
        } catch (e: Throwable) {
            // FCM sync errors are ignored
        }
        onLoggedIn(t)
    }
}

/**
 * Validates on the caller's thread, then requests a code in the background and applies the answer
 * through applyOtpResponse.
 */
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
  // This guard, together with setting loading before launch, means a second tap in the same frame
  // sees loading already true and returns.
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

  // Set only after validation passes, so invalid input never shows "Kuting..." on the button.
  writeLoading(loading, true)
  scope.launch {
    try {
      applyOtpResponse(
        requestOtpSafe(normalized), error, needTelegram, showNeedTelegramDialog, step, code, otpSecondsLeft, timerKey
      )
    } catch (t: Throwable) {
      writeError(error, prettyAuthError(t, "requestOtp"))
    } finally {
      // Runs on every path, including the needTelegram and not-sent answers and thrown errors.
      writeLoading(loading, false)
    }
  }
}

// Shows a code request's answer: the bot dialog, a wait message, or the code step.
private fun applyOtpResponse(
  resp: OtpRequestResponse,
  error: MutableState<String?>,
  needTelegram: MutableState<Boolean>,
  showNeedTelegramDialog: MutableState<Boolean>,
  step: MutableState<Int>,
  code: MutableState<String>,
  otpSecondsLeft: MutableState<Int>,
  timerKey: MutableIntState
) {
  // needTelegram takes precedence over sent. The step is left unchanged, so a resend from step 2
  // that gets this answer shows the dialog but stays on the code step.
  if (resp.needTelegram) {
    writeNeedTelegram(needTelegram, true)
    writeShowNeedTelegramDialog(showNeedTelegramDialog, true)
    return
  }
  if (!resp.sent) {
    writeNeedTelegram(needTelegram, false)
    // A missing retryAfterSeconds counts as 0. For example, 30 gives the wait-30-seconds message,
    // while null or 0 gives the generic not-sent message. The countdown is not started in this
    // branch.
    val wait = resp.retryAfterSeconds ?: 0
    writeError(
      error,
      if (wait > 0) "Iltimos $wait soniya kuting va qayta urinib ko'ring."
      else "Hozircha kod yuborilmadi. Birozdan so'ng qayta urinib ko'ring."
    )
    return
  }
  writeNeedTelegram(needTelegram, false)
  // The step is written before startTimer60 so that the countdown effect restarted by the key bump
  // sees step 2.
  writeStep(step, 2)
  writeCode(code, "")
  startTimer60(otpSecondsLeft, timerKey)
}

/**
 * Unlike submitPhone, it turns on loading before validating, because validation happens inside
 * verifyOtpAndLogin in the coroutine. The finally block clears it on every outcome.
 */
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
  // Clearing needTelegram here hides the bot button once a code is being submitted.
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

/**
 * Does not check the main loading flag; the resend button's enabled state covers that case.
 * resendLoading is set before launch so that repeat taps return at the first check.
 */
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
  // These checks repeat the button's enabled conditions, so the function still refuses while a
  // resend is in flight or the countdown is running.
  if (readResendLoading(resendLoading)) return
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

// State accessors for the sign-in flow, in the same shape as readLoading/writeLoading.
private fun readPhone(v: MutableState<String>): String = v.value
/**
 * Plain getters and setters for the states passed around. Each only reads or assigns value, so
 * calling them has the same effect as direct access.
 */
private fun readResendLoading(v: MutableState<Boolean>): Boolean = v.value
private fun readAcceptedPolicy(v: MutableState<Boolean>): Boolean = v.value
private fun readOtpSecondsLeft(v: MutableState<Int>): Int = v.value
private fun writeNeedTelegram(v: MutableState<Boolean>, x: Boolean) { v.value = x }
private fun writeShowNeedTelegramDialog(v: MutableState<Boolean>, x: Boolean) { v.value = x }
private fun writeStep(v: MutableState<Int>, x: Int) { v.value = x }
private fun writeCode(v: MutableState<String>, x: String) { v.value = x }
private fun writeResendLoading(v: MutableState<Boolean>, x: Boolean) { v.value = x }

/**
 * Asks for a new code the way submitPhone does, with the same messages and branches. A sent code
 * restarts the 60-second countdown; resendLoading is cleared on every path.
 */
private suspend fun resendOtpRequest(
    phone: MutableState<String>,
    error: MutableState<String?>,
    needTelegram: MutableState<Boolean>,
    showNeedTelegramDialog: MutableState<Boolean>,
    step: MutableState<Int>,
    code: MutableState<String>,
    otpSecondsLeft: MutableState<Int>,
    timerKey: MutableIntState,
    resendLoading: MutableState<Boolean>
) {
    // Keeps the phone check so that a number edited on step 2 into an invalid form is rejected
    // before any request is sent.
    try {
        val normalized = normalizePhone(readPhone(phone).trim())
        if (!isUzPhoneValid(normalized)) {
            writeError(error, "Telefon raqam noto'g'ri. Masalan: +998012345678")
            return
        }
        applyOtpResponse(
            requestOtpSafe(normalized), error, needTelegram, showNeedTelegramDialog, step, code, otpSecondsLeft, timerKey
        )
    } catch (t: Throwable) {
        // The message comes from prettyAuthError, so a rejected resend looks the same as a
        // rejected first request.
        writeError(error, prettyAuthError(t, "resendOtp"))
    } finally {
        // Clearing in finally re-enables the step-2 controls on every path, including an early
        // return for a bad number.
        writeResendLoading(resendLoading, false)
    }
}

// Privacy policy screen: a scaffold with a back-handled top bar, and a body that shows a
// loading indicator, an error with a retry button, or the policy version and the
// scrollable policy text.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun PrivacyPolicyScreen(onBack: () -> Unit) {
    // Used by loadPrivacyPolicy to launch its fetch. The same scope serves the first load and
    // every retry.
    val scope = rememberCoroutineScope()
    // Starts true so the progress row shows on the first frame, before the effect has run.
    val loadingState = remember { mutableStateOf(true) }
    val contentState = remember { mutableStateOf("") }
    val versionState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once each time the overlay enters composition. Reopening the policy
    // therefore fetches it again.
    LaunchedEffect(Unit) {
        loadPrivacyPolicy(scope, loadingState, errorState, contentState, versionState)
    }

    // Registered after LoginScreen's handler, so it takes back presses while the overlay is shown.
    BackHandler { onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Maxfiylik siyosati") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Orqaga")
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier
            .padding(padding)
            .padding(16.dp)
            .fillMaxSize()) {
            // Exactly one of three bodies is shown: loading indicator, error with retry, or
            // content. The error is checked only after loading finishes.
            if (loadingState.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator()
                    Spacer(Modifier.width(12.dp))
                    Text("Yuklanmoqda...")
                }
            } else {
                val error = errorState.value
                if (error != null) {
                    Text(text = error, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retry reuses the loader, which clears the error and sets loading first, so
                    // the view switches back to the progress row at once.
                    Button(onClick = { loadPrivacyPolicy(scope, loadingState, errorState, contentState, versionState) }) { Text("Qayta urinish") }
                } else {
                    // The version line is omitted when the response has no version.
                    versionState.value?.let {
                        Text(text = "Versiya: ${versionState.value}", style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                    }
                    // Only the text scrolls; the version line above it stays fixed.
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        Text(text = contentState.value, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

// State accessors and document loading for the privacy policy screen.
private fun readLoading(v: MutableState<Boolean>): Boolean = v.value
/**
 * Shared with the sign-in helpers, which use the same writeLoading and writeError for their own
 * flags and messages.
 */
private fun writeLoading(v: MutableState<Boolean>, x: Boolean) { v.value = x }
private fun readContent(v: MutableState<String>): String = v.value
private fun writeContent(v: MutableState<String>, x: String) { v.value = x }
private fun readVersion(v: MutableState<String?>): String? = v.value
private fun writeVersion(v: MutableState<String?>, x: String?) { v.value = x }
private fun readError(v: MutableState<String?>): String? = v.value
private fun writeError(v: MutableState<String?>, x: String?) { v.value = x }

/**
 * Sets loading and clears the error synchronously, then fetches in the background. After a
 * failure, content keeps whatever it held before.
 */
private fun loadPrivacyPolicy(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    content: MutableState<String>,
    version: MutableState<String?>
) {
    writeLoading(loading, true)
    writeError(error, null)
    scope.launch {
        try {
            // Requests the document by a fixed key. Any failure, HTTP or network, lands in the
            // catch block below.
            val resp = ApiClient.api.getPublicDocument("privacy_policy_uz")
            writeContent(content, resp.content)
            writeVersion(version, resp.version)
        } catch (e: Throwable) {
            Log.e("PrivacyPolicyScreen", "load failed: ${e.message}", e)
            writeError(error, "Xatolik yuz berdi. Qayta urinib ko\u2018ring.")
        } finally {
            // Runs on success and failure alike, so the screen always leaves the progress state.
            writeLoading(loading, false)
        }
    }
}
