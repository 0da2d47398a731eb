/*
 * Sends requests to the site's API over OkHttp and routes the JSON answers to caller-supplied
 * handlers. A query is made by the companion's get or post and set up with chained setters, and
 * then execute builds the URL, body and headers. execute either enqueues the call or runs it
 * blocking, depending on the thread. Responses go through processResponse, which tracks server
 * time and handles auth errors and captchas by showing UI that edits params and calls execute
 * again on the same query; only then does it pick specialCallback, successHandler or failHandler.
 * The companion holds the shared clients and a code-to-message table, and initClient must run
 * before execute or cancelRequestsByTAG can use client.
 */
package com.mt.app.spaces.classes.api

import android.net.Uri
import android.os.Looper
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.network.WebviewCookieHandler
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.views.CaptchaView
import com.squareup.picasso.OkHttp3Downloader
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.Proxy
import java.net.URLEncoder
import kotlin.jvm.JvmStatic
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ForwardingSink
import okio.ForwardingSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.source
import org.json.JSONException
import org.json.JSONObject

class ApiQuery {
	/**
	 * execute runs asynchronously when called on the main thread without forceSync, or anywhere
	 * once forceAsync is set, so forceAsync wins when both are set.
	 */
	private var forceSync: Boolean = false
	private var forceAsync: Boolean = false

	/**
	 * Appended to action as "<apiMethod>/" to form the URL; get leaves it null, so the URL is the
	 * action alone.
	 */
	private var apiMethod: String? = null

	/**
	 * POST fields; the captcha and last-digits flows edit this same object before sending the
	 * query again.
	 */
	internal var params: ApiParams? = null
	/**
	 * Added as URL query parameters for both GET and POST.
	 */
	private var getParams: ApiParams? = null

	/**
	 * On the async path this is handed straight to enqueue, so processResponse never runs; on the
	 * blocking path processResponse calls it in place of successHandler and failHandler.
	 */
	internal var specialCallback: Callback? = null

	/**
	 * Set as the request tag so cancelRequestsByTAG can find the call.
	 */
	private var mTag: String? = null
	private var action: String? = null
	private var ua: String? = null

	/**
	 * POST or GET from the companion; a query built with the plain constructor keeps 0, gets no
	 * body and no progress client.
	 */
	private var method: Int = 0

	private var successHandler: ((code: Int, response: JSONObject) -> Unit)? = null
	var failHandler: ((code: Int, response: JSONObject?) -> Unit)? = null
	private var captchaSuccessHandler: ((code: Int, response: JSONObject?) -> Unit)? = null
	/**
	 * Set when the user submits a captcha and never reset in this class, so captchaSuccessHandler
	 * runs for that response and every later one.
	 */
	private var captchaEntered: Boolean = false
	var progressHandler: ((current: Long, total: Long) -> Unit)? = null

