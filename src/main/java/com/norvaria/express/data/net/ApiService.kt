/*
 * Declares the backend's HTTP endpoints as suspend Retrofit methods. ApiClient turns this
 * interface into the live service, so every call passes through its bearer-token and logging
 * interceptors and its lenient Json converter. Each path starts with a slash, which Retrofit
 * treats as absolute: only the host of the base URL is kept. A non-2xx reply surfaces as
 * retrofit2.HttpException and a transport failure as an IOException, which callers such as
 * HomeRepository map to error results.
 */
package com.norvaria.express.data.net

import com.norvaria.express.data.dto.AcceptPolicyResponse
import com.norvaria.express.data.dto.AuthResponse
import com.norvaria.express.data.dto.AvailabilityDto
import com.norvaria.express.data.dto.CategoryDto
import com.norvaria.express.data.dto.CreateOrderRequest
import com.norvaria.express.data.dto.FavoriteStatusResponse
import com.norvaria.express.data.dto.FavoritesResponse
import com.norvaria.express.data.dto.FcmTokenUpsertRequest
import com.norvaria.express.data.dto.MeResponse
import com.norvaria.express.data.dto.OrderDetailsDto
import com.norvaria.express.data.dto.OrderShortDto
import com.norvaria.express.data.dto.OtpRequest
import com.norvaria.express.data.dto.OtpRequestResponse
import com.norvaria.express.data.dto.OtpVerifyRequest
import com.norvaria.express.data.dto.ProductDto
import com.norvaria.express.data.dto.PublicDocumentResponse
import com.norvaria.express.data.dto.SimpleOkResponse
import com.norvaria.express.data.dto.SubcategoryDto
import com.norvaria.express.data.dto.TgTestRequest
import com.norvaria.express.data.dto.UpdateMeRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // --- App / Config ---
    @GET("/app/availability")
    suspend fun getAvailability(): AvailabilityDto

    // --- Auth ---
    @POST("/api/v1/auth/otp/request")
    suspend fun requestOtp(@Body body: OtpRequest): OtpRequestResponse

    @POST("/api/v1/auth/otp/verify")
    suspend fun verifyOtp(@Body body: OtpVerifyRequest): AuthResponse

    @POST("/api/v1/auth/tg/test")
    suspend fun telegramTest(@Body body: TgTestRequest): SimpleOkResponse

    // --- User (authorized) ---
    @GET("/api/v1/users/me")
    suspend fun getMe(): MeResponse

    @PATCH("/api/v1/users/me")
    suspend fun patchMe(@Body body: UpdateMeRequest): SimpleOkResponse
    /**
     * Retrofit URL-encodes the key by default, so a key containing a slash stays one path segment
     * instead of adding a new one.
     */
    @GET("/public/document/{key}")
    suspend fun getPublicDocument(@Path("key") key: String): PublicDocumentResponse
    /**
     * Takes no arguments, so the request has no body, and the caller is identified only by headers
     * such as the Authorization one that the interceptor adds.
     */
    @POST("/public/accept-policy")
    suspend fun acceptPolicy(): AcceptPolicyResponse

    @GET("/api/v1/categories")
    suspend fun getCategories(): List<CategoryDto>

    @GET("/api/v1/subcategories")
    suspend fun getSubcategories(
        @Query("categoryId") categoryId: Int
    ): List<SubcategoryDto>
    /**
     * Null arguments are dropped from the query string, so getProducts(q = "milk", limit = 20)
     * requests /api/v1/products?q=milk&limit=20, and a bare getProducts() requests the path with
     * no query at all.
     */
    @GET("/api/v1/products")
    suspend fun getProducts(
        @Query("subcategoryId") subcategoryId: Int? = null,
        @Query("q") q: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): List<ProductDto>

    @GET("/api/v1/products/{id}")
    suspend fun getProduct(@Path("id") id: Int): ProductDto
    // --- FCM ---
    @POST("/api/v1/users/fcm-token")
    suspend fun upsertMyFcmToken(@Body body: FcmTokenUpsertRequest): SimpleOkResponse

    @GET("/api/v1/favorites")
    suspend fun getFavorites(): FavoritesResponse

    /**
     * Shares its path with removeFavorite, and only the HTTP verb decides whether the product is
     * added or removed.
     */
    @POST("/api/v1/favorites/{productId}")
    suspend fun addFavorite(@Path("productId") productId: Int): FavoriteStatusResponse

    @DELETE("/api/v1/favorites/{productId}")
    suspend fun removeFavorite(@Path("productId") productId: Int): FavoriteStatusResponse

    // --- Orders ---
    @POST("/api/v1/orders")
    suspend fun createOrder(@Body req: CreateOrderRequest): OrderShortDto

    @GET("/api/v1/orders/history")
    suspend fun getHistoryOrders(): List<OrderShortDto>

    @GET("/api/v1/orders/active")
    suspend fun getActiveOrders(): List<OrderShortDto>

    /**
     * Returns the detailed form of one order, while the history and active lists carry
     * OrderShortDto items.
     */
    @GET("/api/v1/orders/{id}")
    suspend fun getOrder(@Path("id") id: Int): OrderDetailsDto

}
