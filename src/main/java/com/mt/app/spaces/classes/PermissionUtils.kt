package com.mt.app.spaces.classes

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.interfaces.PermissionProcessingActivity

object PermissionUtils {

    /**
     * Runs the command at once when every permission is held. Otherwise the activity keeps the
     * command under the request code and the permissions that are missing are asked for; the
     * activity runs the command from onRequestPermissionsResult once they are granted.
     */
    @JvmStatic
    fun doWithPermissionCheck(activity: PermissionProcessingActivity, requestCode: Int, permissions: List<String?>, command: Command) {
        val missing = permissions.filterNotNull().filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            command.execute()
            return
        }
        activity.addCommandAfterGranted(requestCode, command)
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
    }
}
