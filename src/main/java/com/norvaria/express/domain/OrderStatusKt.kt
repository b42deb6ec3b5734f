@file:JvmName("OrderStatusKt")

package com.norvaria.express.domain

/**
 * Uzbek display titles; the when has no else, so each new status needs a branch.
 */
fun OrderStatus.titleUz(): String = when (this) {
    OrderStatus.NEW -> "Buyurtma qabul qilindi"
    OrderStatus.COLLECTED -> "Buyurtma yig'ildi"
    OrderStatus.ASSIGNED -> "Kuryer tayinlandi"
    OrderStatus.PICKED_UP -> "Kuryer buyurtmani oldi"
    OrderStatus.ARRIVED -> "Kuryer keldi"
    OrderStatus.DELIVERED -> "Buyurtma yetkazildi"
    OrderStatus.CANCELED -> "Buyurtma bekor qilindi"
    OrderStatus.UNKNOWN -> "Noma'lum holat"
}
