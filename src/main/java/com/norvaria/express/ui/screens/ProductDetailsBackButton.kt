/*
 * Draws a 44 dp back-arrow button that hides the bottom sheet and only then calls onBack, so
 * navigation waits for the sheet to leave the screen.
 */
package com.norvaria.express.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProductDetailsBackButton(scope: CoroutineScope, sheetState: SheetState, onBack: () -> Unit) {
    IconButton(
        onClick = { scope.launch { sheetState.hide(); onBack() } },
        modifier = Modifier.size(44.dp)
    ) {
        Icon(
            painter = painterResource(id = com.norvaria.express.R.drawable.ic_arrow_left),
            contentDescription = "Back"
        )
    }
}
