/*
 * Parses one reply into four lists (channels, tag groups, tile attachments and write attachments)
 * and hands all four to the callback in a single call. The channels and tags arrays are read with
 * getJSONArray, so a reply lacking either one throws before the callback runs. The attaches object
 * is optional.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.tags.TagModel
import org.json.JSONObject

class UserChannelsAndTagsResponse(
    private val onSuccess: (ArrayList<ChannelForAddModel>, ArrayList<ArrayList<TagModel>>, ArrayList<AttachModel>, ArrayList<AttachModel>) -> Unit
) : (Int, JSONObject) -> Unit {

    override fun invoke(responseCode: Int, response: JSONObject) {
        val channels = ArrayList<ChannelForAddModel>()
        val tagGroups = ArrayList<ArrayList<TagModel>>()

        response.getJSONArray("channels").let {
            0.until(it.length()).forEach { i ->
                channels.add(ChannelForAddModel().also { item -> item.setAttributes(it.getJSONObject(i)) })
            }
        }

        // Each inner array becomes one group in tagGroups, in server order; empty groups are kept.
        response.getJSONArray("tags").let {
            0.until(it.length()).forEach { i ->
                val arr = it.getJSONArray(i)
                val tags = ArrayList<TagModel>()

                arr.let { cat ->
                    0.until(cat.length()).forEach { j ->
                        tags.add(TagModel().also { item -> item.setAttributes(cat.getJSONObject(j)) })
                    }
                }

                tagGroups.add(tags)
            }
        }

        val tilesAttaches = ArrayList<AttachModel>()
        val writeAttaches = ArrayList<AttachModel>()

        // Without an attaches object, both attachment lists are passed on empty rather than null.
        if (response.has("attaches")) {
            // Each element must wrap its data in a widget object. Entries for which getAttachment
            // returns null are skipped, so tilesAttaches can be shorter than the array.
            response.getJSONObject("attaches").optJSONArray("tiles_attaches_widgets")?.let { arr ->
                0.until(arr.length()).forEach { i ->
                    Toolkit.getAttachment(arr.getJSONObject(i).getJSONObject("widget"))?.let { att ->
                        tilesAttaches.add(att)
                    }
                }
            }

            // This follows the same pattern through getAttachmentFromMail and fills writeAttaches;
            // a missing array leaves the list empty.
            response.getJSONObject("attaches").optJSONArray("attaches_widgets")?.let { arr ->
                0.until(arr.length()).forEach { i ->
                    Toolkit.getAttachmentFromMail(arr.getJSONObject(i).getJSONObject("widget"))?.let { att ->
                        writeAttaches.add(att)
                    }
                }
            }
        }

        // All four lists are created anew on each call and are not kept by this class after the
        // callback.
        onSuccess(channels, tagGroups, tilesAttaches, writeAttaches)
    }
}
