package com.zenrovel.app

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * WorkManager worker that polls the backend queue and surfaces each pending
 * item as a system notification.
 */
class PollWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        // With no secret there is nothing to poll; success stops WorkManager from retrying.
        val secret = Prefs.deviceSecret(applicationContext) ?: return Result.success()
        val items = Api.poll(secret) ?: return Result.success()
        // Items with the same id replace each other's notification.
        for (n in items) Notifier.show(applicationContext, n.id, n.title, n.body, n.url, n.channel)
        return Result.success()
    }

    companion object {
        private const val NAME = "ff-poll"

        /** Schedule the recurring poll every 15 minutes while connected. */
        fun schedule(c: Context) {
            // 15 minutes is the shortest interval WorkManager accepts for periodic work.
            val req = PeriodicWorkRequest.Builder(PollWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an existing schedule and its timer untouched on repeat calls.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }

        /** Trigger one poll as soon as a network is available. */
        fun pollNow(c: Context) {
            val req = OneTimeWorkRequest.Builder(PollWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // Not unique: each call queues another poll, and cancel does not stop these.
            WorkManager.getInstance(c).enqueue(req)
        }

        /** Stop the recurring poll. */
        fun cancel(c: Context) {
            WorkManager.getInstance(c).cancelUniqueWork(NAME)
        }
    }
}
