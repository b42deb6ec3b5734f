// Stand-in for the shop's backend API, written for local runs and tests: a small HTTP server on
// the JDK's own HttpServer that serves the paths the app's ApiService calls from an in-memory
// store filled from backend/seed.json.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class BackendServer private constructor(port: Int) {

    /** Answered as {"error": message} with the given HTTP status. */
    private class HttpError(val code: Int, message: String) : Exception(message)

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private class Otp(val code: String, val sentAt: Instant, var used: Boolean = false)

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val random = SecureRandom()
    private val lock = Any()
    private val log = mutableListOf<String>()

    private val seed: Seed = json.decodeFromString(
        checkNotNull(BackendServer::class.java.getResourceAsStream("/backend/seed.json")) {
            "backend/seed.json not found on the classpath"
        }.use { it.readBytes().decodeToString() },
    )
    private val products = seed.products.associateBy { it.id }.toMutableMap()
    private val users = seed.users.associateBy { it.id }
    private val orders = seed.orders.toMutableList()
    private val otps = mutableMapOf<Long, Otp>()
    private val sessions = mutableMapOf<String, Long>()
    private val favorites = mutableMapOf<Long, LinkedHashSet<Int>>()
    private val fcmTokens = mutableMapOf<String, Long?>()

    /** Time source for working hours, codes and order times; tests may set a fixed one. */
    @Volatile
    var clock: Clock = Clock.systemDefaultZone()

    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "backend-stub").apply { isDaemon = true }
    }
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = this@BackendServer.executor
            createContext("/") { ex -> serve(ex) }
            start()
        }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    fun logLines(): List<String> = synchronized(log) { log.toList() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun log(line: String) {
        synchronized(log) { log += line }
        println("[backend] $line")
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes().decodeToString()
            synchronized(lock) { route(ex, body) }
        } catch (e: HttpError) {
            fail(e.code, e.message ?: "error")
        } catch (e: SerializationException) {
            fail(400, "bad request")
        } catch (e: IllegalArgumentException) {
            fail(400, "bad request")
        } catch (e: Throwable) {
            log("internal error: $e")
            fail(500, "internal error")
        }
        log("${ex.requestMethod} ${ex.requestURI} -> ${reply.code}")
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun ok(element: JsonElement) = Reply(200, json.encodeToString(JsonElement.serializer(), element).toByteArray())

    private fun fail(code: Int, message: String) = Reply(code, json.encodeToString(JsonElement.serializer(), buildJsonObject { put("error", message) }).toByteArray())

    private val okBody get() = buildJsonObject { put("ok", true) }

    private fun route(ex: HttpExchange, body: String): Reply {
        val seg = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        val path = seg.joinToString("/")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
            k to v
        }
        val m = ex.requestMethod
        return when {
            m == "GET" && path == "app/availability" -> ok(availability())
            m == "POST" && path == "api/v1/auth/otp/request" -> ok(requestOtp(json.decodeFromString(body)))
            m == "POST" && path == "api/v1/auth/otp/verify" -> ok(verifyOtp(json.decodeFromString(body)))
            m == "GET" && path == "api/v1/categories" ->
                ok(json.encodeToJsonElement(seed.categories.sortedBy { it.sortOrder }))
            m == "GET" && path == "api/v1/subcategories" -> {
                val categoryId = query["categoryId"]?.let { it.toIntOrNull() ?: throw HttpError(400, "bad categoryId") }
                ok(json.encodeToJsonElement(
                    seed.subcategories.filter { categoryId == null || it.categoryId == categoryId }.sortedBy { it.sortOrder },
                ))
            }
            m == "GET" && path == "api/v1/products" -> ok(json.encodeToJsonElement(productList(query)))
            m == "GET" && seg.size == 4 && path.startsWith("api/v1/products/") ->
                ok(json.encodeToJsonElement(seg[3].toIntOrNull()?.let { products[it] } ?: throw HttpError(404, "product not found")))
            m == "GET" && seg.size == 3 && path.startsWith("public/document/") -> {
                val doc = seed.documents.firstOrNull { it.key == seg[2] } ?: throw HttpError(404, "document not found")
                ok(buildJsonObject { put("content", doc.content); put("version", doc.version) })
            }
            m == "GET" && seg.size >= 2 && seg[0] == "media" -> Reply(200, solidPng(path.hashCode()), "image/png")
            m == "POST" && path == "api/v1/users/fcm-token" -> {
                val req = json.decodeFromString<FcmTokenBody>(body)
                val user = bearerUser(ex)
                fcmTokens[req.token] = user?.id
                log("FCM token stored for ${user?.let { "user ${it.id}" } ?: "a guest"} (${req.deviceType ?: "android"})")
                ok(okBody)
            }
            m == "POST" && path == "public/accept-policy" -> {
                log("privacy policy accepted by user ${requireUser(ex).id}")
                ok(okBody)
            }
            path == "api/v1/users/me" && (m == "GET" || m == "PATCH") -> {
                val user = requireUser(ex)
                if (m == "PATCH") {
                    val req = json.decodeFromString<UpdateMeBody>(body)
                    user.fullName = req.fullName
                    user.courierPhoneNumber = req.courierPhoneNumber
                    ok(okBody)
                } else {
                    ok(buildJsonObject { put("full_name", user.fullName); put("courier_phone_number", user.courierPhoneNumber) })
                }
            }
            m == "GET" && path == "api/v1/favorites" -> {
                val ids = favorites[requireUser(ex).id].orEmpty()
                ok(buildJsonObject { put("product_ids", buildJsonArray { ids.forEach { add(it) } }) })
            }
            (m == "POST" || m == "DELETE") && seg.size == 4 && path.startsWith("api/v1/favorites/") -> {
                val user = requireUser(ex)
                val id = seg[3].toIntOrNull()?.takeIf { it in products } ?: throw HttpError(404, "product not found")
                val set = favorites.getOrPut(user.id) { LinkedHashSet() }
                if (m == "POST") set += id else set -= id
                ok(buildJsonObject { put("is_favorite", m == "POST") })
            }
            m == "POST" && path == "api/v1/orders" -> ok(shortOrder(createOrder(requireUser(ex), json.decodeFromString(body))))
            m == "GET" && (path == "api/v1/orders/active" || path == "api/v1/orders/history") -> {
                val user = requireUser(ex)
                val active = seg[3] == "active"
                val list = orders.filter { it.userId == user.id && (it.status !in FINISHED) == active }.sortedByDescending { it.id }
                ok(buildJsonArray { list.forEach { add(shortOrder(it)) } })
            }
            m == "GET" && seg.size == 4 && path.startsWith("api/v1/orders/") -> {
                val user = requireUser(ex)
                val order = orders.firstOrNull { it.id == seg[3].toIntOrNull() && it.userId == user.id }
                    ?: throw HttpError(404, "order not found")
                ok(JsonObject(json.encodeToJsonElement(order).jsonObject - "user_id"))
            }
            else -> throw HttpError(404, "not found")
        }
    }

    private fun bearerUser(ex: HttpExchange): User? {
        val header = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Bearer ", ignoreCase = true)) return null
        return sessions[header.substring(7).trim()]?.let { users[it] }
    }

    private fun requireUser(ex: HttpExchange): User = bearerUser(ex) ?: throw HttpError(401, "unauthorized")

    private fun availability(): JsonObject {
        val hours = seed.workingHours
        val open = LocalTime.parse(hours.open)
        val close = LocalTime.parse(hours.close)
        val now = clock.instant().atZone(ZoneId.of(hours.timeZone)).toLocalTime()
        val isOpen = if (open < close) now >= open && now < close else now >= open || now < close
        return buildJsonObject {
            put("canOrder", isOpen)
            put("workingStatus", if (isOpen) "open" else "closed")
            if (!isOpen) {
                put("reason", "closed")
                put("message", "Do‘kon hozir yopiq. Ish vaqti: ${hours.open}–${hours.close}")
            }
        }
    }

    private fun findUser(phone: String): User? {
        val digits = phone.filter { it.isDigit() }
        return users.values.firstOrNull { it.phoneNumber.filter { c -> c.isDigit() } == digits }
    }

    private fun requestOtp(req: OtpRequestBody): JsonObject {
        val user = findUser(req.phoneNumber)
            ?: return buildJsonObject { put("ok", true); put("sent", false); put("need_telegram", true) }
        val now = clock.instant()
        val last = otps[user.id]
        if (last != null) {
            val leftMs = RESEND_AFTER.toMillis() - Duration.between(last.sentAt, now).toMillis()
            if (leftMs > 0) {
                return buildJsonObject {
                    put("ok", true); put("sent", false); put("need_telegram", false)
                    put("retry_after", ((leftMs + 999) / 1000).toInt().coerceAtLeast(1))
                }
            }
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[user.id] = Otp(code, now)
        // The Telegram bot stand-in: the code is "delivered" by writing it to the server log.
        log("OTP for ${user.phoneNumber}: $code")
        return buildJsonObject { put("ok", true); put("sent", true); put("need_telegram", false) }
    }

    private fun verifyOtp(req: OtpVerifyBody): JsonObject {
        val user = findUser(req.phoneNumber) ?: throw HttpError(401, "invalid code")
        val otp = otps[user.id]
        if (otp == null || otp.used || otp.code != req.code.trim() ||
            Duration.between(otp.sentAt, clock.instant()) > CODE_TTL
        ) throw HttpError(401, "invalid code")
        otp.used = true
        val token = listOf(
            """{"alg":"none","typ":"JWT"}""",
            """{"sub":"${user.id}","iat":${clock.instant().epochSecond}}""",
        ).joinToString(".") { b64(it.toByteArray()) } + "." + b64(ByteArray(24).also { random.nextBytes(it) })
        sessions[token] = user.id
        log("user ${user.id} signed in")
        return buildJsonObject {
            put("token", token)
            put("user_id", user.id)
            put("full_name", user.fullName)
            put("phone_number", user.phoneNumber)
            put("additional_phone_number", user.courierPhoneNumber)
        }
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun productList(query: Map<String, String>): List<Product> {
        fun int(key: String) = query[key]?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw HttpError(400, "bad $key") }
        val subcategoryId = int("subcategoryId")
        val q = query["q"]?.trim().orEmpty()
        return products.values
            .filter { subcategoryId == null || it.subcategoryId == subcategoryId }
            .filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }
            .sortedBy { it.id }
            .drop(int("offset") ?: 0)
            .take(int("limit") ?: Int.MAX_VALUE)
    }

    private fun createOrder(user: User, req: CreateOrderBody): Order {
        if (req.items.isEmpty() || req.items.any { it.qty <= 0 }) throw HttpError(400, "bad items")
        if (req.address.isBlank()) throw HttpError(400, "address required")
        val wanted = LinkedHashMap<Int, Int>()
        req.items.forEach { wanted[it.productId] = (wanted[it.productId] ?: 0) + it.qty }
        // Every line is checked before any stock is taken, so a short order changes nothing.
        for ((id, qty) in wanted) {
            val p = products[id] ?: throw HttpError(400, "product $id not found")
            if (!p.inStock || qty > p.quantity) throw HttpError(400, "not enough quantity")
        }
        val items = wanted.map { (id, qty) ->
            val p = products.getValue(id)
            val left = p.quantity - qty
            products[id] = p.copy(quantity = left, inStock = left > 0)
            OrderItem(p.id, p.name, p.price, qty, p.imageUrl)
        }
        val id = (orders.maxOfOrNull { it.id } ?: 0) + 1
        val order = Order(
            id = id,
            userId = user.id,
            orderNumber = "A-${1000 + id}",
            status = "new",
            items = items,
            totalPrice = items.sumOf { it.price.toLong() * it.qty }.toString(),
            paymentMethod = req.paymentMethod,
            address = req.address,
            geo = req.geo,
            comment = req.comment,
            createdAt = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                clock.instant().truncatedTo(ChronoUnit.SECONDS).atZone(ZoneId.of(seed.workingHours.timeZone)),
            ),
        )
        orders += order
        log("order ${order.orderNumber} created for user ${user.id}, total ${order.totalPrice}")
        return order
    }

    private fun shortOrder(o: Order) = buildJsonObject {
        put("id", o.id)
        put("order_number", o.orderNumber)
        put("status", o.status)
        put("total_price", o.totalPrice)
        put("created_at", o.createdAt)
    }

    /** A 32x32 PNG of one colour derived from [seed], written by hand (no AWT needed). */
    private fun solidPng(seed: Int, size: Int = 32): ByteArray {
        val rgb = intArrayOf(seed shr 16, seed shr 8, seed).map { 0x70 + (it and 0x7f) }
        val raw = ByteArrayOutputStream()
        repeat(size) {
            raw.write(0)
            repeat(size) { rgb.forEach(raw::write) }
        }
        val zipped = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            val typed = type.toByteArray() + bytes
            data.writeInt(bytes.size)
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", zipped.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        private val FINISHED = setOf("delivered", "canceled")
        private val RESEND_AFTER: Duration = Duration.ofSeconds(60)
        private val CODE_TTL: Duration = Duration.ofMinutes(5)

        /** Starts a server on 127.0.0.1; port 0 picks a free one (see [baseUrl]). */
        fun start(port: Int = 0): BackendServer = BackendServer(port)
    }
}
