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
         * Exact, case-sensitive match on raw; null or unrecognised values map to UNKNOWN.
         */
        fun from(value: String?): OrderStatus =
            values().firstOrNull { it.raw == value } ?: UNKNOWN
    }
}
