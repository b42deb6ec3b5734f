/*
 * Cancels the held token source whenever it is invoked, whatever the cause, including a null one.
 */
package com.norvaria.express.ui.screens

import com.google.android.gms.tasks.CancellationTokenSource

internal class CancelTokenOnCancel(
    private val cts: CancellationTokenSource,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        cts.cancel()
    }
}
