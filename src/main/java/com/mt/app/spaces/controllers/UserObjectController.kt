/*
 * Calls api/uobj for reactions on an object given by its type (Ot) and id (Oid). Adding and
 * deleting a reaction post the server's resulting reaction list to observers through
 * Observation.instance, together with the object type and id, instead of returning it to a caller.
 * Listing reactions, listing the users who reacted, listing available reactions and marking
 * reactions viewed use callbacks instead. Each list is built by turning every element of a JSON
 * array into a model through setAttributes, in server order. CK is sent only for add, delete and
 * view.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.EmojiModel
import com.mt.app.spaces.models.reactions.ReactionsListModel
import com.mt.app.spaces.models.user.UserListItemModel
import org.json.JSONObject

object UserObjectController {

    /**
     * The emotion id is sent as Emotion; none of the reaction methods attach a failure handler, so
     * errors produce no callback and no event.
     */
    fun makeReaction(objectType: Int, objectId: Long, emotionId: Long) {
        ApiQuery.post(
            ApiQuery.getAction("api/uobj"), "reaction/add",
            ApiParams().put("CK", SpacesApp.instance.ck)
                .put("Ot", objectType).put("Oid", objectId)
                .put("Emotion", emotionId)
        )
            .onSuccess { _: Int, response: JSONObject ->

                val reactions = ArrayList<ReactionsListModel.ReactionModel>()
                // Observers get the full list from the reply, not just the added reaction; an
                // empty array still posts the event with an empty list.
                val reactionsJson = response.getJSONArray("reactions")
                for (ii in 0 until reactionsJson.length()) {
                    val reactionItem = ReactionsListModel.ReactionModel()
                    reactionItem.setAttributes(reactionsJson.getJSONObject(ii))
                    reactions.add(reactionItem)
                }

                // notify observers that a reaction was added
                Observation.instance.post(79, objectType, objectId, reactions)
            }.execute()
    }

    /**
     * Same request shape as makeReaction; only the reaction/delete action and the posted event
     * differ.
     */
    fun deleteReaction(objectType: Int, objectId: Long, emotionId: Long) {
        ApiQuery.post(
            ApiQuery.getAction("api/uobj"), "reaction/delete",
            ApiParams().put("CK", SpacesApp.instance.ck)
                .put("Ot", objectType).put("Oid", objectId)
                .put("Emotion", emotionId)
        )
            .onSuccess { _: Int, response: JSONObject ->
                val reactions = ArrayList<ReactionsListModel.ReactionModel>()
                // As with adding, the event carries the whole list the server returns.
                val reactionsJson = response.getJSONArray("reactions")
                for (ii in 0 until reactionsJson.length()) {
                    val reactionItem = ReactionsListModel.ReactionModel()
                    reactionItem.setAttributes(reactionsJson.getJSONObject(ii))
                    reactions.add(reactionItem)
                }

                // notify observers that a reaction was deleted
                Observation.instance.post(80, objectType, objectId, reactions)
            }.execute()
    }

    /**
     * Sends only Ot and Oid and passes the parsed list straight to onSuccess without posting an
     * event.
     */
    fun reactionsList(objectType: Int, objectId: Long, onSuccess: (ArrayList<ReactionsListModel.ReactionModel>)->Unit) {
        ApiQuery.post(
            ApiQuery.getAction("api/uobj"), "reaction/list",
            ApiParams()
                .put("Ot", objectType)
                .put("Oid", objectId)
        )
            .onSuccess { _: Int, response: JSONObject ->
                val reactions = ArrayList<ReactionsListModel.ReactionModel>()
                val reactionsJson = response.getJSONArray("reactions")
                for (ii in 0 until reactionsJson.length()) {
                    val reactionItem = ReactionsListModel.ReactionModel()
                    reactionItem.setAttributes(reactionsJson.getJSONObject(ii))
                    reactions.add(reactionItem)
                }

                onSuccess(reactions)
            }.execute()
    }

    /**
     * Reads the users array; if the users key is missing, getJSONArray throws and onSuccess is not
     * called.
     */
    fun reactionsUsersList(objectType: Int, objectId: Long, onSuccess: (ArrayList<UserListItemModel>)->Unit) {
        ApiQuery.post(
            ApiQuery.getAction("api/uobj"), "reaction/usersList",
            ApiParams()
                .put("Ot", objectType)
                .put("Oid", objectId)
        )
            .onSuccess { _: Int, response: JSONObject ->
                val users = ArrayList<UserListItemModel>()

                val usersRaw = response.getJSONArray("users")
                for (ii in 0 until usersRaw.length()) {
                    val userListItem = UserListItemModel()
                    userListItem.setAttributes(usersRaw.getJSONObject(ii) ?: continue)
                    users.add(userListItem)
                }

                onSuccess(users)
            }.execute()
    }

    /**
     * Takes only the object type, so the result depends on the kind of object, not on a specific
     * one; entries are read from the reactions key as EmojiModel.
     */
    fun availableReactions(objectType: Int, onSuccess: (ArrayList<EmojiModel>)->Unit) {
        ApiQuery.post(
            ApiQuery.getAction("api/uobj"), "reaction/available",
            ApiParams()
                .put("Ot", objectType)
        )
            .onSuccess { _: Int, response: JSONObject ->
                val emojis = ArrayList<EmojiModel>()

                val emojisRaw = response.getJSONArray("reactions")
                for (ii in 0 until emojisRaw.length()) {
                    val emoji = EmojiModel()
                    emoji.setAttributes(emojisRaw.getJSONObject(ii) ?: continue)
                    emojis.add(emoji)
                }

                onSuccess(emojis)
            }.execute()
    }

    /**
     * onSuccess gets no data; the reply body is ignored.
     */
    fun viewReaction(objectType: Int, objectId: Long, onSuccess: ()->Unit) {
        ApiQuery.post(
            ApiQuery.getAction("api/uobj"), "reaction/view",
            ApiParams().put("CK", SpacesApp.instance.ck)
                .put("Ot", objectType)
                .put("Oid", objectId)
        )
            .onSuccess { _: Int, _: JSONObject ->
                onSuccess()
            }.execute()
    }

}
