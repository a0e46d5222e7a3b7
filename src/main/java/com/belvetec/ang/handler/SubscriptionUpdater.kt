/*
 * Schedules and runs the background refresh of subscriptions through the multi-process
 * WorkManager. syncOne reads the stored subscription and either enqueues a unique periodic
 * UpdateTask or cancels it; the work name is the prefix plus the subscription id. Only the id
 * travels in the work's input data, so UpdateTask re-reads the subscription when it runs and acts
 * on its state at that moment, not at scheduling time.
 */
package com.belvetec.ang.handler

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteWorkManager
import androidx.work.workDataOf
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.TimeUnit

/** Keeps each subscription refreshed in the background, one unique periodic work per subscription. */
object SubscriptionUpdater {
    /**
     * Public because callers look the work up by this prefix plus the subscription id; the same
     * string serves as both unique work name and tag.
     */
    const val SUBSCRIPTION_UPDATE_TASK_PREFIX = "subscription_updater_"
    private const val KEY_SUB_ID = "subId"
    /** WorkManager runs periodic work at most every 15 minutes. */
    private const val MIN_INTERVAL_MINUTES = 15L
    /**
     * Used when the subscription stores no interval: 360 minutes, six hours.
     */
    private const val DEFAULT_INTERVAL_MINUTES = 360L

    class UpdateTask(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            // A missing id, a deleted subscription or one since disabled all end in success, so
            // WorkManager does not retry; the periodic work stays scheduled until syncOne or
            // cancelOne cancels it.
            val subId = inputData.getString(KEY_SUB_ID) ?: return Result.success()
            val sub = MmkvManager.decodeSubscription(subId) ?: return Result.success()
            if (!sub.enabled || !sub.autoUpdate) return Result.success()
            // The node count is only logged; the result is success whatever it is.
            val count = AngConfigManager.updateConfigViaSub(SubscriptionCache(subId, sub))
            LogUtil.i(AppConfig.TAG, "SubscriptionUpdater: ${sub.remarks} updated, $count nodes")
            return Result.success()
        }
    }

    /** Schedules the refresh of an enabled, auto-updating subscription; cancels it otherwise. */
    fun syncOne(context: Context = AngApplication.application, subId: String) {
        val sub = MmkvManager.decodeSubscription(subId)
        if (sub == null || !sub.enabled || !sub.autoUpdate) {
            cancelOne(context, subId)
            return
        }
        // Worked values: an interval of 5 becomes 15, null becomes 360, and 60 stays 60.
        val interval = (sub.updateInterval?.toLong() ?: DEFAULT_INTERVAL_MINUTES).coerceAtLeast(MIN_INTERVAL_MINUTES)
        val request = PeriodicWorkRequestBuilder<UpdateTask>(interval, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf(KEY_SUB_ID to subId))
            .addTag(SUBSCRIPTION_UPDATE_TASK_PREFIX + subId)
            .build()
        // UPDATE rewrites the existing work under the same name instead of adding a second one, so
        // calling syncOne again for one subscription still leaves a single periodic work.
        RemoteWorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SUBSCRIPTION_UPDATE_TASK_PREFIX + subId,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
        LogUtil.i(AppConfig.TAG, "SubscriptionUpdater: ${sub.remarks} scheduled interval=${interval}min")
    }

    /**
     * Cancelling a name that has no work does nothing.
     */
    fun cancelOne(context: Context = AngApplication.application, subid: String) {
        RemoteWorkManager.getInstance(context).cancelUniqueWork(SUBSCRIPTION_UPDATE_TASK_PREFIX + subid)
    }
}
