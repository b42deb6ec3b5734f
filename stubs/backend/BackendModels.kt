// Stand-in for the shop's backend API, written for local runs and tests: the seed data and the
// JSON shapes the server reads and writes.
package stubs.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class Seed(
    val categories: List<Category>,
    val subcategories: List<Subcategory>,
    val products: List<Product>,
    val users: List<User>,
    val documents: List<Document>,
    @SerialName("working_hours") val workingHours: WorkingHours,
    val orders: List<Order> = emptyList(),
)

@Serializable
internal data class Category(
    val id: Int,
    val name: String,
    @SerialName("sort_order") val sortOrder: Int,
    val emoji: String? = null,
)

@Serializable
internal data class Subcategory(
    val id: Int,
    val name: String,
    @SerialName("category_id") val categoryId: Int,
    @SerialName("sort_order") val sortOrder: Int,
    @SerialName("image_url") val imageUrl: String? = null,
)

@Serializable
internal data class Product(
    val id: Int,
    val name: String,
    val price: Int,
    val description: String? = null,
    @SerialName("in_stock") val inStock: Boolean,
    @SerialName("subcategory_id") val subcategoryId: Int,
    val quantity: Int,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("old_price") val oldPrice: Int? = null,
    @SerialName("discount_percent") val discountPercent: Int? = null,
)

@Serializable
internal class User(
    val id: Long,
    @SerialName("phone_number") val phoneNumber: String,
    @SerialName("full_name") var fullName: String? = null,
    @SerialName("courier_phone_number") var courierPhoneNumber: String? = null,
)

@Serializable
internal class Document(val key: String, val content: String, val version: String)

@Serializable
internal class WorkingHours(val open: String, val close: String, @SerialName("time_zone") val timeZone: String)

@Serializable
internal data class OrderItem(
    @SerialName("product_id") val productId: Int,
    val name: String,
    val price: Int,
    val qty: Int,
    @SerialName("image_url") val imageUrl: String? = null,
)

@Serializable
internal data class Order(
    val id: Int,
    @SerialName("user_id") val userId: Long,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
    val items: List<OrderItem>,
    @SerialName("total_price") val totalPrice: String,
    @SerialName("payment_method") val paymentMethod: String,
    val address: String,
    val geo: String? = null,
    val comment: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("courier_name") val courierName: String? = null,
    @SerialName("courier_phone") val courierPhone: String? = null,
)

// Request bodies, with the keys the app's DTOs write.

@Serializable
internal class OtpRequestBody(@SerialName("phone_number") val phoneNumber: String)

@Serializable
internal class OtpVerifyBody(@SerialName("phone_number") val phoneNumber: String, val code: String)

@Serializable
internal class UpdateMeBody(
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("courier_phone_number") val courierPhoneNumber: String? = null,
)

@Serializable
internal class OrderItemBody(@SerialName("product_id") val productId: Int, val qty: Int)

@Serializable
internal class CreateOrderBody(
    val items: List<OrderItemBody>,
    val address: String,
    val geo: String? = null,
    @SerialName("payment_method") val paymentMethod: String,
    val comment: String? = null,
)

@Serializable
internal class FcmTokenBody(val token: String, @SerialName("device_type") val deviceType: String? = null)
