package com.norvaria.express.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * A user with no phone number has not signed in yet, so the sign-in entry takes the edit entry's
 * place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    fullName: String,
    phoneNumber: String?,
    additionalPhoneNumber: String?,
    onBack: () -> Unit,
    onOrders: () -> Unit,
    onFavorites: () -> Unit,
    onSupport: () -> Unit,
    onSettings: () -> Unit,
    onEditProfile: () -> Unit,
    onLogin: () -> Unit,
) {
    val signedIn = !phoneNumber.isNullOrBlank()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profil") },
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
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text(
                    text = fullName.ifBlank { "Mehmon" },
                    style = MaterialTheme.typography.titleLarge
                )
                if (signedIn) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Telefon raqam: $phoneNumber",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (!additionalPhoneNumber.isNullOrBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "Qo‘shimcha telefon raqam: $additionalPhoneNumber",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            HorizontalDivider()

            if (signedIn) {
                ProfileEntry("Profilni tahrirlash", Icons.Filled.Edit, onEditProfile)
            } else {
                ProfileEntry("Kirish", Icons.AutoMirrored.Filled.Login, onLogin)
            }
            ProfileEntry("Buyurtmalarim", Icons.AutoMirrored.Filled.ReceiptLong, onOrders)
            ProfileEntry("Saqlanganlar", Icons.Filled.Bookmark, onFavorites)
            ProfileEntry("Yordam", Icons.Filled.SupportAgent, onSupport)
            ProfileEntry("Sozlamalar", Icons.Filled.Settings, onSettings)
        }
    }
}

@Composable
private fun ProfileEntry(title: String, icon: ImageVector, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick)
    )
}
