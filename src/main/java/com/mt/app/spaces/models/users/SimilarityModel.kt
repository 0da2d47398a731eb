/*
 * Holds a similarity value together with a list of explanation entries, a link for further
 * explanation and a string bound to the "more_explain_cnt" key. display renders the model into a
 * SimilarityView. Each nested ExplainModel pairs a name with a list of values and has no display
 * of its own. Both classes get Parcelable creators from PJModel.
 */
package com.mt.app.spaces.models.users

import android.content.Context
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.users.SimilarityView
import java.util.ArrayList

class SimilarityModel: BaseModel()
{
    @ModelField(json = Contract.SIMILARITY)
    var similarity = 0
    /**
     * Bound to a key whose name suggests a count, but the field is typed as a String and starts
     * out empty.
     */
    @ModelField(json = Contract.MORE_EXPLAIN_CNT)
    var moreExplainStr = ""
    @ModelField(json = Contract.EXPLAIN_URL)
    var explainURL = ""
    /**
     * Starts as an empty list rather than null, so readers can iterate it without a null check.
     */
    @ModelField(json = Contract.EXPLAIN)
    var explains = ArrayList<ExplainModel>()

    object Contract: BaseModel.Contract()
    {
        const val SIMILARITY = "similarity"
        const val EXPLAIN = "explain"
        const val MORE_EXPLAIN_CNT = "more_explain_cnt"
        const val EXPLAIN_URL = "explain_url"
    }

    companion object
    {
        @JvmField val CREATOR = PJModel.parcelableCreator<SimilarityModel>()
    }

    override fun clone(): Any = super.clone()

    override fun display(context: Context): View
    {
        val view = SimilarityView(context)
        view.setModel(this)
        return view
    }

    /**
     * Has its own nested Contract, so Contract.NAME and Contract.VALUES inside this class resolve
     * to that object, not to the outer one.
     */
    class ExplainModel: BaseModel()
    {
        @ModelField(json = Contract.NAME)
        var name = ""
        @ModelField(json = Contract.VALUES)
        var values = ArrayList<BaseModel>()

        object Contract: BaseModel.Contract()
        {
            const val NAME = "name"
            const val VALUES = "values"
        }

        companion object
        {
            @JvmField val CREATOR = PJModel.parcelableCreator<ExplainModel>()
        }

        override fun clone(): Any = super.clone()
    }
}