	/**
	 * Reads the whole body as text, checks it for auth and captcha codes, then picks one handler.
	 * Early returns mean no handler runs for missing bodies, ERR_AUTH_REQUIRED, type-7 auth errors
	 * and captcha prompts. The finally block closes the response on every path.
	 */
	@Throws(IOException::class)
	internal fun processResponse(action: String, call: Call, response: Response) {
		// A copy taken on entry: the captcha dialog branch returns before the check at the end, so
		// captchaSuccessHandler only fires for a response that arrives after a captcha was
		// submitted.
		var captchaEntered = this.captchaEntered

		var bodyString = ""
		try {
			// A response without a body ends here with no handler called; finally still closes it.
			val body = response.body ?: return
			var error = false
			try {
				if (!response.isSuccessful) {
					bodyString = body.string()
					error = true
				} else {
					// The media type is compared whole, charset included, so any other content
					// type counts as an error while bodyString stays empty; the JSON parse in the
					// error block then throws and no toast or failHandler runs, only
					// specialCallback.
					if (ApiQuery.JSON_TYPE != body.contentType()) {
						error = true
					} else {
						bodyString = body.string()
						val res = JSONObject(bodyString)
						// Keeps the app's offset to the server clock current from any answer that
						// carries "time".
						if (res.has("time") && !res.isNull("time")) {
							SpacesApp.instance.setServerTimeDiff(res.getInt("time"))
						}

						val code = res.getInt("code")
						// The account is dropped and the query ends silently; no handler hears
						// about it.
						if (code == ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED) {
							AppAccountManager.instance.clearAccount(false)
							return
						}

						val noParsingActions = listOf("getTopCounts", "getCommonLinksInfo", "check", "getAndroidTransferInfo")

						// Auth-error handling is skipped for these methods and for the sidebar
						// action posted with method "get".
						if (!noParsingActions.contains(apiMethod) && !(getAction("api/sidebar") == this.action && apiMethod == "get")) {
							val activity = SpacesApp.instance.currentActivity
							// 1006: authorization error
							if (code == ApiConst.API_CODE.AUTH.ERR_AUTH_ERROR) {
								AppAccountManager.instance.setAuthError(true)
								val type = res.getInt("auth_errror")
								// Type 7 shows the last-digits form outside MainActivity and
								// returns without calling any handler; the form retries this query
								// with the digits when done.
								if (type == ApiConst.AUTH_ERROR.LAST_PHONE_DIGITS_REQUIRED) {
									if (activity != null && activity !is MainActivity) {
										val form = res.getJSONObject("lastDigitsForm")
										SpacesApp.runUI {
											activity.showLastDigits(form.getString("phone"), form.getString("tickets_link")) { digits ->
												// the entered digits go with the query sent again
												params?.remove("last_digits")
												params?.put("last_digits", digits)
												execute()
											}
											if (form.has("error") && !form.isNull("error")) {
												val formError = form.getString("error")
												if (!TextUtils.isEmpty(formError)) {
													SpacesApp.instance.showToast(formError, Toast.LENGTH_SHORT)
												}
											}
										}
									}
									return
								} else if (type == ApiConst.AUTH_ERROR.CAPTCHA_REQUIRED) {
									if (activity != null && activity !is MainActivity) {
										val form = res.optJSONObject("globalCaptchaForm")
										if (form != null) {
											SpacesApp.runUI {
												activity.showGlobalCaptcha(form.getString("captcha_url"), CaptchaCodeHandler(this@ApiQuery))
												if (form.has("error") && !form.isNull("error")) {
													val formError = form.getString("error")
													if (!TextUtils.isEmpty(formError)) {
														activity.showSnackBar(formError, Snackbar.LENGTH_SHORT)
													}
												}
											}
										}
									}
								} else {
									// Any other auth-error type sends the user back to the
									// domain's main page and hides both auth forms.
									val currentActivity = SpacesApp.instance.currentActivity
									if (currentActivity !is MainActivity) {
										MainActivity.redirectOnClick(null, Const.domain)
									}
									currentActivity?.hideLastDigits()
									currentActivity?.hideGlobalCaptcha()
								}
							} else {
								// The first normal answer after an auth error clears the flag,
								// closes the forms and redirects once.
								if (AppAccountManager.instance.isAuthError()) {
									AppAccountManager.instance.setAuthError(false)
									SpacesApp.instance.currentActivity?.hideLastDigits()
									SpacesApp.instance.currentActivity?.hideGlobalCaptcha()
									MainActivity.redirectOnClick(null, Const.domain)
								}
							}
						}

						// 1: the server asks for a captcha
						if (code == ApiConst.API_CODE.COMMON.ERR_NEED_CAPTCHA) {
							val captchaUrl = res.getString("captcha_url")
							SpacesApp.runUI {
								val activity = SpacesApp.instance.currentActivity
								if (activity != null) {
									val view = CaptchaView(activity, captchaUrl)
									val dialog = AlertDialog.Builder(activity, R.style.Theme_Spaces_Dialog)
											.setTitle(R.string.enter_captcha)
											.setView(view)
											.setPositiveButton(android.R.string.ok) { _, _ ->
												SpacesApp.runBackground {
													// An empty code only shows an error; the query is
													// not sent again and no handler runs.
													if (!TextUtils.isEmpty(view.code)) {
														this@ApiQuery.captchaEntered = true
														captchaEntered = true
														// The same code goes under both "code" and
														// "captcha_code", each removed first.
														params?.let { params ->
															params.remove("code")
															params.put("code", view.code)
															params.remove("captcha_code")
															params.put("captcha_code", view.code)
														}
														execute()
													} else {
														SpacesApp.instance.setError(SpacesApp.s(R.string.empty_captcha))
													}
												}
											}
											.create()
									dialog.show()
									// Called after show, when the dialog's window exists, so the
									// dialog wraps the captcha view instead of using the theme's
									// width.
									dialog.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
								}
							}
							// No handler runs for this response; the query sent from the dialog
							// gets its own.
							return
						}
						if (code != ApiConst.API_CODE.COMMON.SUCCESS) {
							error = true
						} else {
							// specialCallback takes precedence over successHandler.
							if (specialCallback != null) {
								specialCallback!!.onResponse(call, response)
							} else {
								if (successHandler != null) {
									try {
										// A JSONException thrown inside the handler is swallowed
										// here, so it cannot reach the outer catch and also
										// trigger failHandler.
										successHandler!!(response.code, res)
									} catch (ignored: JSONException) {
									}

								}
							}
						}
					}
				}
			} catch (e: JSONException) {
				// malformed answer
				if (specialCallback != null) {
					specialCallback!!.onResponse(call, response)
				} else {
					try {
						// Malformed JSON gives failHandler a null body with the HTTP status code.
						failHandler?.invoke(response.code, null)
					} catch (ignored: JSONException) {
					}
				}
				return
			}
			if (error) {
				if (specialCallback != null) {
					specialCallback!!.onResponse(call, response)
				} else if (failHandler == null) {
					try {
						val res = JSONObject(bodyString)
						if (res.getInt("code") != ApiConst.API_CODE.AUTH.ERR_AUTH_ERROR || res.has("error")) {
							SpacesApp.instance.showToast(getCodeString(res), Toast.LENGTH_SHORT)
						}
					} catch (e: JSONException) {
						// malformed answer
						return
					}

				} else {
					try {
						// failHandler receives the parsed error body; if the body is not JSON it
						// is not called.
						failHandler!!(response.code, JSONObject(bodyString))
					} catch (ignored: JSONException) {
					}

				}
			}
			// Runs after both success and error handling.
			if (captchaEntered) {
				if (captchaSuccessHandler != null) {
					try {
						captchaSuccessHandler!!(response.code, JSONObject(bodyString))
					} catch (ignored: JSONException) {
					}

				}
			}
		} finally {
			// Also covers the early returns above.
			response.close()
		}
	}

