package com.norvaria.express.ui.util

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException

/**
 * What a loading screen shows: the spinner while loading, the error with a retry, [emptyText]
 * when there is nothing to show, else [content]. Loading wins over an error, and an error over
 * old content.
 */
@Composable
internal fun LoadStateContent(
    loading: Boolean,
    error: UiError?,
    onRetry: () -> Unit,
    empty: Boolean,
    emptyText: String,
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    when {
        loading -> Box(modifier, contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }

        error != null -> FriendlyErrorView(
            message = error.userMessageUz(),
            onRetry = onRetry,
            modifier = modifier
        )

        empty -> Box(modifier, contentAlignment = Alignment.Center) {
            Text(emptyText, style = MaterialTheme.typography.bodyLarge)
        }

        else -> content()
    }
}

/**
 * A list fetched by [load] when first shown, again when [key] changes and on retry; a failure is
 * logged under [tag] and shows as a [UiError].
 */
@Composable
internal fun <T> LoadedList(
    key: Any?,
    tag: String,
    emptyText: String,
    modifier: Modifier,
    load: suspend () -> List<T>,
    content: @Composable (List<T>) -> Unit
) {
    var items by remember { mutableStateOf<List<T>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<UiError?>(null) }
    // Bumping the trigger re-runs the loading effect below.
    var reloadTrigger by remember { mutableIntStateOf(0) }

    LaunchedEffect(key, reloadTrigger) {
        loading = true
        error = null
        try {
            items = load()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error = t.toUiError(tag)
            items = emptyList()
        } finally {
            loading = false
        }
    }

    LoadStateContent(loading, error, { reloadTrigger++ }, items.isEmpty(), emptyText, modifier) {
        content(items)
    }
}
