/*
 * Tests two rules without the activity: ProfileEditScreen's validation, rendered alone with a save
 * callback that records calls, and FavoritesViewModel's optimistic toggle over an ApiService built
 * as a reflection proxy. FavoritesState is a shared object, so the second test seeds it and clears
 * it at the end.
 */
package com.norvaria.express.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norvaria.express.data.net.ApiService
import com.norvaria.express.data.dto.FavoriteStatusResponse
import com.norvaria.express.data.repository.FavoritesRepository
import com.norvaria.express.data.store.FavoritesState
import com.norvaria.express.ui.screens.ProfileEditScreen
import com.norvaria.express.ui.vm.FavoritesViewModel
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun profileEditChecksNameFirstThenTheExtraPhone() {
        val saved = mutableListOf<Pair<String, String?>>()
        // The two-argument callback records each save as a pair of name and extra phone.
        rule.setContent { ProfileEditScreen("Ali", "+998901234567", null, {}, { n, p -> saved += n to p }, {}) }
        val formatError = "Noto‘g‘ri format. Namuna: +998901234567"
        fun save(name: String, phone: String) {
            rule.onNode(hasSetTextAction() and hasText("Ism familiya")).performTextReplacement(name)
            rule.onNode(hasSetTextAction() and hasText("Qo‘shimcha telefon raqam")).performTextReplacement(phone)
            rule.onNodeWithText("Saqlash").performClick()
        }

        // Both fields are wrong here, yet only the name error shows: the name is checked first.
        save("  ", "12")
        rule.onNodeWithText("Ism familiya bo‘sh bo‘lishi mumkin emas.").assertExists()
        rule.onNodeWithText(formatError).assertDoesNotExist()
        // too short, a foreign code, and 998 followed by non-ASCII digits
        for (phone in listOf("+998 90 123 45", "+79 012 345 6789", "998٩٠١٢٣٤٥٦٧")) {
            save("Ali", phone)
            rule.onNodeWithText(formatError).assertExists()
        }
        // No rejected entry reached the callback.
        assertEquals(emptyList<Pair<String, String?>>(), saved)

        // The name is trimmed and spaces and dashes leave the phone, "+998 90 123-45-67" becoming
        // "+998901234567"; a blank extra phone is saved as null.
        save("  Ali Valiyev ", "+998 90 123-45-67")
        save("Ali", "  ")
        assertEquals(listOf("Ali Valiyev" to "+998901234567", "Ali" to null), saved)
    }

    @Test
    fun favoriteToggleIsOptimisticAndRolledBackOnFailure() {
        val failure = IllegalStateException("server down")
        var fail = false
        val seenDuringCall = mutableListOf<Boolean>()
        // Answers only the favourites calls, at once; the state is read while the "request" runs.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ApiService::class.java)) { _, m, args ->
            seenDuringCall += FavoritesState.isFavorite(args[0] as Int)
            if (fail) throw failure
            // Reports the product as favourite only for addFavorite, so removeFavorite answers
            // false.
            FavoriteStatusResponse(m.name == "addFavorite")
        } as ApiService
        val vm = FavoritesViewModel(FavoritesRepository(api))
        FavoritesState.setAll(listOf(7))

        fail = true
        // Each failing toggle hands back the same exception and undoes its optimistic change, so
        // only 7 remains.
        assertSame(failure, runBlocking { vm.toggle(5) }.exceptionOrNull())
        assertSame(failure, runBlocking { vm.toggle(7) }.exceptionOrNull())
        assertEquals(setOf(7), FavoritesState.idsFlow.value)

        fail = false
        assertEquals(Result.success(true), runBlocking { vm.toggle(5) })
        assertEquals(Result.success(false), runBlocking { vm.toggle(7) })
        assertEquals(setOf(5), FavoritesState.idsFlow.value)
        // During each call the state already showed the new value: true while adding 5 and false
        // while removing 7, in both the failing and the succeeding round.
        assertEquals(listOf(true, false, true, false), seenDuringCall)
        FavoritesState.clear()
    }
}
