/*
 * Wraps calls to the api/services actions: turning ads off, adult confirmation, city and
 * biography-object search, ghost mode and in-app purchase verification. Purchases waiting for
 * verification are kept as a JSON array of {product, token} objects in shared preferences under
 * "unverified_purchases". verifyOnServer appends to that list before sending, retryVerification
 * sends every stored entry again, and removeFromUnverified drops entries by token. verifyLock
 * serialises the read-modify-write of that list in verifyOnServer and removeFromUnverified.
 * Malformed stored JSON is logged and never thrown to the caller.
 */
package com.mt.app.spaces.controllers

import android.text.TextUtils
import android.util.Log

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.CityModel
import com.mt.app.spaces.models.CountryModel
import com.mt.app.spaces.models.user.BiographyObjectModel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ServicesController {
    /**
     * Guards the stored purchase list while it is being rewritten; haveUnverifiedPurchases and
     * retryVerification read the list without taking it.
     */
    private val verifyLock = Any()

    // Drops the purchases with the given tokens from the stored unverified list
    internal fun removeFromUnverified(tokens: List<String>) {
        synchronized(verifyLock) {
            try {
                val unverifiedArrayStr =
                    SpacesApp.instance.sharedPreferences.getString("unverified_purchases", "")
                var unverifiedArray: JSONArray? = null
                // An empty stored value means there is nothing to remove, and nothing is written.
                if (!TextUtils.isEmpty(unverifiedArrayStr)) {
                    val newArr = JSONArray()
                    unverifiedArray = JSONArray(unverifiedArrayStr)
                    for (i in 0 until unverifiedArray.length()) {
                        // Each entry is read as text and parsed again, so an entry stored as a
                        // nested object and one stored as a JSON string both work.
                        val purchaseObj = JSONObject(unverifiedArray.getString(i))
                        if (!tokens.contains(purchaseObj.getString("token"))) {
                            newArr.put(purchaseObj)
                        }
                    }
                    // The list is rewritten with only the survivors; for example, [A, B, C] with
                    // tokens [B] becomes [A, C]. apply() saves asynchronously.
                    SpacesApp.instance.sharedPreferences.edit()
                        .putString("unverified_purchases", newArr.toString()).apply()
                }
            } catch (e: JSONException) {
                Log.e("===DEBUG===", "RECEIPT VERIFY PROBLEM $e")
            }

        }
    }

    /**
     * offtime is forwarded unchanged as "Offtime" along with the app's CK value.
     */
    fun adsOff(offtime: Int, onSuccess: Runnable) {
        val params = ApiParams()
        params.put("CK", SpacesApp.instance.ck)
        params.put("Offtime", offtime)
        ApiQuery.post(ApiQuery.getAction("api/services"), "adsOff", params)
            .onSuccess(AdsOffSuccess(onSuccess))
            .execute()
    }

    fun adultConfirm(onSuccess: Runnable) {
        val params = ApiParams()
        params.put("CK", SpacesApp.instance.ck)
        ApiQuery.post(ApiQuery.getAction("api/services"), "adultConfirm", params)
            .onSuccess(AdultConfirmSuccess(onSuccess))
            .execute()
    }

    /**
     * Returns true only when the stored text parses as a non-empty array. Empty or malformed text
     * gives false.
     */
    fun haveUnverifiedPurchases(): Boolean {
        var haveUnverifiedPurchases = false
        val unverifiedArrayStr =
            SpacesApp.instance.sharedPreferences.getString("unverified_purchases", "")
        if (!TextUtils.isEmpty(unverifiedArrayStr)) {
            try {
                val qqq = JSONArray(unverifiedArrayStr)
                haveUnverifiedPurchases = qqq.length() > 0
            } catch (e: JSONException) {
                Log.e("===DEBUG===", "RECEIPT VERIFY PROBLEM $e")
            }

        }
        return haveUnverifiedPurchases
    }

    fun retryVerification(onSuccess: Runnable, onFail: Runnable) {
        val unverifiedArrayStr =
            SpacesApp.instance.sharedPreferences.getString("unverified_purchases", "")
        // With nothing stored, it returns without sending a request or calling either callback.
        if (TextUtils.isEmpty(unverifiedArrayStr)) return
        val purchases = ArrayList<String>()
        val params = ApiParams()
        try {
            val unverifiedArray = JSONArray(unverifiedArrayStr)
            for (i in 0 until unverifiedArray.length()) {
                val purchaseObj = JSONObject(unverifiedArray.getString(i))
                val tok = purchaseObj.getString("token")
                // Each stored purchase is sent as a "product:token" value under the "puRchases"
                // key, the same format verifyOnServer uses.
                params.put("puRchases", purchaseObj.getString("product") + ":" + tok)
                // The tokens are collected so the success handler receives exactly the purchases
                // that were sent.
                purchases.add(tok)
            }
        } catch (e: JSONException) {
            Log.e("===DEBUG===", "RECEIPT VERIFY PROBLEM $e")
        }

        ApiQuery.post(ApiQuery.getAction("api/services"), "verifyAndroidPurchase", params)
            .onSuccess(RetryVerificationSuccess(purchases, onSuccess))
            .onFailure(RetryVerificationFailure(onFail))
            .execute()
    }

    /**
     * Each filter is added only when it is positive or true, so the zero and false defaults leave
     * it out of the request.
     */
    fun searchCities(
        country: Int = 0, region: Int = 0, query: String, mixed: Boolean = false,
        offset: Int = 0, limit: Int = 0, onSuccess: (ArrayList<CountryModel>, ArrayList<CityModel>) -> Unit
    ) {
        val params = ApiParams()
        params.put("q", query)
        if (country > 0) params.put("C", country)
        if (region > 0) params.put("R", region)
        if (offset > 0) params.put("O", offset)
        if (limit > 0) params.put("L", limit)
        if (mixed) params.put("M", 1)

        // Only a success handler is registered. The callback gets the countries first, then the
        // cities, each in the server's order.
        ApiQuery.post(ApiQuery.getAction("api/services"), "searchCity", params)
            .onSuccess { _, response ->
                val countries = ArrayList<CountryModel>();
                val cArr = response.getJSONArray("countries")
                for (i in 0 until cArr.length()) {
                    val c = CountryModel()
                    c.setAttributes(cArr.getJSONObject(i))
                    countries.add(c)
                }
                val cities = ArrayList<CityModel>()
                val ctArr = response.getJSONArray("cities")
                for (i in 0 until ctArr.length()) {
                    val c = CityModel()
                    c.setAttributes(ctArr.getJSONObject(i))
                    cities.add(c)
                }
                onSuccess(countries, cities)
            }
            .execute()
    }

    /**
     * The purchase is stored before the request is sent, so a failed or interrupted verification
     * can later be resent by retryVerification.
     */
    fun verifyOnServer(productId: String, purchaseToken: String, onFail: Runnable) {
        synchronized(verifyLock) {
            try {
                val unverifiedArrayStr =
                    SpacesApp.instance.sharedPreferences.getString("unverified_purchases", "")
                var unverifiedArray: JSONArray? = null
                val newPurchase = JSONObject()
                newPurchase.put("product", productId)
                newPurchase.put("token", purchaseToken)
                if (!TextUtils.isEmpty(unverifiedArrayStr)) {
                    unverifiedArray = JSONArray(unverifiedArrayStr)
                } else {
                    unverifiedArray = JSONArray()
                }
                unverifiedArray!!.put(newPurchase)
                SpacesApp.instance.sharedPreferences.edit()
                    .putString("unverified_purchases", unverifiedArray.toString()).apply()
            } catch (e: JSONException) {
                Log.e("===DEBUG===", "RECEIPT VERIFY PROBLEM $e")
            }
        }

        val params = ApiParams()
        // Only the new purchase goes in this request, even when older unverified ones are stored.
        params.put("puRchases", "$productId:$purchaseToken")
        ApiQuery.post(ApiQuery.getAction("api/services"), "verifyAndroidPurchase", params)
            .onSuccess(VerifyOnServerSuccess(purchaseToken))
            .onFailure(VerifyOnServerFailure(onFail))
            .execute()
    }

    /**
     * Searches schools, universities and work places for the biography editor (services/
     * searchBiographyObject, named after its caller like searchCity). The caller gets the found
     * objects, the total and the text to show when nothing was found.
     */
    fun searchBiographyObject(
        type: Int, parentId: Long, query: String, offset: Int, limit: Int,
        onSuccess: (ArrayList<BiographyObjectModel>, Int, String) -> Unit
    ) {
        val params = ApiParams()
        params.put("T", type)
        // The parent id is sent only when it is positive.
        if (parentId > 0) params.put("P", parentId)
        params.put("q", query)
        if (offset > 0) params.put("O", offset)
        if (limit > 0) params.put("L", limit)
        ApiQuery.post(ApiQuery.getAction("api/services"), "searchBiographyObject", params)
            .onSuccess { _, response ->
                val objects = ArrayList<BiographyObjectModel>()
                val arr = response.optJSONArray("objects")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        objects.add(BiographyObjectModel().apply { setAttributes(arr.getJSONObject(i)) })
                    }
                }
                // A missing "objects" array gives an empty list. The total defaults to the list
                // size and the message defaults to an empty string.
                onSuccess(objects, response.optInt("total", objects.size), response.optString("empty_message", ""))
            }
            .execute()
    }

    /**
     * Turns ghost (invisible) mode on or off (services/switchGhost, named after its caller).
     */
    fun switchGhost(activate: Boolean, onSuccess: Runnable) {
        val params = ApiParams()
        params.put("CK", SpacesApp.instance.ck)
        // The flag is sent as 1 or 0 rather than as a boolean.
        params.put("Activate", if (activate) 1 else 0)
        ApiQuery.post(ApiQuery.getAction("api/services"), "switchGhost", params)
            .onSuccess { _, _ -> onSuccess.run() }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), 0)
            }
            .execute()
    }
}
