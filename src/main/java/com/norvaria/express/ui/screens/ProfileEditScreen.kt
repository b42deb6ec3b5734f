/*
 * Renders a profile editing form where the name and an optional additional phone number can be
 * edited, the primary phone is only displayed, and logging out needs confirmation in a dialog. The
 * edited values and error messages live in remembered MutableState holders, which the composable
 * passes to the private helpers below. The save button calls trySave, which checks the name first
 * and then the additional phone. onSave is called only when both checks pass.
 */
package com.norvaria.express.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun ProfileEditScreen(
    fullName: String,
    phoneNumber: String?,
    additionalPhoneNumber: String?,
    onBack: () -> Unit,
    onSave: (String, String?) -> Unit,
    onLogout: () -> Unit
) {
    // remember keeps the edits across recompositions, and the parameters only set the starting
    // values. A null additional number becomes an empty string so the text field always has a
    // value.
    val nameState = remember { mutableStateOf(fullName) }
    val addPhoneState = remember { mutableStateOf(additionalPhoneNumber ?: "") }
    val showLogoutConfirmState = remember { mutableStateOf(false) }
    val formErrorState = remember { mutableStateOf<String?>(null) }
    val addPhoneErrorState = remember { mutableStateOf<String?>(null) }

    // Keyed on the incoming value, so when the caller supplies a different fullName or additional
    // number, any unsaved local edit is overwritten. On first composition the effect writes the
    // value the state already holds.
    LaunchedEffect(fullName) { nameState.value = fullName }
    LaunchedEffect(additionalPhoneNumber) { addPhoneState.value = additionalPhoneNumber ?: "" }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) { Text("Orqaga") }
                Spacer(Modifier.weight(1f))
                // Validation runs synchronously inside the click handler; nothing is saved if
                // either check sets an error.
                TextButton(
                    onClick = { trySave(onSave, formErrorState, nameState, addPhoneState, addPhoneErrorState) }
                ) { Text("Saqlash") }
            }
        }
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Typing clears the form-wide error so a stale blank-name message disappears as soon
            // as the user edits.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = {
                    nameState.value = it
                    formErrorState.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ism familiya") },
                singleLine = true
            )

            Spacer(Modifier.height(12.dp))
            // The primary phone number is shown read-only
            OutlinedTextField(
                value = phoneNumber ?: "",
                onValueChange = { },
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                label = { Text("Telefon raqam") },
                singleLine = true
            )

            Spacer(Modifier.height(12.dp))
            // Clearing both errors on each keystroke means the format is checked only on save,
            // never while typing.
            OutlinedTextField(
                value = addPhoneState.value,
                onValueChange = {
                    addPhoneState.value = it
                    addPhoneErrorState.value = null
                    formErrorState.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Qo‘shimcha telefon raqam") },
                placeholder = { Text("+998901234567") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                isError = addPhoneErrorState.value != null,
                supportingText = {
                    addPhoneErrorState.value?.let { Text(it) }
                },
                singleLine = true
            )

            // Only trySave sets this message, and only for a blank name.
            formErrorState.value?.let { error ->
                Spacer(Modifier.height(10.dp))
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error
                )
            }

            Spacer(Modifier.height(22.dp))
            Text(
                text = "Profildan chiqish tugmasi.",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(10.dp))

            Button(
                onClick = { showLogoutConfirmState.value = true },
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) {
                Text("Profildan chiqish")
            }

            // The dialog stays composed while the flag is true. Every button and an outside
            // dismiss clear the flag, and confirming clears it before calling onLogout.
            if (showLogoutConfirmState.value) {
                AlertDialog(
                    onDismissRequest = { showLogoutConfirmState.value = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                showLogoutConfirmState.value = false
                                onLogout()
                            }
                        ) { Text("Chiqish") }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { showLogoutConfirmState.value = false }
                        ) { Text("Bekor qilish") }
                    },
                    title = { Text("Profildan chiqish") },
                    text = { Text("Rostdan ham chiqmoqchimisiz?") }
                )
            }
        }
    }
}

/**
 * Drops spaces, plus signs, dashes and any other non-digit, e.g. "+998 90 123-45-67" becomes
 * "998901234567".
 */
private fun normalizeDigits(raw: String): String {
    // Only ASCII 0-9 count: other Unicode decimal digits would pass the length check but make an
    // invalid number.
    return raw.filter { it in '0'..'9' }
}

// Accepts only numbers of 12 digits starting with 998; sets the field error otherwise
private fun cleanedAdditionalPhoneOrNull(
    addPhoneState: MutableState<String>,
    addPhoneErrorState: MutableState<String?>
): String? {
    // An empty or whitespace-only field means no additional number. The function clears the error
    // and returns null, which trySave accepts.
    val v = addPhoneState.value.trim()
    if (v.isBlank()) {
        addPhoneErrorState.value = null
        return null
    }
    val d = normalizeDigits(v)
    // Example: "+998 90 123 45 67" gives digits "998901234567", which is length 12 with the right
    // prefix, so the result is "+998901234567". "90 123 45 67" gives only 9 digits and fails.
    if (d.length == 12 && d.startsWith("998")) {
        addPhoneErrorState.value = null
        return "+$d"
    }
    addPhoneErrorState.value = "Noto‘g‘ri format. Namuna: +998901234567"
    return null
}

private fun trySave(
    onSave: (String, String?) -> Unit,
    formErrorState: MutableState<String?>,
    nameState: MutableState<String>,
    addPhoneState: MutableState<String>,
    addPhoneErrorState: MutableState<String?>
) {
    // Reset first so a message from an earlier attempt does not linger after a successful check.
    formErrorState.value = null
    val trimmedName = nameState.value.trim()
    // Returning here skips the phone check, so the phone field's error state is left as it was.
    if (trimmedName.isBlank()) {
        formErrorState.value = "Ism familiya bo‘sh bo‘lishi mumkin emas."
        return
    }
    val add = cleanedAdditionalPhoneOrNull(addPhoneState, addPhoneErrorState)
    // A null result means either a blank field or a bad format, so the error state, not the return
    // value, decides whether to stop.
    if (addPhoneErrorState.value != null) return
    // The name arrives trimmed, and the phone is either null or "+" followed by 12 digits. The
    // read-only primary phone is never passed back.
    onSave(trimmedName, add)
}
