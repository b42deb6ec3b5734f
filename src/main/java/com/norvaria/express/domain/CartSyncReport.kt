/*
 * Lists the ids dropped by a cart sync and the (id, new qty) pairs that were clamped.
 */
package com.norvaria.express.domain

data class CartSyncReport(
    val removedIds: List<Int> = emptyList(),
    val adjustedQty: List<Pair<Int, Int>> = emptyList(),
)
