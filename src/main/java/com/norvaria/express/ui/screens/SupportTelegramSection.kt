/*
 * Renders a padded support block for a Telegram link. It follows the phone section's layout, with
 * a 10 dp gap instead of 12. It shows a heading, the URL text exactly as passed, a filled button
 * that calls openTelegram and an outlined button that calls copyToClipboard. Both handlers receive
 * the same ctx and telegramUrl, so the link acted on always matches the one displayed.
 */
package com.norvaria.express.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SupportTelegramSection(
    telegramUrl: String,
    ctx: Context,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Qo'llab quvvatlash Telegram chatida",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(text = telegramUrl, style = MaterialTheme.typography.bodyMedium)
        // The filled button is the primary action, and the outlined copy button below it is the
        // secondary one.
        Button(
            onClick = { openTelegram(ctx, telegramUrl) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Telegramda ochish")
        }
        OutlinedButton(
            onClick = { copyToClipboard(ctx, telegramUrl, "Havola nusxalandi") },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Nusxalash")
        }
    }
}