	/**
	 * Goes offline-check, URL, headers, body, then client choice and call. Offline or with an
	 * invalid URL it returns without calling any handler.
	 */
	fun execute() {
		if (!SpacesApp.instance.isOnline) {
			return
		}
		// For example getAction("api/sidebar") with apiMethod "get" gives Const.domain +
		// "api/sidebar/get/"; a null apiMethod leaves the action unchanged.
		var url = "$action${apiMethod?.let { "$it/" } ?: ""}".toHttpUrlOrNull()
		if (getParams != null) {
			if (url != null) {
				val urlBuilder = url.newBuilder()
				for (param in getParams!!.list) {
					urlBuilder.addQueryParameter(param.key, param.value)
				}
				url = urlBuilder.build()
			}
		}
		if (url == null) {
			return
		}
		// Passed to processResponse as its action argument.
		val finalUrl = url.toString()
		val requestBuilder = Request.Builder().url(url)

		val headers = Headers.Builder()
		headers.add("x-proxy", "spaces")
		// headers() replaces every header set so far, so it must come before User-Agent is added
		// below.
		requestBuilder.headers(headers.build())

		// Starts as the shared client; a GET with progress swaps in its own client.
		var clientReference: WeakReference<OkHttpClient?> = WeakReference(client)

		// Post
		if (method == POST) {
			val body: RequestBody
			// POST requires params; any file entry switches the whole body to multipart.
			if (params!!.hasFile()) { //multipart data
				val newBody = MultipartBody.Builder().setType("multipart/form-data".toMediaTypeOrNull()!!)
				for (param in params!!.list) {
					if (param.isFile) {
						try {
							// The file name is URL-encoded as UTF-8 and its type comes from
							// Toolkit.getMimeType.
							newBody.addFormDataPart(param.key, URLEncoder.encode(param.file!!.name, "utf-8"), param.file!!.asRequestBody(Toolkit.getMimeType(Uri.fromFile(param.file!!)).toMediaTypeOrNull()))
						} catch (ignored: UnsupportedEncodingException) {

						}
					} else if (param.isFileUri) {
						try {
							// The stream is opened in writeTo and closed by use after writing, so
							// nothing is left open when the body is never written.
							// streams the picked content straight into the request
							val reqBody = object : RequestBody() {
								override fun contentType(): MediaType? {
									return SpacesApp.instance.contentResolver.getType(param.fileUri!!)?.toMediaTypeOrNull()
								}

								@Throws(IOException::class)
								override fun writeTo(sink: BufferedSink) {
									SpacesApp.instance.contentResolver.openInputStream(param.fileUri!!)?.source()?.use { source -> sink.writeAll(source) }
								}
							}
							newBody.addFormDataPart(
									param.key,
									URLEncoder.encode(param.fileName, "utf-8"),
									reqBody
							)
						} catch (ignored: UnsupportedEncodingException) {

						}
					} else {
						// Plain fields need a non-null value in both body forms.
						newBody.addFormDataPart(param.key, param.value!!)
					}
				}
				body = newBody.build()
			} else {
				val newBody = FormBody.Builder()
				for (param in params!!.list) {
					newBody.add(param.key, param.value!!)
				}
				body = newBody.build()
			}
			// With a progress handler the body is wrapped so each written chunk reports bytes
			// sent.
			if (progressHandler != null) {
				val progressRequestBody = ProgressRequestBody(body, object : ProgressListener {
					override fun onProgress(bytesWritten: Long, totalSize: Long) {
						if (progressHandler != null) {
							progressHandler!!(bytesWritten, totalSize)
						}
					}
				})
				requestBuilder.post(progressRequestBody)
			} else {
				requestBuilder.post(body)
			}
		} else if (method == GET) {
			// Download progress needs a network interceptor, so a separate client is built from a
			// fresh builder; it does not share client's cookie jar, proxy setting or connection
			// pool.
			if (progressHandler != null) {
				val progressClient = OkHttpClient.Builder().addNetworkInterceptor(object : Interceptor {
					@Throws(IOException::class)
					override fun intercept(chain: Interceptor.Chain): Response {
						val request = chain.request()
						val originalResponse = chain.proceed(request)
						val builder = originalResponse.newBuilder()
						// Progress is reported as processResponse reads the body text.
						builder.body(ProgressResponseBody(originalResponse.body!!, object : ProgressListener {
							override fun onProgress(bytesWritten: Long, totalSize: Long) {
								if (progressHandler != null) {
									progressHandler!!(bytesWritten, totalSize)
								}
							}
						}))
						return builder.build()
					}
				}).build()
				clientReference = WeakReference(progressClient)
			}
		}

		if (ua != null) {
			requestBuilder.addHeader("User-Agent", ua!!)
		}
		if (mTag != null) {
			requestBuilder.tag(mTag)
		}

		val request = requestBuilder.build()

		// On the main thread with no flags the call is enqueued; on a worker thread it blocks;
		// forceAsync enqueues from any thread.
		if ((Looper.myLooper() == Looper.getMainLooper() && !forceSync) || forceAsync) {
			val requestClient = clientReference.get()
			if (requestClient != null) {
				val call: Call? = requestClient.newCall(request)

				if (call != null) {
					call.enqueue(specialCallback ?: object : Callback {
						override fun onFailure(call: Call, e: IOException) {
							try {
								// A network failure reaches failHandler as code 200 with a null
								// body.
								failHandler?.invoke(200, null)
							} catch (ignored: JSONException) {
							}
						}

						@Throws(IOException::class)
						override fun onResponse(call: Call, response: Response) {
							processResponse(finalUrl, call, response)
						}
					})
				}
			}
		} else {
			var call: Call? = null
			var response: Response? = null
			try {
				// Blocking path: IOExceptions go to specialCallback.onFailure if a call was made,
				// otherwise to failHandler with 200 and null.
				call = clientReference.get()!!.newCall(request)
				response = call.execute()
				processResponse(finalUrl, call, response)
			} catch (e: IOException) {
				if (specialCallback != null) {
					if (call != null) {
						specialCallback!!.onFailure(call, e)
					}
				} else if (failHandler != null) {
					try {
						failHandler!!(200, null)
					} catch (ignored: JSONException) {
					}

				}
			} finally {
				if (response != null) {
					response.close()
				}
			}

		}
	}

