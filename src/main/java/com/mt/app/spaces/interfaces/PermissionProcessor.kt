package com.mt.app.spaces.interfaces

import com.mt.app.spaces.classes.base.Command

/**
 * Keeps a command that waits for a permission request; it runs once the request with the same
 * code is granted.
 */
interface PermissionProcessor {
    fun addCommandAfterGranted(requestCode: Int, command: Command)
}
