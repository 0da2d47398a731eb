/*
 * Success callback that copies the answer's "suggestions" array, in order, into a list of strings
 * and passes the list on. A missing array gives an empty list.
 */
package com.mt.app.spaces.controllers

import org.json.JSONObject

internal class SuggestionsSuccess(
    private val onSuccess: (suggestions: List<String>) -> Unit
) : (Int, JSONObject) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject) {
        val suggestions = ArrayList<String>()
        val arr = response.optJSONArray("suggestions")
        if (arr != null) {
            for (i in 0 until arr.length()) suggestions.add(arr.getString(i))
        }
        onSuccess(suggestions)
    }
}
