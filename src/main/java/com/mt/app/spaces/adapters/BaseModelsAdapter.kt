package com.mt.app.spaces.adapters

import android.content.Context
import android.widget.BaseAdapter
import com.mt.app.spaces.models.base.BaseModel

/**
 * List adapter over a list of models; subclasses make the rows.
 */
abstract class BaseModelsAdapter(val context: Context, private val models: ArrayList<out BaseModel>) : BaseAdapter() {

    override fun getCount(): Int = models.size

    override fun getItem(position: Int): BaseModel = models[position]

    override fun getItemId(position: Int): Long = position.toLong()
}
