// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by any registry here): only the members this app calls.
package com.firebase.jobdispatcher

import android.os.Bundle

/** One run of a job, as handed to JobService.onStartJob. */
interface JobParameters {
    /** The extras the job was started with. */
    val extras: Bundle?
}
