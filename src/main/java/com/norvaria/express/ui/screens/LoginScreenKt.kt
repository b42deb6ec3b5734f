package com.norvaria.express.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.norvaria.express.data.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors and document loading for the privacy policy screen.
private fun readLoading(v: MutableState<Boolean>): Boolean = v.value
private fun writeLoading(v: MutableState<Boolean>, x: Boolean) { v.value = x }
private fun readContent(v: MutableState<String>): String = v.value
private fun writeContent(v: MutableState<String>, x: String) { v.value = x }
private fun readVersion(v: MutableState<String>): String = v.value
private fun writeVersion(v: MutableState<String>, x: String) { v.value = x }
private fun readError(v: MutableState<String?>): String? = v.value
private fun writeError(v: MutableState<String?>, x: String?) { v.value = x }

private fun loadPrivacyPolicy(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    content: MutableState<String>,
    version: MutableState<String>
) {
    writeLoading(loading, true)
    // Cleared first so a previous failure isn't shown during a retry.
    writeError(error, null)
    scope.launch {
        try {
            val resp = ApiClient.api.getPublicDocument("privacy_policy_uz")
            // On failure neither value is written, so earlier content stays.
            writeContent(content, resp.content)
            writeVersion(version, resp.version)
        } catch (e: Throwable) {
            Log.e("PrivacyPolicyScreen", "load failed: ${e.message}", e)
            // Users get a fixed message; exception details go only to the log.
            writeError(error, "Xatolik yuz berdi. Qayta urinib ko\u2018ring.")
        } finally {
            // Runs on success and failure, so loading never stays true once the request ends.
            writeLoading(loading, false)
        }
    }
}
