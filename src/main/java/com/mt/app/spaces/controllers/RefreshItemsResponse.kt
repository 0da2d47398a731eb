/*
 * Reconciles a refresh reply with the requested ids: returned topics whose outerId was requested
 * are appended to the caller's items list, and requested ids that were not returned are appended
 * to remove.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.diary.BaseDiaryTopicModel
import com.mt.app.spaces.models.diary.DiaryListItemModel
import com.mt.app.spaces.models.diary.DiaryShortListModel
import org.json.JSONObject

class RefreshItemsResponse(
    private val isShort: Boolean,
    private val ids: Set<@JvmSuppressWildcards Int>,
    private val items: ArrayList<BaseDiaryTopicModel>,
    private val remove: MutableList<Int>
) : (Int, JSONObject) -> Unit {

    override fun invoke(responseCode: Int, response: JSONObject) {
        val list = ArrayList<Int>()

        response.getJSONArray("topics").let {
            0.until(it.length()).forEach { i ->
                val item: BaseDiaryTopicModel = if (isShort) DiaryShortListModel() else DiaryListItemModel()
                item.setAttributes(it.getJSONObject(i))

                if (ids.contains(item.outerId)) {
                    items.add(item)
                    // list records the matched ids so the pass below can find the missing ones;
                    // for example, ids {1,2,3} with topics 1 and 3 returned adds 2 to remove.
                    list.add(item.outerId)
                }
            }
        }

        // Requested ids missing from the response are marked for removal
        ids.forEach { i ->
            if (!list.contains(i)) remove.add(i)
        }
    }
}
