package com.mt.app.spaces.models.sync_contacts

import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

/**
 * A row of the synced contacts list: a contact or an info row, either seen or new.
 */
abstract class SyncItem : PJModel(), SortedModel {
    abstract val isSeen: Boolean
}
