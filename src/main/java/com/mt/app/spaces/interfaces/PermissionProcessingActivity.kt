package com.mt.app.spaces.interfaces

import android.util.SparseArray
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.classes.base.Command

/**
 * Base activity that keeps the commands waiting for a permission. Subclasses take the command back
 * in onRequestPermissionsResult with getCommandAfterGranted and run it when the grant succeeded.
 */
abstract class PermissionProcessingActivity : AppCompatActivity(), PermissionProcessor {
    private val commandsForGranted = SparseArray<Command>()

    /**
     * A newer command for the same request code replaces the waiting one.
     */
    override fun addCommandAfterGranted(requestCode: Int, command: Command) {
        commandsForGranted.put(requestCode, command)
    }

    /**
     * The waiting command is handed out once: it is removed here, whether or not the caller runs
     * it.
     */
    fun getCommandAfterGranted(requestCode: Int): Command? {
        val cmd = commandsForGranted[requestCode]
        commandsForGranted.remove(requestCode)
        return cmd
    }
}
