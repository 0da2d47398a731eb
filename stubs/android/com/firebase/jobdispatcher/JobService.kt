// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher, not served by any registry here): only the members this app calls.
package com.firebase.jobdispatcher

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * A service that runs one job per start command, with the intent's extras as its parameters.
 * onStartJob returns true while work goes on in the background, and the job ends with
 * jobFinished. Jobs still running when the service is destroyed get onStopJob.
 */
abstract class JobService : Service() {

    private class StartedJob(override val extras: Bundle?, val startId: Int) : JobParameters

    private val running = LinkedHashSet<StartedJob>()

    abstract fun onStartJob(job: JobParameters): Boolean

    abstract fun onStopJob(job: JobParameters): Boolean

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val job = StartedJob(intent?.extras, startId)
        running.add(job)
        if (!onStartJob(job)) {
            jobFinished(job, false)
        }
        return START_NOT_STICKY
    }

    /** Ends a job; the service stops once its last job has ended. Rescheduling is not offered. */
    fun jobFinished(job: JobParameters, needsReschedule: Boolean) {
        if (job is StartedJob && running.remove(job)) {
            stopSelf(job.startId)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        for (job in running.toList()) {
            onStopJob(job)
        }
        running.clear()
        super.onDestroy()
    }
}
