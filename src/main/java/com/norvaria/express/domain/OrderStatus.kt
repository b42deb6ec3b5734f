/*
 * Maps raw order status strings to enum constants, each with a fixed display title.
 */
package com.norvaria.express.domain

enum class OrderStatus(val raw: String) {
    NEW("new"),
    COLLECTED("collected"),
    ASSIGNED("assigned"),
    PICKED_UP("picked_up"),
    ARRIVED("arrived"),
    DELIVERED("delivered"),
    CANCELED("canceled"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Matches raw exactly and case-sensitively, so null or unmatched text such as "Delivered"
         * gives UNKNOWN.
         */
        fun from(value: String?): OrderStatus =
            values().firstOrNull { it.raw == value } ?: UNKNOWN
    }
}

/**
 * The when has no else, so a new constant will not compile until it gets a title here.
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
