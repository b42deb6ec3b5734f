package com.norvaria.express.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.norvaria.express.R
import com.norvaria.express.data.store.TokenStore
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(onLoggedIn: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current

    // Remembered so the same TokenStore instance survives recompositions instead of being
    // recreated on each one.
    val tokenStore = remember { TokenStore(context) }

    // Prefilled with the country prefix. onValueChange does not enforce it, so the user can edit
    // or delete it.
    val phoneState = remember { mutableStateOf("+998") }
    val codeState = remember { mutableStateOf("") }
    val stepState = remember { mutableStateOf(1) } // 1=phone, 2=code

    val isLoadingState = remember { mutableStateOf(false) }
    val isResendLoadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val needTelegramState = remember { mutableStateOf(false) }
    val showNeedTelegramDialogState = remember { mutableStateOf(false) }

    val acceptedPolicyState = remember { mutableStateOf(false) }
    val showPolicyScreenState = remember { mutableStateOf(false) }

    // OTP / resend cooldown (seconds)
    val otpSecondsLeftState = remember { mutableStateOf(0) }
    // Restart key for the countdown effect. Each increment cancels the running loop and starts a
    // new one from the current otpSecondsLeftState value.
    val timerRunKeyState = remember { mutableIntStateOf(0) }

    // Passed to openTelegramBot together with botStartParam.
    val botUsername = "sample_shop_helper"
    val botStartParam = "app"

    val needTelegramText = "Bu telefon raqami topilmadi.\n" +
            "DO'KON Express telegram botida ro'yxatdan o'ting, keyin shu oynaga qaytib \"Kod olish\" ni bosing."

    // BackHandler: ichki 2-bosqichdan oldinga chiqish/back ni oldini olish
    BackHandler(
        enabled = showPolicyScreenState.value || stepState.value == 2
    ) {
        // The policy screen is checked first, so back closes it before leaving step 2. When
        // neither case holds, the handler is disabled and back falls through to the system.
        when {
            showPolicyScreenState.value -> showPolicyScreenState.value = false
            stepState.value == 2 -> {
                // UI bosqichi 2 -> 1: faqat OTP input'dan orqaga qaytish
                goBackToPhone(
                    stepState = stepState,
                    codeState = codeState,
                    errorState = errorState,
                    otpSecondsLeftState = otpSecondsLeftState,
                    timerRunKeyState = timerRunKeyState
                )
            }
        }
    }

    // OTP resend timer:
    // faqat timerRunKey o'zgarganda qayta ishga tushadi.
    LaunchedEffect(timerRunKeyState.intValue) {
        // The effect also runs on first composition with key 0 while still on step 1. This guard
        // keeps it from counting down there.
        if (stepState.value != 2) return@LaunchedEffect
        // Decrements once per second until zero. For example, a value of 3 takes three ticks,
        // about 3 seconds. Reaching 0 is what re-enables the resend button, and the loop never
        // takes the value below 0.
        while (otpSecondsLeftState.value > 0) {
            delay(1000)
            otpSecondsLeftState.value -= 1
        }
    }

    // Privacy policy full-screen
    if (showPolicyScreenState.value) {
        PrivacyPolicyScreen(
            onBack = { showPolicyScreenState.value = false }
        )
        // The policy screen replaces the whole login UI by returning early. BackHandler and the
        // timer effect are composed above this return, so they stay active while the policy is
        // shown; moved below it, back would no longer close the policy screen.
        return
    }

    // Alert uslub dialog: bot orqali ro'yxatdan o'tish haqida
    if (showNeedTelegramDialogState.value) {
        // Dismissing only hides the dialog. needTelegramState is left as is, so the bot button
        // below stays visible.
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
            // The back row adds height only on step 2. Both branches add the same 6dp spacer.
            if (stepState.value == 2) {
                // 2-bosqich: back tugma faqat OTP input tepasida
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    IconButton(
                        onClick = {
                            goBackToPhone(
                                stepState = stepState,
                                codeState = codeState,
                                errorState = errorState,
                                otpSecondsLeftState = otpSecondsLeftState,
                                timerRunKeyState = timerRunKeyState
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

            val phoneValue = phoneState.value

            val phoneKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = if (stepState.value == 1) ImeAction.Done else ImeAction.Default
            )

            OutlinedTextField(
                value = phoneValue,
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
                            // This keyboard path is not gated by canSendCode the way the button
                            // is. It only checks the step, and acceptedPolicyState is passed along
                            // with the rest.
                            submitPhone(
                                keyboard = keyboard,
                                scope = scope,
                                isLoadingState = isLoadingState,
                                isResendLoadingState = isResendLoadingState,
                                errorState = errorState,
                                phoneState = phoneState,
                                acceptedPolicyState = acceptedPolicyState,
                                needTelegramState = needTelegramState,
                                showNeedTelegramDialogState = showNeedTelegramDialogState,
                                stepState = stepState,
                                codeState = codeState,
                                otpSecondsLeftState = otpSecondsLeftState,
                                timerRunKeyState = timerRunKeyState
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
                    Checkbox(
                        checked = acceptedPolicyState.value,
                        onCheckedChange = { isChecked ->
                            acceptedPolicyState.value = isChecked
                        },
                        enabled = !isLoadingState.value && !isResendLoadingState.value
                    )
                    Spacer(modifier = Modifier.width(6.dp))

                    // The theme values are read here because MaterialTheme is only available in
                    // composition. The drawBehind lambda runs in the draw phase and cannot read
                    // it.
                    val policyLinkColor = MaterialTheme.colorScheme.primary
                    val policyLinkStyle = MaterialTheme.typography.bodyMedium

                    Text(
                        modifier = Modifier
                            .clickable { showPolicyScreenState.value = true }
                            .drawBehind {
                                val stroke = 1.dp.toPx()
                                // Centers the stroke half a stroke above the bottom edge so the
                                // whole line stays inside the text bounds. For example, with a 2px
                                // stroke and 40px height, y = 39 and the line covers 38 to 40.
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

                val codeValue = codeState.value

                val codeKeyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                )

                OutlinedTextField(
                    value = codeValue,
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
                                isLoadingState = isLoadingState,
                                isResendLoadingState = isResendLoadingState,
                                errorState = errorState,
                                needTelegramState = needTelegramState,
                                tokenStore = tokenStore,
                                context = context,
                                onLoggedIn = onLoggedIn,
                                phoneState = phoneState,
                                codeState = codeState,
                                acceptedPolicyState = acceptedPolicyState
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

                TextButton(
                    onClick = {
                        resendCodeClicked(
                            scope = scope,
                            isResendLoadingState = isResendLoadingState,
                            otpSecondsLeftState = otpSecondsLeftState,
                            errorState = errorState,
                            phoneState = phoneState,
                            needTelegramState = needTelegramState,
                            showNeedTelegramDialogState = showNeedTelegramDialogState,
                            stepState = stepState,
                            codeState = codeState,
                            timerRunKeyState = timerRunKeyState
                        )
                    },
                    enabled = !isLoadingState.value && !isResendLoadingState.value && otpSecondsLeftState.value == 0
                ) {
                    Text("Kodni qayta yuborish")
                }
            }

            // Error
            val errorText = errorState.value
            if (errorText != null) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = errorText,
                    color = MaterialTheme.colorScheme.error
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            if (stepState.value == 1) {
                // Sending the code requires policy acceptance. The login button on step 2 does not
                // re-check it.
                val canSendCode = !isLoadingState.value &&
                    !isResendLoadingState.value &&
                    acceptedPolicyState.value

                Button(
                    onClick = {
                        submitPhone(
                            keyboard = keyboard,
                            scope = scope,
                            isLoadingState = isLoadingState,
                            isResendLoadingState = isResendLoadingState,
                            errorState = errorState,
                            phoneState = phoneState,
                            acceptedPolicyState = acceptedPolicyState,
                            needTelegramState = needTelegramState,
                            showNeedTelegramDialogState = showNeedTelegramDialogState,
                            stepState = stepState,
                            codeState = codeState,
                            otpSecondsLeftState = otpSecondsLeftState,
                            timerRunKeyState = timerRunKeyState
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = canSendCode
                ) {
                    // The label switches while a request is in flight. The button is disabled
                    // during that time through canSendCode.
                    Text(if (isLoadingState.value) "Kuting..." else "Kod olish")
                }

                // The bot button appears only on step 1 and only while needTelegramState is set.
                if (needTelegramState.value) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Button(
                        onClick = {
                            openTelegramBot(
                                botUsername = botUsername,
                                startParam = botStartParam,
                                context = context
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoadingState.value && !isResendLoadingState.value
                    ) {
                        Text("Telegram botga o'tish")
                    }
                }
            } else {
                val canLogin = !isLoadingState.value && !isResendLoadingState.value

                Button(
                    onClick = {
                        submitCode(
                            keyboard = keyboard,
                            scope = scope,
                            isLoadingState = isLoadingState,
                            isResendLoadingState = isResendLoadingState,
                            errorState = errorState,
                            needTelegramState = needTelegramState,
                            tokenStore = tokenStore,
                            context = context,
                            onLoggedIn = onLoggedIn,
                            phoneState = phoneState,
                            codeState = codeState,
                            acceptedPolicyState = acceptedPolicyState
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
