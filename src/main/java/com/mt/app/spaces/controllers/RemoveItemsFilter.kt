/*
 * A predicate that is true for any model whose outerId appears in remove, checked by a linear scan
 * on each call.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel

class RemoveItemsFilter(private val remove: List<Int>) : (SortedModel) -> Boolean {
    override fun invoke(model: SortedModel): Boolean {
        return remove.contains(model.outerId)
    }
}