	fun forceAsync(): ApiQuery {
		forceAsync = true
		return this
	}

	fun forceSync(): ApiQuery {
		forceSync = true
		return this
	}

	/**
	 * Called with the response after a captcha was submitted; see captchaEntered.
	 */
	fun onCaptchaSuccess(handler: (code: Int, response: JSONObject?) -> Unit): ApiQuery {
		captchaSuccessHandler = handler
		return this
	}

	fun onFailure(handler: (code: Int, response: JSONObject?) -> Unit): ApiQuery {
		failHandler = handler
		return this
	}

	fun onProgress(handler: (current: Long, total: Long) -> Unit): ApiQuery {
		progressHandler = handler
		return this
	}

	fun onSuccess(handler: (code: Int, response: JSONObject) -> Unit): ApiQuery {
		successHandler = handler
		return this
	}

	fun setGetParams(getRequestParams: ApiParams?): ApiQuery {
		this.getParams = getRequestParams
		return this
	}

	/**
	 * Replaces processResponse on the async path; see specialCallback.
	 */
	fun setResponseCallback(special: Callback?): ApiQuery {
		this.specialCallback = special
		return this
	}


	fun setTag(tag: String?): ApiQuery {
		mTag = tag
		return this
	}

	/**
	 * Not chainable; get and post already set the app's user agent.
	 */
	fun setUserAgent(ua: String?) {
		this.ua = ua
	}


