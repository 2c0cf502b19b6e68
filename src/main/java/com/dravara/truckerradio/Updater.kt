/*
 * In-app update: when the station's newest versionCode is above the installed one, the APK goes to
 * the cache folder that file_paths shares, then to the package installer. Otherwise nothing shows.
 */
package com.dravara.truckerradio

import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object Updater {
    private val checking = AtomicBoolean()

    fun resume(act: MainActivity) {
        if (!checking.compareAndSet(false, true)) return   // at most one check at a time
        thread {
            try {
                val newest = URL("${Station.BASE}/downloads/version").readText().trim().toInt()
                @Suppress("DEPRECATION")
                if (newest > act.packageManager.getPackageInfo(act.packageName, 0).versionCode) {
                    act.updateStatus("Downloading update…")
                    val apk = File(act.cacheDir, "truckerradio.apk")
                    URL("${Station.BASE}/downloads/truckerradio.apk").openStream().use { i ->
                        apk.outputStream().use { i.copyTo(it) }
                    }
                    act.updateStatus("")
                    val uri = FileProvider.getUriForFile(act, "${act.packageName}.files", apk)
                    act.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            } catch (_: Exception) {
            } finally { checking.set(false) }
        }
    }
}
