/*
 * Checks CartState's quantity and price arithmetic, its sync against fresh product data, and how
 * OrderStatus parses raw strings and titles them. Each test builds its own CartState from
 * ProductDto values made by product(), so no state passes between tests. syncWithServer gets a
 * lookup lambda over a fixed map, where a missing id throws to stand for a failed fetch.
 */
package com.norvaria.express.orders

import com.norvaria.express.data.dto.ProductDto
import com.norvaria.express.domain.CartState
import com.norvaria.express.domain.OrderStatus
import com.norvaria.express.domain.titleUz
import java.io.IOException
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CartRulesTest {
    /**
     * Defaults give an in-stock product priced 1000 with 10 units on hand, so a test only names
     * what it checks.
     */
    private fun product(id: Int, price: Int = 1000, quantity: Int = 10, inStock: Boolean = true) =
        ProductDto(id = id, name = "P$id", price = price, inStock = inStock, subcategoryId = 1, quantity = quantity)

    @Test
    fun cartState_addPutSetQtyRemove_countAndTotal() {
        val cart = CartState()
        cart.add(product(1, price = 12000))
        cart.add(product(1, price = 12000))
        cart.put(product(2, price = 500), 3)
        assertEquals(2, cart.qty(1))
        assertEquals(5, cart.count())
        // Two adds of id 1 give qty 2 at 12000, which is 24000, and put sets id 2 to 3 at 500,
        // which is 1500. count sums the quantities, 2 + 3 = 5, and the total is 25500; BigDecimal
        // equality also compares scale, so the total must keep scale 0.
        assertEquals(BigDecimal.valueOf(25500), cart.total())

        // put replaces the stored product (its price counts from then on); zero removes the line.
        cart.put(product(2, price = 700), 1)
        // Quantity is set, not added: 24000 plus 1 x 700 gives 24700.
        assertEquals(BigDecimal.valueOf(24700), cart.total())
        cart.put(product(2), 0)
        assertEquals(0, cart.qty(2))

        // setQty leaves unknown ids out and drops a line at zero.
        cart.setQty(3, 4)
        assertEquals(0, cart.qty(3))
        cart.setQty(1, 5)
        assertEquals(5, cart.count())
        // A negative quantity drops the line just as zero does, leaving the cart empty.
        cart.setQty(1, -1)
        assertEquals(0, cart.count())

        cart.add(product(4))
        cart.remove(4)
        assertEquals(emptyList<Any>(), cart.all())
        assertEquals(BigDecimal.ZERO, cart.total())
    }

    @Test
    fun cartState_syncWithServer_removesSoldOut_clampsOverStock_keepsFailedFetch() = runBlocking {
        val cart = CartState()
        cart.put(product(1), 5)
        cart.put(product(2), 1)
        cart.put(product(3), 1)
        cart.put(product(4, price = 100), 2)
        cart.put(product(5), 1)
        val server = mapOf(
            1 to product(1, quantity = 3),
            2 to product(2, inStock = false),
            3 to product(3, quantity = 0),
            4 to product(4, price = 900, quantity = 50),
        )
        // Id 5 is absent from the map, so its lookup throws IOException.
        val report = cart.syncWithServer { id -> server[id] ?: throw IOException("timeout") }

        // Out of stock (2) and zero on hand (3) both remove the line; the order of removals is not
        // fixed, hence sorted().
        assertEquals(listOf(2, 3), report.removedIds.sorted())
        // Only id 1 is clamped, from 5 down to 3; id 4 wants 2 of 50 on hand, so it is not
        // reported.
        assertEquals(listOf(1 to 3), report.adjustedQty)
        assertEquals(listOf(1 to 3, 4 to 2, 5 to 1), cart.all().map { it.product.id to it.qty }.sortedBy { it.first })
        // The fresh product replaces the stored one; the failed fetch keeps its old data.
        assertEquals(BigDecimal.valueOf(3000 + 1800 + 1000), cart.total())
    }

    @Test
    fun orderStatus_fromRaw_andUzbekTitles() {
        OrderStatus.values().forEach { assertEquals(it, OrderStatus.from(it.raw)) }
        assertEquals(OrderStatus.UNKNOWN, OrderStatus.from(null))
        // Matching is case-sensitive, and an unlisted raw value also gives UNKNOWN.
        assertEquals(OrderStatus.UNKNOWN, OrderStatus.from("DELIVERED"))
        assertEquals(OrderStatus.UNKNOWN, OrderStatus.from("on_the_way"))
        assertEquals("Kuryer buyurtmani oldi", OrderStatus.from("picked_up").titleUz())
        assertEquals("Noma'lum holat", OrderStatus.from("x").titleUz())
        // Every status, UNKNOWN included, has a title of its own.
        assertEquals(OrderStatus.values().size, OrderStatus.values().map { it.titleUz() }.toSet().size)
    }
}
