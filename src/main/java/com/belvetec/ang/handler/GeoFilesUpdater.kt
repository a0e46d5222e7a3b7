/*
 * Keeps the geo data files up to date with a daily background job run through multiprocess
 * WorkManager. sync schedules one unique periodic job under a fixed name that runs only while the
 * network is connected. On each run, UpdateTask shows a notification, picks the configured source,
 * downloads the files into the user asset folder, logs the success and failure counts, and then
 * removes the notification.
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
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.enums.NotificationChannelType
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.NotificationHelper
import com.belvetec.ang.util.Utils
import com.belvetec.ang.viewmodel.UserAssetViewModel
import java.io.File
import java.util.concurrent.TimeUnit

object GeoFilesUpdater {
    const val GEO_FILES_UPDATE_TASK_NAME = "geo_files_updater"
    /**
     * 1440 minutes is one day.
     */
    const val GEO_FILES_UPDATE_INTERVAL_MINUTES = 24 * 60L

    class UpdateTask(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        /**
         * The worker reports success even when some downloads failed, so WorkManager does not
         * retry the run; only the log records the failures.
         */
        override suspend fun doWork(): Result {
            LogUtil.i(AppConfig.TAG, "GeoFilesUpdater automatic update starting")

            val context = applicationContext
            NotificationHelper.notify(
                NotificationChannelType.GEO_FILES_UPDATE,
                context,
                context.getString(R.string.title_geo_files_auto_update),
                ""
            )

            // When no source is set, the first entry of GEO_FILES_SOURCES is used.
            val source = MmkvManager.decodeSettingsString(AppConfig.PREF_GEO_FILES_SOURCES)
                ?: AppConfig.GEO_FILES_SOURCES.first()
            val assetDir = File(Utils.userAssetPath(context))
            // reload(source) runs before downloadGeoFiles on a fresh view model, so the download
            // works from the chosen source.
            val summary = UserAssetViewModel().apply { reload(source) }.downloadGeoFiles(assetDir, 0)

            LogUtil.i(
                AppConfig.TAG,
                "GeoFilesUpdater automatic update finished: success=${summary.successCount} failed=${summary.failureCount}"
            )
            // The notification is cancelled only on this normal path; an exception thrown above
            // leaves it showing.
            NotificationHelper.cancel(NotificationChannelType.GEO_FILES_UPDATE, context)
            return Result.success()
        }
    }

    fun sync(
        context: Context = AngApplication.application,
        forceReschedule: Boolean = false
    ) {
        // KEEP leaves a job that is already scheduled untouched, while REPLACE drops it and
        // schedules this request in its place.
        val policy = if (forceReschedule) {
            ExistingPeriodicWorkPolicy.REPLACE
        } else {
            ExistingPeriodicWorkPolicy.KEEP
        }
        val request = PeriodicWorkRequestBuilder<UpdateTask>(
            GEO_FILES_UPDATE_INTERVAL_MINUTES,
            TimeUnit.MINUTES
        ).setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        ).addTag(GEO_FILES_UPDATE_TASK_NAME).build()

        // Because the work is unique under this name, calling sync again never creates a second
        // copy of the job.
        RemoteWorkManager.getInstance(context).enqueueUniquePeriodicWork(
            GEO_FILES_UPDATE_TASK_NAME,
            policy,
            request
        )
        LogUtil.i(
            AppConfig.TAG,
            "GeoFilesUpdater: scheduled interval=${GEO_FILES_UPDATE_INTERVAL_MINUTES}min policy=$policy"
        )
    }
}
