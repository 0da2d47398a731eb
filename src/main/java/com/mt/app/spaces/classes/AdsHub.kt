/*
 * Builds a pool of banner ad views for a feed or shared-zone screen and hands them out by index.
 * The inRussia flag chooses whether the pool holds Yandex or AdMob views. For shared-zone types,
 * the constructor creates twice the preload count, and szSetTrigger splits the pool into two
 * halves. getForShow serves from one half while szPrepare starts loading the other. Each flip of
 * szPrepare swaps the two roles. Load failures are reported through the listener classes, which
 * pass the next index back to loadBannerAd.
 */
package com.mt.app.spaces.classes

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.ReklamaController
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

class AdsHub(context: Context, type: Int) {
	object TYPE {
		const val LENTA = 1
		const val SHARED_ZONE = 2
		const val SHARED_ZONE_SHORT = 3
		const val SHARED_ZONE_SEARCH = 4
	}

//------------------------------------------------------------------

	companion object {
		init {
			// Registers a callback that fills TYPE_TO_YANDEX_UNIT_ID. Until that callback runs,
			// Yandex views are created without a unit id.
			ReklamaController.getYandexId { unitIds -> TYPE_TO_YANDEX_UNIT_ID = unitIds }
		}

		/**
		 * Number of views in one batch. Shared-zone types keep two batches, so one can load while
		 * the other is shown.
		 */
		val TYPE_TO_PRELOAD_CNT: Map<Int, Int> = hashMapOf(
				TYPE.LENTA to 2,
				TYPE.SHARED_ZONE to 4,
				TYPE.SHARED_ZONE_SHORT to 4,
				TYPE.SHARED_ZONE_SEARCH to 4
		)

		/**
		 * Every type maps to the same AdMob unit id string.
		 */
		val TYPE_TO_AD_MOB_UNIT_ID: Map<Int, String> = hashMapOf(
				TYPE.LENTA to "tXmk1Gb",
				TYPE.SHARED_ZONE to "tXmk1Gb",
				TYPE.SHARED_ZONE_SHORT to "tXmk1Gb",
				TYPE.SHARED_ZONE_SEARCH to "tXmk1Gb"
		)

		/**
		 * Written only by the getYandexId callback. Reading it earlier throws
		 * UninitializedPropertyAccessException, so check yandexInitialized first.
		 */
		lateinit var TYPE_TO_YANDEX_UNIT_ID: Map<Int, String>

		fun yandexInitialized(): Boolean {
			return ::TYPE_TO_YANDEX_UNIT_ID.isInitialized
		}
	}

	private val mType = type
	/**
	 * Fixed to true. With this value, the constructor fills mYandexAdsList and getForShow reads
	 * from it. AdMob views are created only when the flag is false.
	 */
	private val inRussia: Boolean = true
	private var mYandexAdsList: MutableList<BannerAdView> = ArrayList()
	private var mAdMobAdsList: MutableList<AdView> = ArrayList()
	/**
	 * Chooses the half that getForShow serves for shared-zone types. True offsets the index by the
	 * preload count and false serves from zero. szPrepare toggles it.
	 */
	private var szSetTrigger = true
	private var adsLoading = arrayListOf(false, false)

//------------------------------------------------------------------

	private inner class YandexSpacAdListener(val loadQueue: Int, val index: Int, val next: Boolean, val lastIndex: Int? = null) : BannerAdEventListener {
		var firstLoad = true
		override fun onAdLoaded() {
		}

		override fun onImpression(impressionData: ImpressionData?) {
		}

		// On the first failure seen by this listener, asks loadBannerAd for index + 1 with the
		// same queue, direction and stop index. firstLoad stops a repeated callback from advancing
		// the chain twice.
		override fun onAdFailedToLoad(adRequestError: AdRequestError) {
			val error = String.format(
					"code: %d, description: %s", adRequestError.code, adRequestError.description)
			val message = "The previous yandex banner ad failed to load with error: $error. Attempting to load the next banner ad in the items list."
			if (firstLoad) {
				loadBannerAd(loadQueue, index + 1, next, lastIndex)
				firstLoad = false
			}
			return
		}

		override fun onAdClicked() {
		}

		override fun onLeftApplication() {
		}

		override fun onReturnedToApplication() {
		}

	}

	private inner class AdMobSpacAdListener(val loadQueue: Int, val index: Int, val next: Boolean, val lastIndex: Int? = null) : AdListener() {
		var firstLoad = true
		override fun onAdLoaded() {
		}

		/**
		 * Same one-time forward to the next index as the Yandex listener.
		 */
		override fun onAdFailedToLoad(loadAdError: LoadAdError) {
			val error = String.format(
					"domain: %s, code: %d, message: %s",
					loadAdError.domain, loadAdError.code, loadAdError.message)
			val message = "The previous google banner ad failed to load with error: $error. Attempting to load the next banner ad in the items list."
			if (firstLoad) {
				loadBannerAd(loadQueue, index + 1, next, lastIndex)
				firstLoad = false
			}
			return
		}
	}

	private fun loadBannerAd(loadQueue: Int, index: Int, next: Boolean, lastIndex: Int? = null) {
	}