	/**
	 * Wraps a response body so that reading it reports cumulative bytes read against
	 * contentLength, which may be -1 when the length is unknown.
	 */
	private class ProgressResponseBody(val responseBody: ResponseBody, val progressListener: ProgressListener) : ResponseBody() {
		private var bufferedSource: BufferedSource? = null

		override fun contentType(): MediaType? {
			return responseBody.contentType()
		}

		override fun contentLength(): Long {
			return responseBody.contentLength()
		}

		override fun source(): BufferedSource {
			// Built once and cached, so repeated source() calls share one counter.
			if (bufferedSource == null) {
				bufferedSource = source(responseBody.source()).buffer()
			}
			return bufferedSource!!
		}

		private fun source(source: Source): Source {
			return object : ForwardingSource(source) {
				internal var totalBytesRead = 0L

				@Throws(IOException::class)
				override fun read(sink: Buffer, byteCount: Long): Long {
					val bytesRead = super.read(sink, byteCount)
					// read() returns the number of bytes read, or -1 if this source is exhausted.
					totalBytesRead += if (bytesRead != -1L) bytesRead else 0
					progressListener.onProgress(totalBytesRead, responseBody.contentLength())
					return bytesRead
				}
			}
		}
	}

	/**
	 * Wraps a request body and reports bytes written through mListener during writeTo.
	 */
	inner class ProgressRequestBody(private val mDelegate: RequestBody?, private val mListener: ProgressListener) : RequestBody() {

		private var mCountingSink: CountingSink? = null

		override fun contentType(): MediaType? {
			return mDelegate!!.contentType()
		}

		/**
		 * An IOException from the delegate is printed and reported as -1, meaning unknown length.
		 */
		override fun contentLength(): Long {
			try {
				return mDelegate!!.contentLength()
			} catch (e: IOException) {
				e.printStackTrace()
			}

			return -1
		}

		@Throws(IOException::class)
		override fun writeTo(sink: BufferedSink) {
			// A new sink per writeTo makes the count start at zero each time the body is written.
			mCountingSink = CountingSink(sink)
			val bufferedSink = mCountingSink!!.buffer()
			mDelegate!!.writeTo(bufferedSink)
			// Pushes the buffered tail through the counting sink; without it the last bytes would
			// not be written or counted.
			bufferedSink.flush()
		}

		private inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {

			private var bytesWritten: Long = 0

			@Throws(IOException::class)
			override fun write(source: Buffer, byteCount: Long) {
				super.write(source, byteCount)
				bytesWritten += byteCount
				// For example a 1000-byte body written in chunks of 400, 400 and 200 reports 400,
				// 800 and 1000 against 1000.
				mListener.onProgress(bytesWritten, contentLength())
			}
		}
	}

	interface ProgressListener {
		fun onProgress(bytesWritten: Long, totalSize: Long)
	}

