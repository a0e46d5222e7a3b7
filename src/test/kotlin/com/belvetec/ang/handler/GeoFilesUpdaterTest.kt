/*
 * Checks under Robolectric that GeoFilesUpdater keeps its geo-file refresh as one daily unique
 * periodic WorkManager request, and that a run of that request fetches files from the configured
 * source. setUp installs a test WorkManager before each test, and tearDown closes its database and
 * clears it, so no scheduled work carries over between tests. Both tests find the current request
 * through enqueued(). The download test drives that request with the test driver and waits on a
 * log line before it checks files, server hits and notifications.
 */
package com.belvetec.ang.handler

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GeoFilesUpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<AngApplication>()

    @Before
    fun setUp() {
        WorkManagerImpl.setDelegate(null)
        // SynchronousExecutor runs each worker on the thread that hands it over instead of a
        // background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        @Suppress("DEPRECATION")
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Blocks on the query and keeps only ENQUEUED entries, so a request cancelled by a replacement
     * drops out and single() still holds.
     */
    private fun enqueued() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("geo_files_updater").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    /** sync keeps one daily unique work; only a forced sync replaces it. */
    @Test
    fun syncKeepsDailyWorkUnlessForced() {
        GeoFilesUpdater.sync()
        val first = enqueued().single()
        assertEquals(TimeUnit.DAYS.toMillis(1), first.periodicityInfo!!.repeatIntervalMillis)
        GeoFilesUpdater.sync()
        assertEquals(first.id, enqueued().single().id)
        GeoFilesUpdater.sync(forceReschedule = true)
        // A forced sync replaces the request: the id is new, and single() shows the old one is no
        // longer ENQUEUED.
        assertNotEquals(first.id, enqueued().single().id)
    }

    /** The worker replaces the placeholders with the chosen source's files; a missing file fails alone. */
    @Test
    fun workerDownloadsChosenSource() {
        val src = "acme/rules"
        val root = Files.createTempDirectory("geo").toFile()
        File(root, "$src/releases/latest/download").apply { mkdirs() }.resolve("geosite.dat").writeText("SITE")
        val server = StandInServer(emptyMap(), geoDir = root).start()
        MmkvManager.encodeSettings("pref_geo_files_url", server.url)
        MmkvManager.encodeSettings(AppConfig.PREF_GEO_FILES_SOURCES, src)
        val dir = File(Utils.userAssetPath(app))
        listOf("geosite.dat", "geoip.dat").forEach { File(dir, it).writeText("old") }

        GeoFilesUpdater.sync()
        val id = enqueued().single().id
        // Marks the constraints and the period delay as met, so the daily request runs now instead
        // of after a day.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s. It stops once the worker has logged one success and
        // one failure and the same request is ENQUEUED again, where periodic work returns after a
        // run. check throws on time-out.
        while (ShadowLog.getLogsForTag(AppConfig.TAG).none { "success=1 failed=1" in it.msg } ||
            enqueued().singleOrNull()?.id != id) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
        server.stop()
        root.deleteRecursively()
        assertEquals("SITE", File(dir, "geosite.dat").readText())
        assertEquals("old", File(dir, "geoip.dat").readText())
        // Exactly one request for the absent geoip.dat, so the failure is not retried within the
        // run.
        assertEquals(1, server.hits("/$src/releases/latest/download/geoip.dat"))
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("geo_files_update"))
        // The channel is created, yet this run, with one file failed, posts no notification.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}
