/*
 * Keeps the cart as a Compose snapshot map from product id to CartItem, so UI that reads it
 * recomposes on change. The mutators edit single entries, the readers derive counts and totals,
 * and syncWithServer checks each entry against fresh product data. It drops out-of-stock items,
 * clamps quantities to stock and reports what changed.
 */
package com.norvaria.express.domain

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norvaria.express.data.dto.ProductDto
import java.math.BigDecimal

class CartState {
    /**
     * Every mutator here keeps this rule: a key exists only while its quantity is at least one.
     */
    private val itemsMap: SnapshotStateMap<Int, CartItem> = mutableStateMapOf()

    fun qty(productId: Int): Int = itemsMap[productId]?.qty ?: 0
    fun all(): List<CartItem> = itemsMap.values.toList()
    /**
     * Sums quantities, not entries: two products with qty 2 and 3 give 5.
     */
    fun count(): Int = itemsMap.values.sumOf { it.qty }

    fun add(product: ProductDto) {
        val id = product.id
        val cur = itemsMap[id]
        if (cur != null) {
            itemsMap[id] = cur.copy(qty = cur.qty + 1)
        } else {
            itemsMap[id] = CartItem(product, 1)
        }
    }

    fun put(product: ProductDto, qty: Int) {
        val id = product.id
        if (qty <= 0) {
            itemsMap.remove(id)
        } else {
            val cur = itemsMap[id]
            itemsMap[id] = cur?.copy(product = product, qty = qty)
                ?: CartItem(product, qty)
        }
    }

    fun setQty(productId: Int, qty: Int) {
        if (qty <= 0) {
            itemsMap.remove(productId)
        } else {
            val cur = itemsMap[productId]
            // Ids not already in the cart are ignored, and the stored product is kept.
            if (cur != null) itemsMap[productId] = cur.copy(qty = qty)
        }
    }

    fun remove(productId: Int) { itemsMap.remove(productId) }
    fun clear() { itemsMap.clear() }

    /**
     * Each line adds price times qty, so price 2.5 with qty 3 adds 7.5; prices that cannot be read
     * count as zero.
     */
    fun total(): BigDecimal =
        itemsMap.values.fold(BigDecimal.ZERO) { acc, item ->
            acc + priceToBigDecimal(item.product.price) * BigDecimal.valueOf(item.qty.toLong())
        }

    suspend fun syncWithServer(
        fetchProduct: suspend (Int) -> ProductDto
    ): CartSyncReport {
        val removed = mutableListOf<Int>()
        val adjusted = mutableListOf<Pair<Int, Int>>()
        // Keys are copied because the loop removes and replaces entries, and the null check skips
        // ids already gone.
        val ids = itemsMap.keys.toList()
        for (id in ids) {
            val current = itemsMap[id] ?: continue
            // Items whose fetch fails are left unchanged
            runCatching { fetchProduct(id) }.onSuccess { fresh ->
                val inStock = fresh.inStock && fresh.quantity > 0
                if (!inStock) {
                    itemsMap.remove(id)
                    removed += id
                } else {
                    val maxQty = fresh.quantity
                    // Stock is positive here, so qty lands in 1..stock: a cart qty of 5 with stock
                    // 3 becomes 3, reported as (id, 3).
                    val newQty = current.qty.coerceAtMost(maxQty).coerceAtLeast(1)
                    if (newQty != current.qty) adjusted += id to newQty
                    itemsMap[id] = CartItem(fresh, newQty)
                }
            }
        }
        return CartSyncReport(removed, adjusted)
    }

    private fun priceToBigDecimal(price: Any?): BigDecimal = when (price) {
        is BigDecimal -> price
        is Int -> BigDecimal.valueOf(price.toLong())
        is Long -> BigDecimal.valueOf(price)
        is Double -> BigDecimal.valueOf(price)
        is Float -> BigDecimal.valueOf(price.toDouble())
        // Keeps only the digits and the decimal point of a formatted price string
        is String -> price.filter { it.isDigit() || it == '.' }.toBigDecimalOrNull() ?: BigDecimal.ZERO
        else -> BigDecimal.ZERO
    }
}
