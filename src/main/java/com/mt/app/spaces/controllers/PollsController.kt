/*
 * Sends poll requests to the api/polls action and turns the JSON replies into poll models that are
 * passed to callbacks. Each method builds an ApiParams set and posts it under a method name:
 * create, delete, getPollForEdit, vote or wipe. It then runs the query and calls the caller's
 * lambda only from the success handler. The create, delete, vote and wipe calls also send the
 * app's CK value, while getPollForEdit sends only the poll id. No state is kept between calls.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.polls.PollForEditModel
import com.mt.app.spaces.models.polls.PollModel

object PollsController
{
    // Serves both creating and editing a poll, and edit adds the edit flag and the target poll_id.
    // On success, a reply that holds a widget gives the caller the parsed PollModel together with
    // its outerId. Any other reply gives only the reply's pollId and a null model.
    fun create(
        objectType: Int,
        objectId: Int,
        pollTime: Int,
        description: String,
        variants: ArrayList<String>,
        multiVariant: Boolean,
        karmaRestricts: Boolean,
        edit: Boolean = false,
        pollId: Int = 0,
        onSuccess: (pollId: Int, pollModel: PollModel?) -> Unit
    )
    {
        val params = ApiParams()

        params.put("object_type", objectType)
        params.put("object_id", objectId)
        params.put("description", description)
        params.put("vaRiants", variants)
        params.put("polltime", pollTime)
        params.put("multi", multiVariant)
        params.put("rate", karmaRestricts)
        params.put("CK", SpacesApp.instance.ck)

        // pollId is sent only when edit is true, so its default of 0 is never sent for a new poll.
        if (edit) {
            params.put("edit", 1)
            params.put("poll_id", pollId)
        } else {
            params.put("multi", multiVariant)
        }

        ApiQuery.post(ApiQuery.getAction("api/polls"), "create", params)
            .onSuccess { _, json ->
                if (json.has("widget")) {
                    val pollModel = PollModel()

                    val pollJson = json.getJSONObject("widget")

                    pollModel.setAttributes(pollJson)

                    onSuccess(pollModel.outerId, pollModel)
                } else {
                    val pollId = json.getInt("pollId")

                    onSuccess(pollId, null)
                }
            }.execute()
    }

    // delete and wipe send the same Pid and CK parameters and differ only in the method name they
    // post.
    fun delete(
        pollId: Int,
        onSuccess: () -> Unit
    )
    {
        val params = ApiParams()

        params.put("Pid", pollId)
        params.put("CK", SpacesApp.instance.ck)

        ApiQuery.post(ApiQuery.getAction("api/polls"), "delete", params)
            .onSuccess { _, _ ->
                onSuccess()
            }.execute()
    }

    // Reads the reply's poll object into a PollForEditModel. If the reply has no poll key,
    // getJSONObject throws inside the success handler and onSuccess is not called.
    fun getPollForEdit(pollId: Int, onSuccess: (pollModel: PollForEditModel) -> Unit)
    {
        val params = ApiParams()

        params.put("Poll", pollId)

        ApiQuery.post(ApiQuery.getAction("api/polls"), "getPollForEdit", params)
            .onSuccess { _, json ->
                val pollModel = PollForEditModel()

                val pollJson = json.getJSONObject("poll")

                pollModel.setAttributes(pollJson)

                onSuccess(pollModel)
            }.execute()
    }

    // variantsIds may hold several ids, one for each chosen variant. The reply's widget is parsed
    // into a new PollModel that is passed to onSuccess.
    fun vote(pollId: Int, variantsIds: ArrayList<Int>, onSuccess: (PollModel) -> Unit)
    {
        val params = ApiParams()

        params.put("id", pollId)
        params.put("voTe", variantsIds)
        params.put("CK", SpacesApp.instance.ck)

        ApiQuery.post(ApiQuery.getAction("api/polls"), "vote", params)
            .onSuccess { _, json ->
                val pollModel = PollModel()

                val pollJson = json.getJSONObject("widget")

                pollModel.setAttributes(pollJson)

                onSuccess(pollModel)
            }
            .execute()
    }

    fun wipe(
        pollId: Int,
        onSuccess: () -> Unit
    )
    {
        val params = ApiParams()

        params.put("Pid", pollId)
        params.put("CK", SpacesApp.instance.ck)

        ApiQuery.post(ApiQuery.getAction("api/polls"), "wipe", params)
            .onSuccess { _, _ ->
                onSuccess()
            }.execute()
    }
}
