/*
 * Adapts a Kotlin function to the Play services success listener, passing each task result through
 * unchanged, null included.
 */
package com.norvaria.express.ui.screens

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
