/*
 * Holds the app's screen route names as compile-time string constants, so each destination is
 * spelled out in one place.
 */
package com.norvaria.express.ui

/**
 * All values are distinct. As const vals they are inlined where they are used, so changing one
 * only affects code that is recompiled.
 */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val CATEGORIES = "categories"
    const val SUBCATEGORIES = "subcategories"
    const val PRODUCTS = "products"
    const val PRODUCT_DETAILS = "product_details"
    const val CART = "cart"
    const val CHECKOUT = "checkout"
    const val MAP_PICKER = "map_picker"
    const val ORDERS = "orders"
    const val ORDER_DETAILS = "order_details"
    const val PROFILE = "profile"
    const val PROFILE_EDIT = "profile_edit"
    const val SEARCH = "search"
    const val SETTINGS = "settings"
    const val SUPPORT = "support"
    const val FAVORITES = "favorites"
    const val DISCOUNTS = "discounts"
}
