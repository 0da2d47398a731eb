/*
 * Declares what a provider supplies: API params, a type, a page, and saving params.
 */
package com.mt.app.spaces.fragments

import com.mt.app.spaces.classes.api.ApiParams

interface ParamsProvider {
    fun addParams() : ApiParams
    fun getType(): Int
    fun getPage(): Int
    fun savePlainParams(params: ApiParams)
}
