package com.norvaria.express.data.repository

import com.norvaria.express.data.common.ApiError
import com.norvaria.express.data.common.ApiResult
import com.norvaria.express.data.dto.CategoryDto
import com.norvaria.express.data.dto.SubcategoryDto
import com.norvaria.express.data.net.ApiService

/**
 * HomeRepository
 * ---------------------------
 * ЛОГИКА:
 * 1) Через api.getCategories() тянем список категорий.
 * 2) Для каждой категории последовательно делаем getSubcategories(categoryId)
 *    и собираем все сабкатегории в один список.
 */
class HomeRepository(
    private val api: ApiService
) {

    /**
     * loadHome():
     * Возвращает пару (listCategories, listAllSubcats)
     * где:
     *  - listCategories = [CategoryDto...]     // вкладки
     *  - listAllSubcats = [SubcategoryDto...]  // все сабкатегории со всех категорий
     */
    suspend fun loadHome(): ApiResult<Pair<List<CategoryDto>, List<SubcategoryDto>>> {
        // The IOException and HttpException handlers must stay above Exception, or they would
        // never be reached.
        return try {
            // 1. Грузим категории
            val categories = api.getCategories()

            // 2. Последовательно тянем подкатегории для каждой категории
            val allSub = mutableListOf<SubcategoryDto>()
            // Requests run one after another, so 5 categories cost 1 + 5 calls. A single failure
            // throws away all results.
            for (cat in categories) {
                val subs = api.getSubcategories(cat.id)
                allSub.addAll(subs)
            }

            ApiResult.Ok(
                categories to allSub
            )
        } catch (ioe: java.io.IOException) {
            ApiResult.Err(ApiError.Network)
        } catch (http: retrofit2.HttpException) {
            // message() is the HTTP status text, not the response body.
            ApiResult.Err(
                ApiError.Http(
                    code = http.code(),
                    message = http.message()
                )
            )
        } catch (e: Exception) {
            // e.message may be null.
            ApiResult.Err(ApiError.Unknown(e.message))
        }
    }
}