	private fun getAdSize(context: Context): com.google.android.gms.ads.AdSize {
		val density = SpacesApp.instance.resources.displayMetrics.density
		val adWidthPixels = SpacesApp.instance.resources.displayMetrics.widthPixels
		// Converts the screen width from pixels to dp, for example 1080 px at density 2.75 gives
		// 392. The adaptive size helpers use this dp width.
		val adWidth = (adWidthPixels.toFloat() / density).toInt()
		// Shared-zone short and search screens get anchored adaptive banners. Every other type
		// gets inline adaptive banners.
		return when (mType) {
			TYPE.SHARED_ZONE_SHORT, TYPE.SHARED_ZONE_SEARCH ->
			com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
			else ->
			com.google.android.gms.ads.AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, adWidth)
		}
	}

	private fun createYandexAdsView(context: Context, type: Int): BannerAdView {
		return BannerAdView(context).apply {
			// The width spans the full screen and the height follows the 320x100 banner format.
			setAdSize(AdSize.flexibleSize(AdSize.FULL_SCREEN.width, AdSize.BANNER_320x100.height))
			if (yandexInitialized()) {
				setAdUnitId(TYPE_TO_YANDEX_UNIT_ID[type]!!)
			}
		}
	}

	private fun createAdMobAdsView(context: Context, type: Int): AdView {
		return AdView(context).apply {
			adSize = getAdSize(context)
			adUnitId = TYPE_TO_AD_MOB_UNIT_ID[type]!!
		}
	}

//------------------------------------------------------------------

	fun destroy() {
		// Destroys every view in both pools. The lists themselves are left unchanged.
		for (ad in mAdMobAdsList) {
			ad.destroy()
		}
		for (ad in mYandexAdsList) {
			ad.destroy()
		}
	}

	fun getForShow(index: Int): View? {
		// Only shared-zone types with szSetTrigger true are offset. With SHARED_ZONE and the
		// trigger true, index 1 maps to view 5 of the 8 views.
		val cntPerOneShow = if ((mType != TYPE.SHARED_ZONE) && (mType != TYPE.SHARED_ZONE_SHORT) && (mType != TYPE.SHARED_ZONE_SEARCH) || (!szSetTrigger)) {
			0
		} else {
			TYPE_TO_PRELOAD_CNT[mType]!!
		}
		val viewIndex = index + cntPerOneShow
		val adsList: List<ViewGroup> = (if (inRussia) mYandexAdsList else mAdMobAdsList) as List<ViewGroup>
		if (viewIndex >= adsList.size) {
			return null
		}
		// Returns the same view object for a given viewIndex on every call.
		// Toolkit.deleteViewFromParent is applied to it before it is handed back.
		return adsList[viewIndex].apply {
			Toolkit.deleteViewFromParent(this)
		}
	}

	fun pause() {
		// Only AdMob views are paused or resumed here.
		for (ad in mAdMobAdsList) {
			ad.pause()
		}
	}

	fun resume() {
		for (ad in mAdMobAdsList) {
			ad.resume()
		}
	}

	fun szPrepare() {
		// The toggle happens before the ads-off check, so the half that getForShow serves flips
		// even when no load is started.
		szSetTrigger = !szSetTrigger
		if (AppAccountManager.instance.isAuth() && SpacesApp.instance.user!!.isReklamaOff) {
			return
		}
		if (szSetTrigger) {
			// With the trigger true, getForShow serves views 4–7, so loading restarts on queue 0
			// at view 0 and runs up to the preload count.
			loadBannerAd(0, 0, false, TYPE_TO_PRELOAD_CNT[mType]!!)
		} else {
			// With the trigger false, getForShow serves views 0–3, so queue 1 loads views 4 to 8,
			// taking SHARED_ZONE as the example.
			loadBannerAd(1, TYPE_TO_PRELOAD_CNT[mType]!!, false, TYPE_TO_PRELOAD_CNT[mType]!! * 2)
		}
	}

//------------------------------------------------------------------

	init {
		// Pools are built only for the four TYPE codes, and not for an authenticated user whose
		// account has ads off. Otherwise the lists stay empty and getForShow always returns null.
		if (!(AppAccountManager.instance.isAuth() && SpacesApp.instance.user!!.isReklamaOff) && (type == TYPE.LENTA || type == TYPE.SHARED_ZONE ||
						type == TYPE.SHARED_ZONE_SHORT || type == TYPE.SHARED_ZONE_SEARCH)) {
			val pullFactor = if ((type == TYPE.SHARED_ZONE) || (type == TYPE.SHARED_ZONE_SHORT) ||
					(type == TYPE.SHARED_ZONE_SEARCH))
				2
			else
				1
			// Gives 2 views for LENTA and 8 for each shared-zone type.
			val preloadCnt = pullFactor * TYPE_TO_PRELOAD_CNT[type]!!
			for (i in 0 until preloadCnt) {
				if (inRussia) {
					mYandexAdsList.add(createYandexAdsView(context, mType))
				} else {
					mAdMobAdsList.add(createAdMobAdsView(context, mType))
				}
			}
			// The first load starts at view 0. Its stop index is null for LENTA and equals the
			// preload count for shared-zone types, which covers the first half only.
			loadBannerAd(0, 0, false, if ((mType != TYPE.SHARED_ZONE) && (mType != TYPE.SHARED_ZONE_SHORT)
					&& (mType != TYPE.SHARED_ZONE_SEARCH)) null else TYPE_TO_PRELOAD_CNT[mType])
		}
	}
}
