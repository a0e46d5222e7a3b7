/*
 * Starts the app process. It keeps a static handle to the instance, prepares key-value storage,
 * settings, assets and night mode, syncs the geo files and sends any pending carrier reports. It
 * also gives WorkManager a default configuration when WorkManager asks for one.
 */
package com.belvetec.ang

import android.app.Application
import androidx.work.Configuration
import com.belvetec.ang.handler.CarrierTelemetryManager
import com.belvetec.ang.handler.GeoFilesUpdater
import com.belvetec.ang.handler.SettingsManager
import com.tencent.mmkv.MMKV

/** The app's start. WorkManager is initialised on demand through [Configuration.Provider]. */
class AngApplication : Application(), Configuration.Provider {
    companion object {
        lateinit var application: AngApplication
    }

    /**
     * Builds a new default Configuration each time WorkManager reads the property.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        application = this
        // MMKV must be initialised before any store is opened; MmkvManager opens its stores lazily
        // on first use.
        MMKV.initialize(this)
        SettingsManager.initApp(this)
        SettingsManager.initAssets(this, assets)
        SettingsManager.setNightMode()
        GeoFilesUpdater.sync(this)
        CarrierTelemetryManager.flushPendingReports(this)
    }
}
