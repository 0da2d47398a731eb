/*
 * Builds a ChannelCategoryModel from each element of the response's "categories" array, in order,
 * and passes the list to onSuccess; the response code is not read.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.blogs.channels.ChannelCategoryModel
import org.json.JSONObject

internal class ChannelCategoriesCallback(
	private val onSuccess: (ArrayList<ChannelCategoryModel>) -> Unit
) : (Int, JSONObject) -> Unit {

	override fun invoke(responseCode: Int, response: JSONObject) {
		val categories = arrayListOf<ChannelCategoryModel>()
		val categoriesArray = response.optJSONArray("categories")

		// If that array is absent, onSuccess is still called, with an empty list.
		if (categoriesArray != null) {
			for (i in 0 until categoriesArray.length()) {
				val category = ChannelCategoryModel()
				category.setAttributes(categoriesArray.getJSONObject(i))
				categories.add(category)
			}
		}
		onSuccess(categories)
	}
}
