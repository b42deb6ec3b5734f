package com.norvaria.express.ui.screens

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportScreen(
    onBack: () -> Unit,
    telegramUrl: String,
    phoneUrl: String,
) {
    val ctx = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Yordam") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Orqaga")
                    }
                }
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
        ) {
            SupportTelegramSection(telegramUrl = telegramUrl, ctx = ctx)
            SupportPhoneSection(phone = phoneUrl, ctx = ctx)
        }
    }
}

/** Opens the dialler with the number filled in; nothing is called until the user confirms. */
internal fun dialPhone(ctx: Context, phone: String) {
    startActivitySafely(ctx, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}

/** Opens the link in Telegram, or in a browser when Telegram is not installed. */
internal fun openTelegram(ctx: Context, url: String) {
    startActivitySafely(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

internal fun copyToClipboard(ctx: Context, text: String, toastText: String) {
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(toastText, text))
    Toast.makeText(ctx, toastText, Toast.LENGTH_SHORT).show()
}

/**
 * ctx is the activity's context here, so no FLAG_ACTIVITY_NEW_TASK is needed. A device with no app
 * for the intent gets a short message instead of a crash.
 */
private fun startActivitySafely(ctx: Context, intent: Intent) {
    try {
        ctx.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(ctx, "Mos ilova topilmadi", Toast.LENGTH_SHORT).show()
    }
}