	companion object {
		private val JSON_TYPE: MediaType?
		private val POST = 1
		private val GET = 2

		/**
		 * Null until initClient runs; the picture clients are built in init.
		 */
		private var client: OkHttpClient? = null
		private var pictureCacheClient: OkHttpClient? = null
		private var pictureClient: OkHttpClient? = null
		private val codeStrings: SparseIntArray

		private var UNKNOWN_ERROR: Int? = null

		/**
		 * Both picture clients follow redirects, use the WebView cookie store and set the app's
		 * user agent on each request; only the cached one keeps a 200 MiB (209,715,200-byte) disk
		 * cache in cacheDir.
		 */
		init {
			pictureCacheClient = OkHttpClient()
					.newBuilder()
					.followRedirects(true)
					.followSslRedirects(true)
					.cookieJar(WebviewCookieHandler())
					.cache(Cache(SpacesApp.instance.cacheDir, 200L * 1024 * 1024))
					.addInterceptor { chain ->
						chain.proceed(chain.request().newBuilder()
								.addHeader("User-Agent", SpacesApp.instance.userAgent!!).build())
					}
					.build()

			pictureClient = OkHttpClient()
					.newBuilder()
					.followRedirects(true)
					.followSslRedirects(true)
					.cookieJar(WebviewCookieHandler())
					.addInterceptor { chain ->
						chain.proceed(chain.request().newBuilder()
								.addHeader("User-Agent", SpacesApp.instance.userAgent!!).build())
					}
					.build()

			JSON_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()

			codeStrings = SparseIntArray()

			// maps every API code constant to the string resource named <group>_<constant>
			val codeClasses = ApiConst.API_CODE::class.java.classes

			// For example field ERR_NEED_CAPTCHA in nested class COMMON maps its int value to the
			// id of R.string.COMMON_ERR_NEED_CAPTCHA; fields without a matching resource or int
			// value are skipped by the catch.
			for (clazz in codeClasses) {
				val className = clazz.simpleName
				val declaredFields = clazz.fields
				for (field in declaredFields) {
					try {
						val fieldName = "${className}_${field.name}"
						val resourceField = R.string::class.java.getField(fieldName)
						codeStrings.put(field.getInt(null), resourceField.getInt(null))
					} catch (ignored: Exception) {

					}

				}

			}

			try {
				// Fallback message for codes missing from codeStrings; stays null if the resource
				// does not exist.
				UNKNOWN_ERROR = R.string::class.java.getField("COMMON_ERR_UNKNOWN_ERROR").getInt(null)
			} catch (ignored: Exception) {
			}

		}

		/**
		 * Only calls on the shared client are searched, so GETs that went through a progress
		 * client are not cancelled here.
		 */
		fun cancelRequestsByTAG(tag: String, mayInterruptIfRunning: Boolean) {
			for (call in client!!.dispatcher.queuedCalls()) {
				if (tag == call.request().tag())
					call.cancel()
			}
			if (mayInterruptIfRunning) {
				for (call in client!!.dispatcher.runningCalls()) {
					if (tag == call.request().tag())
						call.cancel()
				}
			}
		}

		@JvmStatic
		fun get(action: String): ApiQuery {
			val apiQuery = ApiQuery()
			apiQuery.action = action
			apiQuery.setUserAgent(SpacesApp.instance.userAgent)
			apiQuery.method = GET
			return apiQuery
		}

		fun getCachedDownloader(): OkHttp3Downloader {
			return OkHttp3Downloader(pictureCacheClient)
		}

		@JvmStatic
		fun getCodeString(code: Int): String {
			// Unknown codes fall back to UNKNOWN_ERROR, which must have been found in init.
			return SpacesApp.s(codeStrings.get(code, UNKNOWN_ERROR!!))
		}

		@JvmStatic
		fun getCodeString(response: JSONObject): String {
			try {
				val code = response.getInt("code")
				return if (code == ApiConst.API_CODE.COMMON.ERR_NOT_ENOUGH_KARMA) {
					Toolkit.processText(response.getString("message")).toString()
				} else {
					if (response.has("error")) {
						Toolkit.processText(response.getString("error")).toString()
					} else {
						getCodeString(code)
					}
				}

			} catch (e: JSONException) {
				return ""
			}

		}

		fun getDownloader(): OkHttp3Downloader {
			return OkHttp3Downloader(pictureClient)
		}

		@JvmStatic
		fun initClient() {
			// Calling it again replaces the client; calls already made stay on the old one.
			client = OkHttpClient()
					.newBuilder()
					.followRedirects(true)
					.followSslRedirects(true)
					.proxy(Proxy.NO_PROXY)
					.cookieJar(WebviewCookieHandler())
					.build()
		}

		fun onConnectionAvailable() {
			if (client != null) {
				// Drops pooled connections so calls after a connectivity change open fresh ones.
				client!!.connectionPool.evictAll()
			}
		}

		@JvmStatic
		fun post(action: String, apiMethod: String?, params: ApiParams?): ApiQuery {
			val apiQuery = ApiQuery()
			apiQuery.params = params
			apiQuery.action = action
			apiQuery.apiMethod = apiMethod
			apiQuery.setUserAgent(SpacesApp.instance.userAgent)
			apiQuery.method = POST
			return apiQuery
		}

		@JvmStatic
		fun getAction(action: String): String {
			return Const.domain + action + "/"
		}
	}

}
