/*
 * Sorts failed requests into a small set of UI error kinds, gives each kind fixed user-facing
 * text, and draws that text with a retry button. A caller converts a Throwable with toUiError,
 * passes userMessageUz of the result to FriendlyErrorView, and supplies the retry action.
 */
package com.norvaria.express.ui.util

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

sealed class UiError {
  data object NoInternet : UiError()
  data object Timeout : UiError()
  /**
   * code stays null unless built from an HttpException, and userMessageUz ignores it, so all
   * server errors share one message.
   */
  data class Server(val code: Int? = null) : UiError()
  data object Unknown : UiError()
}

fun UiError.userMessageUz(): String = when (this) {
  UiError.NoInternet -> "Internet yo‘q. Qayta urinib ko‘ring."
  UiError.Timeout -> "Ulanish juda sekin. Qayta urinib ko‘ring."
  is UiError.Server -> "Serverda xatolik. Keyinroq urinib ko‘ring."
  UiError.Unknown -> "Xatolik yuz berdi. Qayta urinib ko‘ring."
}

/**
 * Logs each failure with its class name before sorting it; both host and connect failures count as
 * NoInternet, and anything unmatched becomes Unknown.
 */
fun Throwable.toUiError(tag: String = "API"): UiError {
  Log.e(tag, "Request failed: ${this::class.java.simpleName}: ${message}", this)
  return when (this) {
    is UnknownHostException -> UiError.NoInternet
    is ConnectException -> UiError.NoInternet
    is SocketTimeoutException -> UiError.Timeout
    is HttpException -> UiError.Server(code())
    else -> UiError.Unknown
  }
}

@Composable
fun FriendlyErrorView(
  message: String,
  onRetry: () -> Unit,
  modifier: Modifier = Modifier
) {
  Column(
    modifier = modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text(
      text = message,
      style = MaterialTheme.typography.bodyLarge,
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.height(16.dp))
    // The view holds no state, so clearing or re-showing the error is left entirely to onRetry.
    Button(onClick = onRetry) {
      Text("Qayta urinib ko‘ring")
    }
  }
}
