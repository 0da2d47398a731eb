/*
 * A BaseModel subclass holding a single integer type field, with clone made public and delegating
 * to BaseModel.
 */
package com.mt.app.spaces.models.files.pick

import com.mt.app.spaces.models.base.BaseModel

class CameraTileModel : BaseModel() {
    var type = 0

    public override fun clone() = super.clone()
}
