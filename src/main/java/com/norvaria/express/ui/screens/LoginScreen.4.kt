package com.norvaria.express.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Privacy policy screen: a scaffold with a back-handled top bar, and a body that shows a
// loading indicator, an error with a retry button, or the policy version and the
// scrollable policy text.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun PrivacyPolicyScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts as true so the first frame shows the progress indicator before the load effect has
    // run.
    val loadingState = remember { mutableStateOf(true) }
    val contentState = remember { mutableStateOf("") }
    val versionState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once when the screen enters composition and not on
    // recomposition; the retry button is the only other call.
    LaunchedEffect(Unit) {
        loadPrivacyPolicy(scope, loadingState, errorState, contentState, versionState)
    }

    // System back goes to the same callback as the top bar button.
    BackHandler { onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Maxfiylik siyosati") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier
            .padding(padding)
            .padding(16.dp)
            .fillMaxSize()) {
            // Loading takes precedence over the error, and the error over the content.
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
                    // loadPrivacyPolicy is called from a plain click handler here, so it is not a
                    // suspend function. It gets the remembered scope and the same state holders as
                    // the first load.
                    Button(onClick = { loadPrivacyPolicy(scope, loadingState, errorState, contentState, versionState) }) { Text("Qayta urinish") }
                } else {
                    // The version line appears only when a version is set. The text below is shown
                    // even if it is empty.
                    versionState.value?.let {
                        Text(text = "Versiya: ${versionState.value}", style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                    }
                    // Only the policy text scrolls, so the version line stays in place.
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        Text(text = contentState.value, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
