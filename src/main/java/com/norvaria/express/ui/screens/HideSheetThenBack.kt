/*
 * Awaits the sheet's hide animation before calling onBack; if hiding is cancelled, onBack never
 * runs.
 */
package com.norvaria.express.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
suspend fun hideSheetThenBack(sheetState: SheetState, onBack: () -> Unit) {
    sheetState.hide()
    onBack()
}
