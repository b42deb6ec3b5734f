/*
 * Renders a padded support-phone block with a heading, the phone string as given, and two
 * full-width buttons whose click handlers pass the same phone and ctx to dialPhone and
 * copyToClipboard.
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
internal fun ColumnScope.SupportPhoneSection(
    phone: String,
    ctx: Context,
) {
    // padding(16.dp) surrounds the block, and spacedBy(12.dp) puts a fixed 12 dp gap between each
    // of its four children.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Qo'llab quvvatlash xizmati telefoni", style = MaterialTheme.typography.titleMedium)
        Text(text = phone, style = MaterialTheme.typography.bodyMedium)
        // The lambda captures phone and ctx, so the number dialed is always the one shown above.
        Button(onClick = { dialPhone(ctx, phone) }, modifier = Modifier.fillMaxWidth()) {
            Text("Qo'ng'iroq")
        }
        // The third argument is the message sent with the copied text. It is the only value that
        // differs from the Telegram copy call.
        OutlinedButton(onClick = { copyToClipboard(ctx, phone, "Telefon nusxalandi") }, modifier = Modifier.fillMaxWidth()) {
            Text("Nusxalash")
        }
    }
}
