/*
 * Holds a process-wide SparseArray that groups Message lists under int keys; each Message carries
 * text, time, sender Person and an optional image.
 */
package com.mt.app.spaces.classes

import android.app.Person
import android.net.Uri
import android.util.SparseArray

object MailNotificationsHub {
    class Message(
        var id: Long,
        var text: CharSequence,
        var time: Long,
        var person: Person,
        var imageUri: Uri? = null
    ) {
        /**
         * Stays 0 unless the secondary constructor sets it.
         */
        var reactionId: Long = 0

        constructor(id: Long, reactionId: Long, text: CharSequence, time: Long, person: Person) : this(id, text, time, person) {
            this.reactionId = reactionId
        }
    }

    val messagesByContacts = SparseArray<ArrayList<Message>>()
}
