package com.belvetec.ang.viewmodel

import androidx.lifecycle.ViewModel
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/** The user asset folder's geo files and their download from the chosen source. */
class UserAssetViewModel : ViewModel() {
    data class DownloadSummary(val successCount: Int, val failureCount: Int)

    private val geoFiles = listOf("geosite.dat", "geoip.dat")
    private var source = AppConfig.GEO_FILES_SOURCES.first()

    /** Chooses the GitHub repository ("owner/name") that the files come from. */
    fun reload(source: String) {
        this.source = source
    }

    /**
     * Downloads each geo file into [dir], through a temporary file that replaces the old one only
     * when complete. An [httpPort] of 0 means a direct connection, otherwise the local HTTP proxy.
     */
    suspend fun downloadGeoFiles(dir: File, httpPort: Int): DownloadSummary = withContext(Dispatchers.IO) {
        val builder = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
        if (httpPort != 0) builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpPort)))
        val client = builder.build()
        val host = MmkvManager.decodeSettingsString("pref_geo_files_url") ?: "https://github.com"
        var success = 0
        for (name in geoFiles) {
            val tmpFile = File(dir, "${name}_tmp")
            try {
                val request = Request.Builder().url("$host/$source/releases/latest/download/$name").build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                    tmpFile.outputStream().use { resp.body.byteStream().copyTo(it) }
                }
                if (tmpFile.length() > 0 && tmpFile.renameTo(File(dir, name))) success++
            } catch (e: Exception) {
                LogUtil.e(AppConfig.TAG, "Geo file $name download failed", e)
            } finally {
                tmpFile.delete()
            }
        }
        DownloadSummary(success, geoFiles.size - success)
    }
}
